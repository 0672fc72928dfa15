/*
 * Edits one THG item's settings on a sensor: its name, emissivity, distance, reflected ambient
 * temperature, alarm threshold, hysteresis, alarm duration and three on/off switches. reloadData
 * copies the item's values into the views, converting stored kelvin and meters into the chosen
 * units, and starts reads whose responses refresh single fields later. Each edit is validated,
 * converted back and sent through the sensor's controlRequiredRequestOperation and an item update
 * call, and then the field is redrawn from the item. The shared panelReloading, panelEditing and
 * active flags keep redraws from being sent back as commands and keep broadcasts from overwriting
 * unfinished input.
 */
package com.zentetor.mobile.panels.radiometry.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.radiometry.samples.SampleViewController;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;

import org.json.JSONObject;

/**
 * This fragment provides the controls to edit the parameters of a THG Item
 */

public class RadiometryItemSettingsFragment extends FullScreenConfigurationFragment {

    // GUI
    private NexusSensor nexusSensor = null;
    /**
     * The item that every view shows and every command targets. setItem replaces it and passes it
     * to the child fragments. Most methods use it without a null check, so it must be set before
     * start or reloadData runs.
     */
    private THGItem item = null;
    /**
     * Created on the first tap of the condition row and reused after that. setItem and reloadData
     * only forward to it once it exists.
     */
    private RadiometryItemAlarmConditionSettingFragment itemAlarmConditionSettingFragment = null;
    /**
     * Created on the first tap of the result row and reused after that. setItem and reloadData
     * forward to it only after that first tap.
     */
    private RadiometryItemAlarmResultSettingFragment itemAlarmResultSettingFragment = null;

    /**
     * Set in onAttach and cleared in onDetach. While it is null, receiver registration is skipped.
     * It is also the activity passed to every controlRequiredRequestOperation call and to the
     * keyboard lookup.
     */
    private Activity parentActivity = null;

    /**
     * True while a text field has focus or a switch command is waiting for its response. The
     * item-changed receivers skip reloadData while it is set, so a notification from the sensor
     * does not overwrite half-typed input.
     */
    private boolean panelEditing = false;
    /**
     * Raised around every programmatic setChecked or setText. The switch listeners ignore changes
     * while it is true, so a redraw is never sent back to the sensor as a new command.
     */
    private boolean panelReloading = false;
    /**
     * Set by start and cleared by stop. While it is false, the switch listeners send nothing and
     * the focus listener leaves panelEditing alone, so a toggle before onResume or after onPause
     * reaches no sensor.
     */
    private boolean active = false;

    // 1 = meters, 2 = feet
    private int distanceUnitType = 1;
    // 1 = Celsius, 2 = Fahrenheit
    private int temperatureUnitType = 1;

    /**
     * Each of the seven editable fields sends its value on the custom send key and shares one
     * focus listener. updateTextViewValueInServer picks the command by which of these references
     * the edited view is.
     */
    private EditText nameEditText = null;
    /**
     * Read-only labels. reloadData fills type with spot, box or undefined and mode with screen,
     * geo or undefined, based on the item's numeric codes.
     */
    private TextView typeEditText = null;
    private TextView modeEditText = null;
    private EditText emissivityEditText = null;
    private EditText distanceEditText = null;
    private EditText refAmbientEditText = null;
    private EditText valueEditText = null;
    private EditText hysteresisEditText = null;
    private EditText thresholdTimeEditText = null;

    /**
     * When the user toggles one of these switches, it sends its own update command and is redrawn
     * from the item after a successful response.
     */
    private Switch regionPropertiesEnabledSwitch = null;
    private Switch useLocalParametersSwitch = null;
    private Switch alarmSettingsEnabledSwitch = null;

    /**
     * Unit suffix labels filled in by reloadData. The three temperature labels follow
     * temperatureUnitType and the distance label follows distanceUnitType.
     * thresholdTimeTypeTextView is looked up but never given text in this class.
     */
    private TextView refAmbientTypeTextView = null;
    private TextView valueTypeTextView = null;
    private TextView hysteresisTypeTextView = null;
    private TextView distanceTypeTextView = null;
    private TextView thresholdTimeTypeTextView = null;

    /**
     * These show the display names of the item's alarm condition type and box result type. Tapping
     * either one opens the matching child fragment.
     */
    private TextView conditionEditionTextView = null;
    private TextView resultBoxEditionTextView = null;

    /**
     * reloadData makes the spot layout visible for type 1 and the box layout for type 2, hiding
     * the other in each case.
     */
    private LinearLayout resultSpotLayout = null;
    private LinearLayout resultBoxLayout = null;

    // used for unities
    private static final String UNIT_STRING_FORMAT_3_DECIMALS = "%.3f";
    /**
     * Used for distance and for all temperatures. String.format without a locale argument uses the
     * default locale, so 12.34 shows as "12.3" or "12,3" depending on the device.
     */
    private static final String UNIT_STRING_FORMAT_1_DECIMAL = "%.1f";
    /**
     * Used for the alarm duration, so a stored 12.6 is shown as "13".
     */
    private static final String UNIT_STRING_FORMAT_NO_DECIMALS = "%.0f";

    /**
     * Interface
     */

    // class interaction
    public void setNexusSensor(NexusSensor nexusSensor) {
        // Must be set before any edit or row tap, because every command and both child fragments
        // go through this sensor.
        this.nexusSensor = nexusSensor;
    }

