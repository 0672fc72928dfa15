/*
 * A fragment that lets the user enter a device host, CGI port and optional name, and checks the
 * host and port as they are typed with input filters that keep two validity flags. The Test
 * Connection button connects a throwaway NexusSensor built from those fields and reports the
 * outcome in a dialog. The Add Sensor button builds a NexusSensorInfo and passes it to the
 * delegate, unless the data source reports it is already added. When editing mode is switched on
 * and a sensor is supplied through initializeData before onStart, text watchers write every host,
 * port and name edit straight into that sensor. onCreateView reads the attached activity, so
 * onAttach must run first.
 */
package com.zentetor.mobile.discovery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.utils.Utils;

import java.util.HashMap;

public class ManualDiscoveryFragment extends Fragment
{
    /**
     * Shown as the IP field hint only when Utils.getIPAddress(true) returns an empty string.
     */
    private static final String DEFAULT_IP_ADDRESS = "192.168.1.10";
    /**
     * Put into the port field when the field gains focus while it is empty.
     */
    private static final String DEFAULT_CGI_PORT = "8090";

    /**
     * Set in onAttach and cleared in onDetach. Dialogs are skipped while it is null, but
     * onCreateView and the IP focus listener call getSystemService on it without a check.
     */
    private Activity parentActivity = null;

    private EditText deviceIpAddressEditText = null;
    private EditText devicePortEditText = null;
    private EditText deviceNameEditText = null;
    private ProgressBar testConnectionProgressBar = null;

    /**
     * The sensor supplied by initializeData while editing, replaced by a new instance each time
     * Add Sensor builds one; the text watchers change this object in place.
     */
    private NexusSensorInfo editedNexusSensorInfo = null;
    /**
     * Stays -1 until initializeData stores a position, and is only read back through
     * getEditedSensorPosition.
     */
    private int editedSensorPosition = -1;

    /**
     * Written only by the IP filter and read by the Test Connection and Add Sensor buttons; it is
     * true only after an edit that leaves four dotted groups.
     */
    private boolean isValidIpAddress = false;
    /**
     * Written only by the port filter, which recomputes it on every edit of the port field.
     */
    private boolean isValidPort = false;

    /**
     * False while the view is built, so text set during onCreateView does not reach the edited
     * sensor; it becomes true in onStart.
     */
    private boolean isStarted = false;
    /**
     * When true, the watchers copy each edit into editedNexusSensorInfo and onStart fills the host
     * and name fields from it.
     */
    private boolean editingIncompletelyDiscoveredSensor = false;

    private IManualDiscoveryFragmentDelegate manualDiscoveryFragmentDelegate = null;
    private IManualDiscoveryFragmentDataSource manualDiscoveryFragmentDataSource = null;

//region Life cycle methods

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        isStarted = false;
        // Passing false for attachToRoot uses the container only for layout parameters and leaves
        // adding the view to the framework.
        View view = inflater.inflate(R.layout.fragment_manual_discovery, container, false);