    /**
     * The receivers are unregistered before the item changes and registered again afterward. Each
     * existing child fragment is stopped, given the new item and started again, in that order. The
     * sample-selection receiver is handled only in onResume and onPause. If parentActivity is
     * null, only the field and the children change. This fragment's own views are not redrawn
     * here: callers follow with start, as the sample receiver does.
     */
    public void setItem(THGItem item) {
        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemSpotChangedStatusNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemBoxChangedStatusNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver);
        }
        this.item = item;
        if (null != itemAlarmResultSettingFragment) {
            itemAlarmResultSettingFragment.stop();
            itemAlarmResultSettingFragment.setItem(item);
            itemAlarmResultSettingFragment.start();
        }
        if (null != itemAlarmConditionSettingFragment) {
            itemAlarmConditionSettingFragment.stop();
            itemAlarmConditionSettingFragment.setItem(item);
            itemAlarmConditionSettingFragment.start();
        }
        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemSpotChangedStatusNotificationBroadcastReceiver, new IntentFilter("THGItemSpotChangedStatusNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemBoxChangedStatusNotificationBroadcastReceiver, new IntentFilter("THItemGBoxChangedStatusNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver, new IntentFilter("THGItemWillBeDeletedNotification"));
        }
    }

    /**
     * Inflates the layout, stores every view in its field and wires the listeners. Nothing is
     * shown until start calls reloadData. The view fields are assigned only when inflation returns
     * a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_radiometry_item_settings, container, false);

        if (null != mainView) {
            /**
             * Set the main interaction callbacks
             */

            // conditionBox navigation
            LinearLayout conditionBoxLayout = mainView.findViewById(R.id.conditionBoxLayout);
            TextView conditionBoxTextView = mainView.findViewById(R.id.conditionBoxTextView);
            ImageView conditionImage = mainView.findViewById(R.id.conditionImage);
            conditionEditionTextView = mainView.findViewById(R.id.conditionEditionTextView);

            // Creates the condition fragment on the first tap and reuses it afterwards. The intent
            // carries no extras, so the sensor and fragment reach whoever handles the push only
            // through the application singleton's shared notification-object map. That is why both
            // puts happen before sendBroadcast. LocalBroadcastManager.sendBroadcast delivers later
            // on the main thread.
            View.OnClickListener navigateToConditionSectionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null == itemAlarmConditionSettingFragment) {
                        itemAlarmConditionSettingFragment = new RadiometryItemAlarmConditionSettingFragment();
                        itemAlarmConditionSettingFragment.setNexusSensor(nexusSensor);
                        itemAlarmConditionSettingFragment.setItem(item);
                    }

                    // access to the controller
                    Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification");
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", itemAlarmConditionSettingFragment);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            };

            // set the listeners
            conditionBoxLayout.setOnClickListener(navigateToConditionSectionClickListener);
            conditionBoxTextView.setOnClickListener(navigateToConditionSectionClickListener);
            conditionImage.setOnClickListener(navigateToConditionSectionClickListener);
            conditionEditionTextView.setOnClickListener(navigateToConditionSectionClickListener);

            // Set the result section
            resultSpotLayout = mainView.findViewById(R.id.resultSpotLayout);
            resultBoxLayout = mainView.findViewById(R.id.resultBoxLayout);

            // resultBox navigation
            TextView resultBoxTextView = mainView.findViewById(R.id.resultBoxTextView);
            ImageView navigationImage = mainView.findViewById(R.id.navigationImage);
            resultBoxEditionTextView = mainView.findViewById(R.id.resultBoxEditionTextView);

            // Does the same push as the condition row, but with the result fragment, which is also
            // created on the first tap and reused afterwards.
            View.OnClickListener navigateToResultSectionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null == itemAlarmResultSettingFragment) {
                        itemAlarmResultSettingFragment = new RadiometryItemAlarmResultSettingFragment();
                        itemAlarmResultSettingFragment.setNexusSensor(nexusSensor);
                        itemAlarmResultSettingFragment.setItem(item);
                    }

                    // access to the controller
                    Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification");
                    // These puts use the same keys as the condition row, so the map holds
                    // whichever row was tapped last.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", itemAlarmResultSettingFragment);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            };

            // set the listeners
            resultBoxLayout.setOnClickListener(navigateToResultSectionClickListener);
            resultBoxTextView.setOnClickListener(navigateToResultSectionClickListener);
            navigationImage.setOnClickListener(navigateToResultSectionClickListener);
            resultBoxEditionTextView.setOnClickListener(navigateToResultSectionClickListener);

            // Set the properties - Read calls inside the controls values
            typeEditText = mainView.findViewById(R.id.typeEditText);
            modeEditText = mainView.findViewById(R.id.modeEditText);

            // Add the listeners
            nameEditText = mainView.findViewById(R.id.nameEditText);
            // setImeActionLabel registers KEYCODE_ENTER as the action id of the labelled send key.
            // That is why the editor listener compares actionId with KeyEvent.KEYCODE_ENTER and
            // not with an EditorInfo constant.
            nameEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            nameEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            // On the send key, the text goes to updateTextViewValueInServer, and its completion
            // callback ends the editing state. The keyboard is hidden at once, without waiting for
            // the response. The listener returns true for every action id, so the editor's default
            // action never runs for any key.
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // The callback runs after a rejected value, after the sensor's response or
                        // after the operation's second callback. It clears panelEditing and drops
                        // focus, and dropping focus fires the focus listener as well.
                        RadiometryItemSettingsFragment.this.updateTextViewValueInServer(nameEditText, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                panelEditing = false;
                                textView.clearFocus();
                                return true;
                            }
                        });

                        // Every view in the same window gives the same window token, so the
                        // reference-ambient field's token hides the keyboard whichever field was
                        // edited.
                        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Wired the same way as the name field. Every path of updateRemoteEmissivity calls the
            // completion callback, except an accepted message that carries no value.
            emissivityEditText = mainView.findViewById(R.id.emissivityEditText);
            emissivityEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            emissivityEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            emissivityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        RadiometryItemSettingsFragment.this.updateTextViewValueInServer(emissivityEditText, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                panelEditing = false;
                                textView.clearFocus();
                                return true;
                            }
                        });

                        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Wired the same way. updateRemoteDistance converts the typed feet back to meters when
            // distanceUnitType is 2.
            distanceEditText = mainView.findViewById(R.id.distanceEditText);
            distanceEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            distanceEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            distanceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        RadiometryItemSettingsFragment.this.updateTextViewValueInServer(distanceEditText, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                panelEditing = false;
                                textView.clearFocus();
                                return true;
                            }
                        });

                        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Wired the same way. The typed Celsius or Fahrenheit value is turned into kelvin by
            // updateRemoteTemperature before it is sent.
            refAmbientEditText = mainView.findViewById(R.id.refAmbientEditText);
            refAmbientEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            refAmbientEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            refAmbientEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        RadiometryItemSettingsFragment.this.updateTextViewValueInServer(refAmbientEditText, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                panelEditing = false;
                                textView.clearFocus();
                                return true;
                            }
                        });

                        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Wired the same way. This field holds the alarm threshold, which is converted like
            // the reflected ambient temperature.
            valueEditText = mainView.findViewById(R.id.valueEditText);
            valueEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            valueEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        RadiometryItemSettingsFragment.this.updateTextViewValueInServer(valueEditText, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                panelEditing = false;
                                textView.clearFocus();
                                return true;
                            }
                        });

                        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Wired the same way. This field holds the hysteresis, which is converted as a
            // temperature difference and not as an absolute temperature.
            hysteresisEditText = mainView.findViewById(R.id.hysteresisEditText);
            hysteresisEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            hysteresisEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            hysteresisEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        RadiometryItemSettingsFragment.this.updateTextViewValueInServer(hysteresisEditText, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                panelEditing = false;
                                textView.clearFocus();
                                return true;
                            }
                        });

                        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Wired the same way, but the call is unqualified; it still reaches the same
            // updateTextViewValueInServer on this fragment.
            thresholdTimeEditText = mainView.findViewById(R.id.thresholdTimeEditText);
            thresholdTimeEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            thresholdTimeEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            thresholdTimeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        updateTextViewValueInServer(thresholdTimeEditText, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                panelEditing = false;
                                textView.clearFocus();
                                return true;
                            }
                        });

                        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Add interaction showing the cursor
            View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (active) {
                        panelEditing = b;
                    }
                }
            };

            nameEditText.setOnFocusChangeListener(onFocusChangeListener);
            emissivityEditText.setOnFocusChangeListener(onFocusChangeListener);
            distanceEditText.setOnFocusChangeListener(onFocusChangeListener);
            refAmbientEditText.setOnFocusChangeListener(onFocusChangeListener);
            valueEditText.setOnFocusChangeListener(onFocusChangeListener);
            hysteresisEditText.setOnFocusChangeListener(onFocusChangeListener);
            thresholdTimeEditText.setOnFocusChangeListener(onFocusChangeListener);

            // Set the switch settings + listeners

            // regionPropertiesEnabledSwitch
            regionPropertiesEnabledSwitch = mainView.findViewById(R.id.regionPropertiesEnabledSwitch);

            // Does nothing while panelReloading is set by a programmatic setChecked, or while the
            // fragment is inactive. panelEditing stays raised for the whole round trip. The first
            // callback sends the new enabled state. The second restores the switch from
            // item.isEnabled() without sending anything. Either way both flags end false.
            regionPropertiesEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if ((!panelReloading) && active) {
                        panelEditing = true;
                        nexusSensor.controlRequiredRequestOperation(parentActivity,
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        item.updateEnableStatus(regionPropertiesEnabledSwitch.isChecked(), new INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject jsonObject, Error error) {
                                                if (null == error && null != jsonObject) {
                                                    panelReloading = true;
                                                    // This redraw runs under panelReloading, so the
                                                    // listener returns at once. If the item reports a
                                                    // state other than the one requested, the switch
                                                    // moves back to it.
                                                    regionPropertiesEnabledSwitch.setChecked(item.isEnabled());
                                                }
                                                // Both flags are cleared on every response. After an
                                                // error or a missing JSON body, the switch keeps the
                                                // position the user chose.
                                                panelReloading = false;
                                                panelEditing = false;
                                            }
                                        });
                                        return true;
                                    }
                                }, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        // The flag is raised before setChecked and lowered after
                                        // it, so the restored position is not sent as a new
                                        // command.
                                        panelReloading = true;
                                        regionPropertiesEnabledSwitch.setChecked(item.isEnabled());
                                        panelReloading = false;
                                        panelEditing = false;
                                        return true;
                                    }
                                });
                    }
                }
            });

            // useLocalParametersSwitch
            useLocalParametersSwitch = mainView.findViewById(R.id.useLocalParametersSwitch);

            // Follows the same pattern as the region switch, for the local-parameters flag, and is
            // redrawn from item.isUseLocalParameters().
            useLocalParametersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if ((!panelReloading) && active) {
                        panelEditing = true;
                        nexusSensor.controlRequiredRequestOperation(parentActivity,
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        item.updateUseLocalParametersStatus(useLocalParametersSwitch.isChecked(), new INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject jsonObject, Error error) {
                                                if (null == error && null != jsonObject) {
                                                    panelReloading = true;
                                                    useLocalParametersSwitch.setChecked(item.isUseLocalParameters());
                                                }
                                                panelReloading = false;
                                                panelEditing = false;
                                            }
                                        });
                                        return true;
                                    }
                                }, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        panelReloading = true;
                                        useLocalParametersSwitch.setChecked(item.isUseLocalParameters());
                                        panelReloading = false;
                                        panelEditing = false;
                                        return true;
                                    }
                                });
                    }
                }
            });

            // alarmSettingsEnabledSwitch
            alarmSettingsEnabledSwitch = mainView.findViewById(R.id.alarmSettingsEnabledSwitch);

            // Follows the same pattern for the alarm flag, with one extra step after a successful
            // response.
            alarmSettingsEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if ((!panelReloading) && active) {
                        panelEditing = true;
                        nexusSensor.controlRequiredRequestOperation(parentActivity,
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        item.updateAlarmEnableStatus(alarmSettingsEnabledSwitch.isChecked(), new INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject jsonObject, Error error) {
                                                if (null == error && null != jsonObject) {
                                                    panelReloading = true;
                                                    alarmSettingsEnabledSwitch.setChecked(item.isAlarmEnabled());

                                                    // spot items get the spot alarm result type
                                                    if (item.isAlarmEnabled() && (item.getThermographyType() == 1)) {
                                                        item.updateAlarmResultType(1, null);
                                                    }
                                                }
                                                panelReloading = false;
                                                panelEditing = false;
                                            }
                                        });
                                        return true;
                                    }
                                }, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        panelReloading = true;
                                        alarmSettingsEnabledSwitch.setChecked(item.isAlarmEnabled());
                                        panelReloading = false;
                                        panelEditing = false;
                                        return true;
                                    }
                                });
                    }
                }
            });

            // Set type labels
            refAmbientTypeTextView = mainView.findViewById(R.id.refAmbientTypeTextView);
            valueTypeTextView = mainView.findViewById(R.id.valueTypeTextView);
            hysteresisTypeTextView = mainView.findViewById(R.id.hysteresisTypeTextView);
            distanceTypeTextView = mainView.findViewById(R.id.distanceTypeTextView);
            thresholdTimeTypeTextView = mainView.findViewById(R.id.thresholdTimeTypeTextView);
        }

        return mainView;
    }

    /**
     * Operation
     */

    @Override
    public void onAttach(Activity activity) {
        // Keeps the activity for registering receivers, for controlRequiredRequestOperation and
        // for the input method service lookup.
        super.onAttach(activity);
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the fragment is detached, clearing the reference makes setItem, onResume and
        // onPause skip receiver registration and unregistration.
        parentActivity = null;
    }

    @Override
    public void onResume() {
        // Registers the two item-changed receivers, the deletion receiver and the sample-selection
        // receiver, and then start redraws every field from the item.
        super.onResume();

        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemSpotChangedStatusNotificationBroadcastReceiver, new IntentFilter("THGItemSpotChangedStatusNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemBoxChangedStatusNotificationBroadcastReceiver, new IntentFilter("THItemGBoxChangedStatusNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver, new IntentFilter("THGItemWillBeDeletedNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver, new IntentFilter("SampleViewControllerDidGetSelectedNotification"));
        }

        this.start();
    }

    @Override
    public void onPause() {
        // Unregisters the four receivers that onResume registered, then marks the fragment
        // inactive, so later switch toggles and focus changes send or set nothing.
        super.onPause();
        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemSpotChangedStatusNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemBoxChangedStatusNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver);
        }
        this.stop();
    }

    /**
     * Both flags are reset before reloadData. Otherwise an edit or redraw left open before stop
     * would keep blocking broadcasts or switch commands.
     */
    public void start() {
        active = true;

        // Reset cursor states
        panelReloading = false;
        panelEditing = false;
        this.reloadData();
    }

    /**
     * Only clears active. Reads and commands already in flight are not cancelled, and their
     * responses still redraw fields after stop.
     */
    public void stop() {
        active = false;
    }

    // Data
    public void reloadData() {
        // Every setChecked and setText here sits inside a panelReloading pair, so the switch
        // listeners do not send redrawn values. Values the item already holds are shown at once.
        // The local-parameters flag, alarm duration and hysteresis are read from the sensor and
        // shown as each response arrives, in whatever order. These responses ignore the error
        // argument and redraw from the item.
        panelReloading = true;
        regionPropertiesEnabledSwitch.setChecked(item.isEnabled());
        panelReloading = false;

        // The switch is redrawn only in the response. Until then it keeps its previous position.
        item.readUseLocalParametersStatus(new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject jsonObject, Error error) {
                panelReloading = true;
                useLocalParametersSwitch.setChecked(item.isUseLocalParameters());
                panelReloading = false;
            }
        });

        // Set textedits' text
        panelReloading = true;
        nameEditText.setText(item.getName());
        panelReloading = false;

        // set mode
        panelReloading = true;

        // Mode code 1 shows the screen text and 2 the geo text. Any other code, such as 0, shows
        // the shared undefined text.
        switch (item.getThermographyReferenceMode()) {
            case 1:
                modeEditText.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_settings_mode_screen_text));
                break;

            case 2:
                modeEditText.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_settings_mode_geo_text));
                break;

            default:
                modeEditText.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_settings_mode_or_type_undefined_text));
                break;
        }

        panelReloading = false;

        // set type
        panelReloading = true;

        // Type code 1 shows the spot text and 2 the box text. Any other code falls back to the
        // same undefined text as the mode.
        switch (item.getThermographyType()) {
            case 1:
                typeEditText.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_settings_type_spot_text));
                break;

            case 2:
                typeEditText.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_settings_type_box_text));
                break;

            default:
                typeEditText.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_settings_mode_or_type_undefined_text));
                break;
        }

        panelReloading = false;

        panelReloading = true;
        updateEmissivityFromItem();
        panelReloading = false;

        // read the duration from the server
        panelReloading = true;
        item.readAlarmDuration(new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject jsonObject, Error error) {
                panelReloading = true;
                updateAlarmDurationFromItem();
                panelReloading = false;
            }
        });
        panelReloading = false;

        // set units in labels
        distanceUnitType = FLIRMobileApplication.shouldUseMetricSystemForDistance() ? 1 : 2;
        temperatureUnitType = FLIRMobileApplication.shouldUseMetricSystem() ? 1 : 2;

        distanceTypeTextView.setText(distanceUnitType == 1 ? "m" : "ft");
        refAmbientTypeTextView.setText(temperatureUnitType == 1 ? "\u00baC" : "\u00baF");
        valueTypeTextView.setText(temperatureUnitType == 1 ? "\u00baC" : "\u00baF");
        hysteresisTypeTextView.setText(temperatureUnitType == 1 ? "\u00baC" : "\u00baF");

        // Set the different sections
        panelReloading = true;
        // Each of these three helpers converts from the item's stored unit using the unit types
        // that were just set.
        updateDistanceFromItem();
        updateTemperatureFromItem();
        updateAlarmThresholdFromItem();
        panelReloading = false;

        // read the hysteresis from the server
        item.readAlarmHysteresis(new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject jsonObject, Error error) {

                panelReloading = true;
                updateAlarmHysteresisFromItem();
                panelReloading = false;
            }
        });

        // Edit alarm swtich
        panelReloading = true;
        // Redrawn under panelReloading, so the alarm listener neither sends the value back nor
        // repeats its spot result-type update.
        alarmSettingsEnabledSwitch.setChecked(item.isAlarmEnabled());
        panelReloading = false;

        // Select the alarm condition type
        panelReloading = true;

        // getAlarmConditionTypes and getAlarmConditionTypeNames are used as parallel lists: the
        // position of the item's type in the first picks the label from the second. For example, a
        // type at position 2 shows names.get(2), and a type that is not found gives -1 and a blank
        // label.
        int indexOf = (THGItem.getAlarmConditionTypes()).indexOf(item.getAlarmConditionType());
        conditionEditionTextView.setText(-1 != indexOf ? THGItem.getAlarmConditionTypeNames().get(indexOf) : "");

        panelReloading = false;

        // Select the alarm result type
        if (item.getThermographyType() == 1) {
            resultSpotLayout.setVisibility(View.VISIBLE);
            resultBoxLayout.setVisibility(View.GONE);
        } else if (item.getThermographyType() == 2) {
            resultSpotLayout.setVisibility(View.GONE);
            resultBoxLayout.setVisibility(View.VISIBLE);

            panelReloading = true;

            indexOf = (THGItem.getAlarmBoxResultTypes()).indexOf(item.getAlarmResultType());
            resultBoxEditionTextView.setText(-1 != indexOf ? THGItem.getAlarmBoxResultTypeNames().get(indexOf) : "");

            panelReloading = false;

        }

        // Update the other sections in case they are created
        if (null != itemAlarmConditionSettingFragment) {
            itemAlarmConditionSettingFragment.reloadData();
        }

        if (null != itemAlarmResultSettingFragment) {
            itemAlarmResultSettingFragment.reloadData();
        }
    }

    // callbacks

    // properties
    private BroadcastReceiver thgItemSpotChangedStatusNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent carries nothing, so the changed item is read from the shared
            // notification-object map. reloadData runs only when that item equals the one shown
            // here, and not while the user is editing, so typed text survives.
            THGItem item = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("THGItemSpotNotificationDataItem");

            if (item != null && item.equals(RadiometryItemSettingsFragment.this.item)) {
                if (!panelEditing) {
                    reloadData();
                }
            }
        }
    };

    /**
     * Works the same way as the spot receiver, but reads the item from the box key. It is
     * registered for the box action string used in setItem and onResume.
     */
    private BroadcastReceiver thgItemBoxChangedStatusNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            THGItem item = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("THGItemBoxNotificationDataItem");

            if (item != null && item.equals(RadiometryItemSettingsFragment.this.item)) {
                if (!panelEditing) {
                    reloadData();
                }
            }
        }
    };

    private BroadcastReceiver thgItemWillBeDeletedNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            THGItem item = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("THGItemBoxNotificationDataItem");

            if (item != null && item.equals(RadiometryItemSettingsFragment.this.item)) {
            }
        }
    };

    // Sent when something is selected at any SampleViewController
    private BroadcastReceiver sampleViewControllerDidGetSelectedNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the broadcast concerns this fragment's sensor and the screen_type
            // resource is not "phone". It then switches to the selected sample's item: stop clears
            // active, setItem swaps the item and registers the receivers again, and start resets
            // the flags and reloads every field.
            NexusSensor nexusSensorToCompare = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataNexusSensor");
            if (null != nexusSensorToCompare && nexusSensorToCompare.equals(nexusSensor)) {

                boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");

                if (!isPhoneDevice) {
                    SampleViewController sampleViewController = (SampleViewController) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataSampleViewController");
                    if (null != sampleViewController) {
                        RadiometryItemSettingsFragment.this.stop();
                        RadiometryItemSettingsFragment.this.setItem(sampleViewController.getItem());
                        RadiometryItemSettingsFragment.this.start();
                    }
                }
            }
        }
    };

    /**
     * Specific
     */

    private void updateEmissivityFromItem() {
        // Update the emissivity
        emissivityEditText.setText(String.format(UNIT_STRING_FORMAT_3_DECIMALS, item.getEmissivity()));
    }

    /**
     * Shows the duration with no decimals, so 12.6 reads "13". updateRemoteAlarmDuration calls
     * this after a rejected value and after a send or a refusal.
     */
    private void updateAlarmDurationFromItem() {
        // Update the alarm duration
        thresholdTimeEditText.setText(String.format(UNIT_STRING_FORMAT_NO_DECIMALS, item.getAlarmDuration()));
    }

    /**
     * The item keeps its distance in meters. The value is converted only for display, and only
     * when distanceUnitType is 2. For example, 12.34 in metric mode is shown as "12.3".
     */
    private void updateDistanceFromItem() {
        double convertedMeters =
                distanceUnitType == 1 ?
                        item.getDistance() :
                        Utils.UnitConverter.metersToFeet(item.getDistance());

        distanceEditText.setText(String.format(UNIT_STRING_FORMAT_1_DECIMAL, convertedMeters));
    }

    /**
     * Takes a kelvin value from the item. A value whose magnitude is below 0.1, such as 0.05 or
     * -0.05, shows the not-valid text. Any other value is converted to Celsius or Fahrenheit
     * according to temperatureUnitType and shown with one decimal. A null view is ignored.
     */
    private void updateTemperature(double itemTemperature, TextView temperatureText) {
        // Update the temperature
        if (null != temperatureText) {
            // Values close to 0 K are shown as not valid
            if (Math.abs(itemTemperature) < 0.1) {
                temperatureText.setText(FLIRMobileApplication.getInstance().getResources().getString(R.string.not_valid_temperature_number_text));
            } else {
                double convertedTemperatureValue =
                        temperatureUnitType == 1 ?
                                Utils.UnitConverter.kelvinToCelsius(itemTemperature) :
                                Utils.UnitConverter.kelvinToFarenheit(itemTemperature);
                temperatureText.setText(String.format(UNIT_STRING_FORMAT_1_DECIMAL, convertedTemperatureValue));
            }
        }
    }

    /**
     * A hysteresis is a difference, and a one-kelvin step equals a one-degree Celsius step. So in
     * Celsius mode the value is shown unchanged, with no offset and no near-zero check. Fahrenheit
     * mode uses the delta converter.
     */
    private void updateTemperatureDelta(double itemTemperature, TextView temperatureText) {
        // Update the temperature
        if (null != temperatureText) {
            double convertedTemperatureValue = (temperatureUnitType == 1) ? itemTemperature : Utils.UnitConverter.kelvinDeltaToFarenheit(itemTemperature);
            temperatureText.setText(String.format(UNIT_STRING_FORMAT_1_DECIMAL, convertedTemperatureValue));
        }
    }

    // refAmbientTemperatureTextView
    private void updateTemperatureFromItem() {
        // The reflected ambient temperature is absolute, so it goes through the kelvin conversion
        // and the near-zero rule.
        this.updateTemperature(item.getReflectedAmbientTemperature(), refAmbientEditText);
    }

    // valueEditText
    private void updateAlarmThresholdFromItem() {
        // The alarm threshold is also absolute and follows the same conversion and near-zero rule.
        this.updateTemperature(item.getAlarmThreshold(), valueEditText);
    }

    // hysteresisEditText
    private void updateAlarmHysteresisFromItem() {
        // The hysteresis uses the delta display, so in Celsius mode a stored 2.0 is shown as
        // "2.0".
        this.updateTemperatureDelta(item.getAlarmHysteresis(), hysteresisEditText);
    }

    // Send remote commands - refAmbientTemperatureTextView
    private void updateRemoteTemperature(final Handler.Callback callback) {
        // validateNumber receives the typed text, a converter from display units to kelvin, the
        // item's current value, the bounds Double.MAX_VALUE and 0.0, and two callbacks. Rejected
        // input shows a toast, redraws the field and calls callback. An accepted Double in
        // message.obj is sent through controlRequiredRequestOperation, and both of its outcomes
        // redraw the field from the item and call callback.
        if (null != refAmbientEditText && null != refAmbientEditText.getText()) {
            Utils.StringValidator.validateNumber(refAmbientEditText.getText().toString(),
                    new Utils.StringValidator.IConvertValue() {
                        @Override
                        public double convertValue(double value) {
                            double returnValue = (temperatureUnitType == 1) ?
                                    Utils.UnitConverter.celsiusToKelvin(value) :
                                    Utils.UnitConverter.farenheitToKelvin(value);
                            return returnValue;
                        }
                    }, item.getReflectedAmbientTemperature(), Double.MAX_VALUE, 0.0,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            RadiometryItemSettingsFragment.this.updateTemperatureFromItem();

                            if (null != callback) {
                                callback.handleMessage(null);
                            }

                            return true;
                        }
                    },
                    new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message message) {

                            // If there is no message or value, nothing is sent and callback is not
                            // called.
                            if ((null != message) && (message.obj != null)) {
                                final double temperatureValue = (Double) message.obj;
                                nexusSensor.controlRequiredRequestOperation(parentActivity,
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                item.updateReflectedAmbientTemperature(temperatureValue, new INexusCommandRequestResponseDelegate() {
                                                    @Override
                                                    public void handleResponse(JSONObject jsonObject, Error error) {

                                                        // Runs on every response, ignoring the error and the
                                                        // JSON, and shows whatever the item holds
                                                        // afterwards.
                                                        RadiometryItemSettingsFragment.this.updateTemperatureFromItem();
                                                        if (null != callback) {
                                                            callback.handleMessage(null);
                                                        }
                                                    }
                                                });
                                                return true;
                                            }
                                        }, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                RadiometryItemSettingsFragment.this.updateTemperatureFromItem();
                                                if (null != callback) {
                                                    callback.handleMessage(null);
                                                }
                                                return true;
                                            }
                                        });
                            }
                            return true;
                        }
                    });
        }
    }

    // Send remote commands - Distance
    private void updateRemoteDistance(final Handler.Callback callback) {
        // Follows the same flow as updateRemoteTemperature. The converter turns feet into meters
        // when distanceUnitType is 2 and passes meters through unchanged, so the item always
        // receives meters. The bounds are again Double.MAX_VALUE and 0.0.
        if (null != distanceEditText && null != distanceEditText.getText()) {
            Utils.StringValidator.validateNumber(distanceEditText.getText().toString(),
                    new Utils.StringValidator.IConvertValue() {
                        @Override
                        public double convertValue(double value) {
                            double returnValue =
                                    (distanceUnitType == 1) ?
                                            value :
                                            Utils.UnitConverter.feetToMeters(value);
                            return returnValue;
                        }
                    }, item.getDistance(), Double.MAX_VALUE, 0.0,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            RadiometryItemSettingsFragment.this.updateDistanceFromItem();

                            if (null != callback) {
                                callback.handleMessage(null);
                            }

                            return true;
                        }
                    },
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if ((null != message) && (message.obj != null)) {
                                final double distanceValue = (Double) message.obj;
                                nexusSensor.controlRequiredRequestOperation(parentActivity,
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                item.updateDistance(distanceValue, new INexusCommandRequestResponseDelegate() {
                                                    @Override
                                                    public void handleResponse(JSONObject jsonObject, Error error) {

                                                        RadiometryItemSettingsFragment.this.updateDistanceFromItem();

                                                        if (null != callback) {
                                                            callback.handleMessage(null);
                                                        }
                                                    }
                                                });
                                                return true;
                                            }
                                        }, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                RadiometryItemSettingsFragment.this.updateDistanceFromItem();
                                                if (null != callback) {
                                                    callback.handleMessage(null);
                                                }
                                                return true;
                                            }
                                        });
                            }
                            return true;
                        }
                    });
        }
    }

    // Send remote commands - Emissivity
    private void updateRemoteEmissivity(final Handler.Callback callback) {
        // No converter is passed because emissivity has no unit, and the bounds are 1.0 and 0.0.
        // The redraw formats with three decimals, so an accepted 0.95 comes back as "0.950".
        if (null != emissivityEditText && null != emissivityEditText.getText()) {
            Utils.StringValidator.validateNumber(emissivityEditText.getText().toString(),
                    null, item.getEmissivity(), 1.0, 0.0,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            RadiometryItemSettingsFragment.this.updateEmissivityFromItem();

                            if (null != callback) {
                                callback.handleMessage(null);
                            }

                            return true;
                        }
                    },
                    new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message message) {

                            if ((null != message) && (message.obj != null)) {
                                final double emissivityValue = (Double) message.obj;
                                nexusSensor.controlRequiredRequestOperation(parentActivity,
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                item.updateEmissivity(emissivityValue, new INexusCommandRequestResponseDelegate() {
                                                    @Override
                                                    public void handleResponse(JSONObject jsonObject, Error error) {

                                                        RadiometryItemSettingsFragment.this.updateEmissivityFromItem();

                                                        if (null != callback) {
                                                            callback.handleMessage(null);
                                                        }
                                                    }
                                                });
                                                return true;
                                            }
                                        }, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                RadiometryItemSettingsFragment.this.updateEmissivityFromItem();
                                                if (null != callback) {
                                                    callback.handleMessage(null);
                                                }
                                                return true;
                                            }
                                        });
                            }

                            return true;
                        }
                    });
        }
    }

    // Send remote commands - Name
    private void updateRemoteName(final Handler.Callback callback) {
        // Skips number validation: any text that differs from the item's name is sent as it is. If
        // the text equals the current name, nothing is sent and callback is not called. In that
        // case panelEditing is cleared only when the field later loses focus.
        if ((null != nameEditText) && (null != nameEditText.getText()) && (!nameEditText.getText().toString().equals(item.getName()))) {
            // Held in a final local so the deferred callback sends the text as it was when the
            // send key was pressed.
            final String finalNameText = nameEditText.getText().toString();

            nexusSensor.controlRequiredRequestOperation(parentActivity,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            item.updateName(finalNameText,
                                    new INexusCommandRequestResponseDelegate() {
                                        @Override
                                        public void handleResponse(JSONObject jsonObject, Error error) {

                                            // Redraws from the item on every response, so the
                                            // field shows the name the item holds afterwards.
                                            nameEditText.setText(item.getName());

                                            if (null != callback) {
                                                callback.handleMessage(null);
                                            }
                                        }
                                    });
                            return true;
                        }
                    }, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            nameEditText.setText(item.getName());
                            if (null != callback) {
                                callback.handleMessage(null);
                            }
                            return true;
                        }
                    });
        }
    }

    // Send remote commands - valueEditText
    private void updateRemoteAlarmThreshold(final Handler.Callback callback) {
        // update the value if the validation is correct
        if (null != valueEditText && null != valueEditText.getText()) {
            // Uses the same absolute conversion as the reflected temperature. The lower bound
            // passed here is Double.MIN_VALUE, the smallest positive double, and not 0.0.
            Utils.StringValidator.validateNumber(valueEditText.getText().toString(),
                    new Utils.StringValidator.IConvertValue() {
                        @Override
                        public double convertValue(double value) {
                            return temperatureUnitType == 1 ?
                                    Utils.UnitConverter.celsiusToKelvin(value) :
                                    Utils.UnitConverter.farenheitToKelvin(value);
                        }
                    }, item.getAlarmThreshold(), Double.MAX_VALUE, Double.MIN_VALUE,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            RadiometryItemSettingsFragment.this.updateAlarmThresholdFromItem();

                            if (null != callback) {
                                callback.handleMessage(null);
                            }

                            return true;
                        }
                    },
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            if ((null != message) && (message.obj != null)) {
                                final double thresholdValue = (Double) message.obj;
                                nexusSensor.controlRequiredRequestOperation(parentActivity,
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                item.updateAlarmThresholdValue(thresholdValue, new INexusCommandRequestResponseDelegate() {
                                                    @Override
                                                    public void handleResponse(JSONObject jsonObject, Error error) {

                                                        RadiometryItemSettingsFragment.this.updateAlarmThresholdFromItem();

                                                        if (null != callback) {
                                                            callback.handleMessage(null);
                                                        }
                                                    }
                                                });
                                                return true;
                                            }
                                        }, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                RadiometryItemSettingsFragment.this.updateAlarmThresholdFromItem();

                                                if (null != callback) {
                                                    callback.handleMessage(null);
                                                }
                                                return true;
                                            }
                                        });
                            }
                            return true;
                        }
                    });
        }
    }

    // Send remote commands - hysteresisEditText
    private void updateRemoteAlarmHysteresis(final Handler.Callback callback) {

        // Converts back by the delta rule: in Celsius mode the typed number is kept as it is, and
        // otherwise it goes through farenheitDeltaToKelvin, mirroring updateTemperatureDelta. The
        // bounds are Double.MAX_VALUE and 0.0.
        if (null != hysteresisEditText && null != hysteresisEditText.getText()) {
            Utils.StringValidator.validateNumber(hysteresisEditText.getText().toString(),
                    new Utils.StringValidator.IConvertValue() {
                        @Override
                        public double convertValue(double value) {
                            return temperatureUnitType == 1 ?
                                    value :
                                    Utils.UnitConverter.farenheitDeltaToKelvin(value);
                        }
                    }, item.getAlarmHysteresis(), Double.MAX_VALUE, 0.0,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            RadiometryItemSettingsFragment.this.updateAlarmHysteresisFromItem();

                            if (null != callback) {
                                callback.handleMessage(null);
                            }
                            return true;
                        }
                    },
                    new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message message) {

                            if ((null != message) && (message.obj != null)) {
                                final double thresholdValue = (Double) message.obj;
                                nexusSensor.controlRequiredRequestOperation(parentActivity,
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                item.updateAlarmHysteresis(thresholdValue, new INexusCommandRequestResponseDelegate() {
                                                    @Override
                                                    public void handleResponse(JSONObject jsonObject, Error error) {
                                                        RadiometryItemSettingsFragment.this.updateAlarmHysteresisFromItem();
                                                        if (null != callback) {
                                                            callback.handleMessage(null);
                                                        }
                                                    }
                                                });
                                                return true;
                                            }
                                        }, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                RadiometryItemSettingsFragment.this.updateAlarmHysteresisFromItem();

                                                if (null != callback) {
                                                    callback.handleMessage(null);
                                                }
                                                return true;
                                            }
                                        });
                            }
                            return true;
                        }
                    });
        }
    }

    // Send remote commands - thresholdTimeEditText
    private void updateRemoteAlarmDuration(final Handler.Callback callback) {
        // The duration is unitless, so no converter is passed. The bounds are 32762.0 and 0.0, and
        // the accepted value is sent as a double.
        if (null != thresholdTimeEditText && null != thresholdTimeEditText.getText()) {
            Utils.StringValidator.validateNumber(thresholdTimeEditText.getText().toString(), null, item.getAlarmDuration(),
                    32762.0, 0.0,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            RadiometryItemSettingsFragment.this.updateAlarmDurationFromItem();

                            if (null != callback) {
                                callback.handleMessage(null);
                            }
                            return true;
                        }
                    },
                    new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message message) {

                            if ((null != message) && (message.obj != null)) {
                                final double thresholdValue = (Double) message.obj;
                                nexusSensor.controlRequiredRequestOperation(parentActivity,
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {

                                                item.updateAlarmDuration(thresholdValue, new INexusCommandRequestResponseDelegate() {
                                                    @Override
                                                    public void handleResponse(JSONObject jsonObject, Error error) {

                                                        RadiometryItemSettingsFragment.this.updateAlarmDurationFromItem();

                                                        if (null != callback) {
                                                            callback.handleMessage(null);
                                                        }
                                                    }
                                                });
                                                return true;
                                            }
                                        }, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                RadiometryItemSettingsFragment.this.updateAlarmDurationFromItem();

                                                if (null != callback) {
                                                    callback.handleMessage(null);
                                                }
                                                return true;
                                            }
                                        });
                            }
                            return true;
                        }
                    });

        }
    }

    /**
     * Dispatches on which field reference the edited view is. A view that matches none of the
     * seven fields sends nothing, and its callback is never called.
     */
    private void updateTextViewValueInServer(EditText editText, final Handler.Callback callback) {
        if (editText.equals(distanceEditText)) {
            updateRemoteDistance(callback);
        } else if (editText.equals(refAmbientEditText)) {
            updateRemoteTemperature(callback);
        } else if (editText.equals(emissivityEditText)) {
            updateRemoteEmissivity(callback);
        } else if (editText.equals(nameEditText)) {
            updateRemoteName(callback);
        } else if (editText.equals(valueEditText)) {
            updateRemoteAlarmThreshold(callback);
        } else if (editText.equals(hysteresisEditText)) {
            updateRemoteAlarmHysteresis(callback);
        } else if (editText.equals(thresholdTimeEditText)) {
            updateRemoteAlarmDuration(callback);
        }
    }

    /**
     * Supplies the title that the full-screen configuration base class asks for, read from a
     * string resource.
     */
    @Override
    public String getFragmentTitle() {
        return FLIRMobileApplication.getInstance().getString(R.string.radiometry_edit_item_fragment_title);
    }
}