        if(view != null) {
            deviceIpAddressEditText = view.findViewById(R.id.deviceIpEditText);
            devicePortEditText = view.findViewById(R.id.devicePortEditText);
            deviceNameEditText = view.findViewById(R.id.deviceNameEditText);

            // setting IP address filter so we can validate the input (XXX.XXX.XXX.XXX)
            InputFilter ipAddressFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String resultingTxt = "";
                    // this means we are adding at least one character to the string
                    if(end > start) {
                        // Insertion or replacement, for example dest "192.16" with dstart = dend =
                        // 6 and source "8" gives "192.168".
                        resultingTxt = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
                    } else if(start == end && start == 0 && dest.length() > 0 && source == "") {
                        resultingTxt = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
                    } else if(source != "") {
                       return null;
                    }
                    // The cursor is saved so it can be put back after the old text is restored
                    // with setText.
                    int textPosition = deviceIpAddressEditText.getSelectionStart();

                    // Accepts partial addresses while they are being typed: one to four groups of
                    // one to three digits, with a trailing dot allowed, such as "10", "10." or
                    // "10.0.0". Letters, a leading dot or a fifth group fall through to the
                    // rejection below.
                    if(resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        // split drops trailing empty strings, so "10.0.0." yields three parts and
                        // stays invalid; only four groups set the flag.
                        String[] splits = resultingTxt.split("\\.");
                        isValidIpAddress = splits.length == 4;
                        for (String split : splits) {
                             // A group above 255, such as in "10.0.256", puts the old text back
                             // and drops the edit. The setText call runs the old text through this
                             // same filter again.
                             if (Integer.valueOf(split) > 255) {
                                deviceIpAddressEditText.setText(dest);
                                deviceIpAddressEditText.setSelection(textPosition);
                                return "";
                            }
                        }
                        return null;
                    }
                    // Text that fails the pattern clears the flag. Old text longer than one
                    // character is restored, so typing "a" after "10.1" leaves "10.1". A
                    // single-character dest is not restored, and the returned empty string applies
                    // to the edit as it is.
                    isValidIpAddress = false;
                    if(dest.length() > 1) {
                        deviceIpAddressEditText.setText(dest);
                        try {
                            deviceIpAddressEditText.setSelection(textPosition);
                        } catch (Exception e) {
                            // most likely out of index because we deleted the previous letter and set back the text + position.
                        }
                    }
                    return "";
                }
            };
            InputFilter[] filters = new InputFilter[1];
            filters[0] = ipAddressFilter;
            deviceIpAddressEditText.setFilters(filters);
            String ipAddress = Utils.getIPAddress(true);
            // When an address is found, it is appended to the hint text already set in the layout
            // rather than replacing it.
            deviceIpAddressEditText.setHint( (ipAddress.equals("")) ? DEFAULT_IP_ADDRESS : ( deviceIpAddressEditText.getHint() + ipAddress));
            deviceIpAddressEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Runs only after onStart and only in editing mode. The host is changed by
                    // reading the sensor's field map, replacing "Host" and re-initialising the
                    // same instance. Any exception from that round trip is swallowed, so a failed
                    // update leaves the sensor as it was.
                    if(isStarted && editingIncompletelyDiscoveredSensor) {
                        if(deviceIpAddressEditText.getText() != null) {
                            try {
                                HashMap<String, Object> nexusSensorInfoData = editedNexusSensorInfo.infoFromInstance();
                                nexusSensorInfoData.put("Host", deviceIpAddressEditText.getText().toString());
                                editedNexusSensorInfo.init(nexusSensorInfoData);
                            } catch(Exception e)
                            {
                                // can't throw exception dude
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            InputFilter portFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String resultString = dest.toString();
                    // A zero-length source at position 0 is treated as deleting the range from
                    // dstart to dend. Every other edit replaces that range with the source.
                    if(start == end && start == 0 && dest.length() > 0) {
                        resultString = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
                    } else {
                        resultString = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
                    }
                    try{
                        // Valid ports run from 0 to 65534. Empty or non-numeric text throws
                        // NumberFormatException and counts as invalid, for example when the field
                        // is cleared.
                        isValidPort = Integer.valueOf(resultString) >= 0 && Integer.valueOf(resultString) < 65535;
                    } catch(NumberFormatException nfe) {
                        isValidPort = false;
                    }
                    String returnString = null;
                    if(!isValidPort) {
                        // An invalid result always drops the inserted characters. Text longer than
                        // five digits or above 65535 also restores the previous text. Typing "5"
                        // after "6553" gives "65535", which is neither, so the digit is simply
                        // dropped.
                        if(!resultString.equals("") && (resultString.length() > 5 || Integer.valueOf(resultString) > 65535)) {
                            devicePortEditText.setText(dest);
                        }
                        returnString = "";
                    } else {
                        returnString = null;
                    }
                    return returnString;
                }
            };
            filters = new InputFilter[1];
            filters[0] = portFilter;
            devicePortEditText.setFilters(filters);

            devicePortEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if(isStarted && editingIncompletelyDiscoveredSensor) {
                        if(devicePortEditText.getText() != null) {
                            // The port is stored as an int, and text that does not parse, such as
                            // an empty field, is stored as -1.
                            HashMap<String, Object> nexusSensorInfoData = editedNexusSensorInfo.infoFromInstance();
                            try {
                                nexusSensorInfoData.put("CGIPort", Integer.parseInt(devicePortEditText.getText().toString()));
                            } catch (NumberFormatException nfe) {
                                nexusSensorInfoData.put("CGIPort", -1);
                            }
                            editedNexusSensorInfo.init(nexusSensorInfoData);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            testConnectionProgressBar = view.findViewById(R.id.testConnectionProgressBar);
            // Visibility doubles as the "no test running" flag that the Test Connection handler
            // checks.
            testConnectionProgressBar.setVisibility(View.INVISIBLE);

            Button testConnectionButton = view.findViewById(R.id.testConnectionButton);

            testConnectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while the spinner is visible, so only one connection test
                    // runs at a time.
                    if (deviceIpAddressEditText.getText() != null && devicePortEditText.getText() != null && testConnectionProgressBar.getVisibility() == View.INVISIBLE) {
                        if (isValidIpAddress && isValidPort) {
                            testConnectionProgressBar.setVisibility(View.VISIBLE);
                            // The test uses its own NexusSensorInfo built from the current fields,
                            // so editedNexusSensorInfo is not touched.
                            NexusSensorInfo testNexusSensorInfo = new NexusSensorInfo();
                            HashMap<String, Object> nexusSensorInfoData = testNexusSensorInfo.infoFromInstance();
                            nexusSensorInfoData.put("Host", deviceIpAddressEditText.getText().toString());
                            nexusSensorInfoData.put("CGIPort", Integer.parseInt(devicePortEditText.getText().toString()));
                            testNexusSensorInfo.init(nexusSensorInfoData);

                            NexusSensor testNexusSensor = new NexusSensor(testNexusSensorInfo);
                            // The callback hides the spinner first so another test can start. A
                            // non-null message is reported as a failed test and a null message as
                            // a successful one.
                            testNexusSensor.getServerDevice().connect(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    testConnectionProgressBar.setVisibility(View.INVISIBLE);
                                    if(message != null) {
                                        if (parentActivity != null) {
                                            Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_connection_test_text),
                                                    parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_body_not_successful_test_text),
                                                    parentActivity);
                                        }
                                    } else {
                                        if (parentActivity != null) {
                                            Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_connection_test_text),
                                                    parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_body_successful_test_text),
                                                    parentActivity);
                                        }
                                    }
                                    return true;
                                }
                            });
                        } else {
                            // Either validity flag being false gives the invalid-data dialog
                            // instead of a connection attempt.
                            if (parentActivity != null) {
                                Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_validation_issue_text),
                                        parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_body_invalid_data_text),
                                        parentActivity);
                            }
                        }
                    }
                }
            });

            deviceNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Same write-back as the host and port watchers, but for "FriendlyName"; there
                    // is no exception guard here.
                    if(isStarted && editingIncompletelyDiscoveredSensor) {
                        if(deviceNameEditText.getText() != null) {
                            HashMap<String, Object> nexusSensorInfoData = editedNexusSensorInfo.infoFromInstance();
                            nexusSensorInfoData.put("FriendlyName", deviceNameEditText.getText().toString());
                            editedNexusSensorInfo.init(nexusSensorInfoData);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            Button addSensorButton = view.findViewById(R.id.addSensorButton);
            addSensorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both filter flags must be set. The Editable null checks guard the toString
                    // calls below.
                    if (isValidPort && isValidIpAddress && deviceNameEditText.getText() != null && deviceIpAddressEditText.getText() != null && devicePortEditText.getText() != null) {
                        String name;
                        if (deviceNameEditText.getText().toString().equals("")) {
                            name = ManualDiscoveryFragment.this.getString(R.string.default_manual_add_sensor_name_text) + deviceIpAddressEditText.getText().toString();
                        } else {
                            name = deviceNameEditText.getText().toString();
                        }

                        // A new instance replaces editedNexusSensorInfo even in editing mode. The
                        // delegate therefore gets an object holding only the host, port and name
                        // set here, and getEditedNexusSensorInfo returns it afterwards.
                        editedNexusSensorInfo = new NexusSensorInfo();
                        HashMap<String, Object> nexusSensorInfoData = editedNexusSensorInfo.infoFromInstance();
                        nexusSensorInfoData.put("Host", deviceIpAddressEditText.getText().toString());
                        nexusSensorInfoData.put("CGIPort", Integer.parseInt(devicePortEditText.getText().toString()));
                        nexusSensorInfoData.put("FriendlyName", name);
                        editedNexusSensorInfo.init(nexusSensorInfoData);

                        // With no data source, nothing is added and no dialog appears. The
                        // delegate is called only after the data source reports the sensor as not
                        // yet added.
                        if (manualDiscoveryFragmentDataSource != null) {
                            if (!manualDiscoveryFragmentDataSource.isSpecifiedSensorAdded(editedNexusSensorInfo)) {
                                if (manualDiscoveryFragmentDelegate != null) {
                                    manualDiscoveryFragmentDelegate.addManualDiscoveredSensor(editedNexusSensorInfo);
                                }
                            } else {
                                if (parentActivity != null) {
                                    Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_validation_issue_text),
                                            parentActivity.getResources().getString(R.string.edit_sensor_add_sensor_dialog_body_sensor_already_exists_text),
                                            parentActivity);
                                }
                            }
                        }
                    } else {
                        if (parentActivity != null) {
                            Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_validation_issue_text),
                                    parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_body_invalid_data_text),
                                    parentActivity);
                        }
                    }
                }
            });

            Button goToWebConfigurationButton = view.findViewById(R.id.goToWebConfigurationButton);

            goToWebConfigurationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(deviceIpAddressEditText.getText() != null) {
                        String url = deviceIpAddressEditText.getText().toString();
                        // Adds an http scheme when none is present, so the view intent gets an
                        // absolute URL built from the host text.
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            });

            // Prefills the field with the DHCP gateway, converted by Utils.IntegerToIP. isStarted
            // is still false, so no watcher writes it. onStart later replaces this text with
            // either the edited host or an empty string.
            WifiManager myWifiManager = (WifiManager) parentActivity.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
            deviceIpAddressEditText.setText(String.valueOf(Utils.IntegerToIP(myDhcpInfo.gateway)));

            deviceIpAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Refills the gateway address whenever the field gains focus while empty.
                    // Because onStart clears the field outside editing mode, this is where the
                    // gateway normally reappears.
                    if(deviceIpAddressEditText.hasFocus() && deviceIpAddressEditText.getText() != null) {
                        if(deviceIpAddressEditText.getText().toString().equals("")) {
                            WifiManager myWifiManager = (WifiManager) parentActivity.getSystemService(Context.WIFI_SERVICE);
                            DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
                            deviceIpAddressEditText.setText(String.valueOf(Utils.IntegerToIP(myDhcpInfo.gateway)));
                        }
                    }
                }
            });

            devicePortEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Only fills the default when the field gains focus empty, so a typed port is
                    // never overwritten.
                    if(devicePortEditText.hasFocus() && devicePortEditText.getText() != null) {
                        if(devicePortEditText.getText().toString().equals("")) {
                            devicePortEditText.setText(DEFAULT_CGI_PORT);
                        }
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onStart()
    {
        // Set before the setText calls so that, in editing mode, those calls pass through the
        // watchers. Clearing the port below then runs the port watcher, which stores -1 as
        // "CGIPort" in the edited sensor.
        isStarted = true;

        // editedNexusSensorInfo must be non-null here, as supplied by initializeData, because
        // getHost is called on it directly.
        if(editingIncompletelyDiscoveredSensor) {
            deviceIpAddressEditText.setText(editedNexusSensorInfo.getHost());
            deviceNameEditText.setText(editedNexusSensorInfo.getFriendlyName());
        } else {
            // Outside editing mode, any sensor kept from an earlier add or edit is dropped and the
            // fields start empty.
            editedNexusSensorInfo = null;
            deviceIpAddressEditText.setText("");
            deviceNameEditText.setText("");
        }

        devicePortEditText.setText("");
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Kept for resource lookups, dialogs and the WifiManager used in onCreateView.
        parentActivity = activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        parentActivity  = null;
    }

//endregion

//region Interfaces

    public interface IManualDiscoveryFragmentDelegate
    {
        /**
         * Receives the newly built sensor, called only after the data source has reported that it
         * is not already added.
         */
        void addManualDiscoveredSensor(NexusSensorInfo nexusSensorInfo);
    }

    public interface IManualDiscoveryFragmentDataSource
    {
        /**
         * Decides what counts as a duplicate; returning true blocks the add and shows the
         * already-exists dialog.
         */
        boolean isSpecifiedSensorAdded(NexusSensorInfo nexusSensorInfo);
    }
//endregion

//region Public methods

    public void setEditingIncompletelyDiscoveredSensor(boolean editingIncompletelyDiscoveredSensor)
    {
        // Takes effect at the next onStart and in the watchers. Setting it to true requires a
        // non-null sensor from initializeData, because both read that sensor directly.
        this.editingIncompletelyDiscoveredSensor = editingIncompletelyDiscoveredSensor;
    }

    public int getEditedSensorPosition()
    {
        return editedSensorPosition;
    }

    public boolean isEditingIncompletelyDiscoveredSensor()
    {
        return editingIncompletelyDiscoveredSensor;
    }

    public NexusSensorInfo getEditedNexusSensorInfo()
    {
        // Returns the sensor being edited, the last one built by Add Sensor, or null after onStart
        // outside editing mode.
        return editedNexusSensorInfo;
    }

    public void setManualDiscoveryFragmentDelegate(IManualDiscoveryFragmentDelegate manualDiscoveryFragmentDelegate)
    {
        this.manualDiscoveryFragmentDelegate = manualDiscoveryFragmentDelegate;
    }

    public void setManualDiscoveryFragmentDataSource(IManualDiscoveryFragmentDataSource manualDiscoveryFragmentDataSource)
    {
        this.manualDiscoveryFragmentDataSource = manualDiscoveryFragmentDataSource;
    }

    public void initializeData(NexusSensorInfo nexusSensorInfo, int position)
    {
        // Stores the reference itself, so the watchers change the caller's object in place.
        editedNexusSensorInfo = nexusSensorInfo;
        editedSensorPosition = position;
    }

//endregion
}
