/*
 * Edits the settings of one sensor from the shared Network sensor list through a working copy, and
 * writes that copy back into the list when the fragment pauses. setEditedSensorPosition copies the
 * sensor info, onCreateView builds the form and wires its listeners, and onResume fills the form
 * from the copy and then lets the listeners record changes. Each listener changes the copy the
 * same way: it takes the copy's map with infoFromInstance, puts one key, and passes the map back
 * to init. The IP and port input filters set validity flags, which the text watchers and the
 * connection test read, and the values captured in onResume replace invalid input in the copy.
 * onPause saves the copy unless another entry in the list already equals it.
 */
package com.zentetor.mobile.discovery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.utils.Utils;

import java.util.HashMap;

/**
 * An edit sensor fragment used for editing the parameters of a network sensor.
 */
public class EditSensorFragment extends Fragment {
    // Constants
    private final static String DEFAULT_CGI_PORT = "8090";
    /**
     * Shown as the IP field's hint when no local address is found.
     */
    private final static String DEFAULT_IP_ADDRESS = "192.168.1.10";

    // Subviews
    private Activity parentActivity = null;
    /**
     * Segmented control for the transport type; SetSelectedTransport paints which of the three is
     * selected.
     */
    private Button tcpTransportButton = null;
    private Button udpTransportButton = null;
    private Button autoTransportButton = null;
    /**
     * Its measured height is copied onto the two switch rows once layout has run.
     */
    private LinearLayout transportLayout = null;
    private LinearLayout keyFramesOnlyLayout = null;
    private LinearLayout showVideoInfoLayout = null;
    private EditText deviceIpAddressEditText = null;
    private EditText devicePortEditText = null;
    private EditText deviceNameEditText = null;
    private Switch keyFramesOnlySwitch = null;
    private Switch showVideoInfoSwitch = null;
    /**
     * Its visibility also serves as the busy flag of the connection test, because the test button
     * only acts while the bar is INVISIBLE.
     */
    private ProgressBar testConnectionProgressBar = null;

    // Local variables
    private View view = null;
    /**
     * Working copy of the edited sensor's info; the list entry changes only when onPause calls
     * updateNexusSensorInfo. The listeners use it without a null check, so setEditedSensorPosition
     * has to supply it before the user edits.
     */
    private NexusSensorInfo nexusSensorInfo = null;
    /**
     * Index into the Network sensor list, or -1 when none is set; onPause and
     * setEditedSensorPosition act only when it is within the list's bounds.
     */
    private int editedSensorPosition = -1;
    /**
     * Set by the IP filter; true when the accepted text has four dot-separated parts, none above
     * 255.
     */
    private boolean isValidIpAddress = false;
    /**
     * Set by the port filter; true when the would-be text parses to an integer from 0 to 65534.
     */
    private boolean isValidPort = false;
    /**
     * False from onCreateView until onResume; the guarded listeners skip writing to the copy
     * meanwhile, so control changes made before the form is filled are not recorded.
     */
    private boolean isStarted = false;

    // Delegates
    private IEditSensorDelegate editSensorDelegate = null;

    // Original values, restored into the sensor info while the edited input is invalid
    private String IPOriginal = "";
    /**
     * Kept as text and parsed only when written back, with -1 stored if it does not parse.
     */
    private String CGIPortOriginal = "";

    /**
     * We create UI elements here and set up listeners.
     *
     * @param inflater           layout inflater object that can be used to inflate views in the fragment.
     * @param container          container that this fragment's UI should be attached to.
     * @param savedInstanceState saved data if we are recreating fragment.
     * @return New view object of this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared because a recreated view gets new listeners, which must not write to the copy
        // until onResume has filled the fields.
        isStarted = false;

        // Connect to UI
        view = inflater.inflate(R.layout.fragment_edit_sensor, container, false);

        if (view != null) {
            tcpTransportButton = (Button) view.findViewById(R.id.tcpTransportButton);
            udpTransportButton = (Button) view.findViewById(R.id.udpTransportButton);
            autoTransportButton = (Button) view.findViewById(R.id.autoTransportButton);
            transportLayout = (LinearLayout) view.findViewById(R.id.transportLayout);
            keyFramesOnlyLayout = (LinearLayout) view.findViewById(R.id.keyFramesOnlyLayout);
            showVideoInfoLayout = (LinearLayout) view.findViewById(R.id.showVideoInfoLayout);

            // Registered only after the layouts are found, since the listener reads
            // transportLayout and both switch rows.
            viewTreeObserverAddOnGlobalLayoutListener();

            // Use the same click listener for all segmented buttons
            View.OnClickListener onSegmentedButtonsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A click on a view that matches none of the branches passes the unchanged map
                    // back to init.
                    HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();

                    // Transport types: 0 = TCP, 1 = UDP, 2 = auto
                    if (view == tcpTransportButton) {
                        // SetSelectedTransport only repaints the buttons; the put that follows
                        // records the choice in the copy.
                        SetSelectedTransport(0);
                        nexusSensorInfoData.put("TransportType",0);
                    } else if (view == udpTransportButton) {
                        SetSelectedTransport(1);
                        nexusSensorInfoData.put("TransportType",1);
                    } else if (view == autoTransportButton) {
                        SetSelectedTransport(2);
                        nexusSensorInfoData.put("TransportType",2);
                    }
                    nexusSensorInfo.init(nexusSensorInfoData);
                }
            };

            // One listener serves all three buttons and tells them apart by identity.
            tcpTransportButton.setOnClickListener(onSegmentedButtonsClickListener);
            udpTransportButton.setOnClickListener(onSegmentedButtonsClickListener);
            autoTransportButton.setOnClickListener(onSegmentedButtonsClickListener);

            deviceIpAddressEditText = (EditText) view.findViewById(R.id.deviceIpEditText);
            devicePortEditText = (EditText) view.findViewById(R.id.devicePortEditText);
            deviceNameEditText = (EditText) view.findViewById(R.id.deviceNameEditText);

            InputFilter[] ipFilters = new InputFilter[1];
            ipFilters[0] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    // The filter reports a change as source[start, end) replacing dest[dstart,
                    // dend), and resultingTxt is the text the field would hold afterwards.
                    // Returning null keeps the change; returning "" replaces the range with
                    // nothing.
                    String resultingTxt = "";
                    if (end > start) {
                        resultingTxt = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
                    }else if(start==end && start==0 && dest.length()>0 && source==""){
                        // An empty source at position 0 with non-empty dest is a deletion, so the
                        // result is dest with the range cut out.
                        resultingTxt = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
                    }else{
                        // Any other change is accepted unchecked, except one whose source is the
                        // empty literal; that leaves resultingTxt empty, so it fails the pattern
                        // check below.
                        if(source!=""){
                            return null;
                        }
                    }
                    // The caret position is read before any setText below, so it can be put back
                    // after the text is reset.
                    int textPosition = deviceIpAddressEditText.getSelectionStart();

                    // Validate
                    if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        // The pattern accepts one to four groups of one to three digits, joined by
                        // dots, and allows a trailing dot while typing: "192.168." passes, while
                        // "192..1" and "" fail.
                        isValidIpAddress = false;
                        // For a rejected change the previous text is written back and the caret
                        // restored; when the text is one character or shorter, only the empty
                        // return applies.
                        if(dest.length()>1){
                            deviceIpAddressEditText.setText(dest);
                            deviceIpAddressEditText.setSelection(textPosition);
                        }
                        return "";
                    } else {
                        String[] splits = resultingTxt.split("\\.");
                        isValidIpAddress = (splits.length == 4);

                        for (String split : splits) {
                            if (Integer.valueOf(split) > 255) {
                                deviceIpAddressEditText.setText(dest);
                                deviceIpAddressEditText.setSelection(textPosition);
                                return "";
                            }
                        }
                    }

                    // Return null if input is accepted, empty string if it gets rejected
                    return null;
                }
            };
            deviceIpAddressEditText.setFilters(ipFilters);

            String localIpAddress = Utils.getIPAddress(true);

            // An empty result from Utils.getIPAddress gives the fixed default hint; otherwise the
            // local address is appended to the hint text from the layout.
            deviceIpAddressEditText.setHint(localIpAddress.equals("") ? DEFAULT_IP_ADDRESS : deviceIpAddressEditText.getHint() + localIpAddress);

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // While started and valid, the copy's Host follows the field.
                    if (isStarted && isValidIpAddress && deviceIpAddressEditText.getText() != null) {

                        HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();
                        nexusSensorInfoData.put("Host", deviceIpAddressEditText.getText().toString());
                        nexusSensorInfo.init(nexusSensorInfoData);

                    } else if (!isValidIpAddress && devicePortEditText.getText() != null) {

                        // While the text is not a full address, Host is reset to the value
                        // captured in onResume, so the copy does not take a partial address; this
                        // branch does not check isStarted.
                        HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();
                        nexusSensorInfoData.put("Host", IPOriginal);
                        nexusSensorInfo.init(nexusSensorInfoData);

                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            };

            deviceIpAddressEditText.addTextChangedListener(textWatcher);

            InputFilter[] portFilters = new InputFilter[1];
            portFilters[0] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Validate
                    String resultString = dest.toString();

                    // An empty source at position 0 is treated as deleting the range from dstart
                    // to dend. Every other edit replaces that range with the source.
                    if (start==end && start==0 && dest.length()>0){
                        resultString = resultString.substring(0, dstart) + resultString.substring(dend);
                    }else{
                        resultString = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
                    }
                    try {
                        // Valid means 0 to 65534. Example: "809" plus a typed 0 gives 8090, which
                        // is accepted, and one more digit gives 80900, which is dropped. Clearing
                        // the field gives "", which throws NumberFormatException, so the flag
                        // turns false while the deletion itself still goes through.
                        isValidPort = (Integer.valueOf(resultString) >= 0 && Integer.valueOf(resultString) < 65535);
                    } catch (NumberFormatException e) {
                        isValidPort = false;
                    }

                    // Return null if input is accepted, empty string if it gets rejected
                    return !isValidPort ? "" : null;
                }
            };

            devicePortEditText.setFilters(portFilters);

            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Valid text is parsed into CGIPort, and -1 is stored for text that passes the
                    // flag check but still fails parseInt.
                    if (isStarted && isValidPort && devicePortEditText.getText() != null) {

                        HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();
                        try {
                            nexusSensorInfoData.put("CGIPort", Integer.parseInt(devicePortEditText.getText().toString()));
                        } catch (NumberFormatException e) {
                            // Mark the port as invalid
                            nexusSensorInfoData.put("CGIPort", -1);
                        }
                        nexusSensorInfo.init(nexusSensorInfoData);

                    } else if (!isValidPort && devicePortEditText.getText() != null) {

                        // Invalid text puts the port captured in onResume back into the copy; like
                        // the IP watcher, this branch does not depend on isStarted.
                        HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();
                        try {
                            nexusSensorInfoData.put("CGIPort", Integer.parseInt(CGIPortOriginal));
                        } catch (NumberFormatException e) {
                            // Mark the port as invalid
                            nexusSensorInfoData.put("CGIPort", -1);
                        }
                        nexusSensorInfo.init(nexusSensorInfoData);

                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };

            devicePortEditText.addTextChangedListener(textWatcher);

            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // An emptied name field stores the default-name string followed by the current
                    // IP text, so clearing the field does not store an empty name.
                    if (isStarted && deviceNameEditText.getText() != null) {
                        String name;
                        if (deviceNameEditText.getText().toString().equals("")) {
                            name = getString(R.string.default_edit_cam_name_text) + deviceIpAddressEditText.getText().toString();
                        } else {
                            name = deviceNameEditText.getText().toString();
                        }

                        HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();
                        nexusSensorInfoData.put("FriendlyName", name);
                        nexusSensorInfo.init(nexusSensorInfoData);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            };

            deviceNameEditText.addTextChangedListener(textWatcher);

            Button testConnectionButton = (Button) view.findViewById(R.id.testConnectionButton);
            testConnectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible progress bar means a test is still running, so clicks are ignored
                    // until its callback hides the bar.
                    if (testConnectionProgressBar.getVisibility() == View.INVISIBLE) {

                        // Both flags come from the input filters; when either is false the user
                        // gets a validation dialog instead of a test.
                        if (isValidIpAddress && isValidPort) {

                            // Start spinning progress bar.
                            testConnectionProgressBar.setVisibility(View.VISIBLE);
                            // The test sensor is built from the working copy, so it checks the
                            // unsaved edits rather than the list entry.
                            NexusSensor testNexusSensor = new NexusSensor(nexusSensorInfo);

                            Handler.Callback handler = new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {

                                    // The bar is hidden first so a new test can start, whatever
                                    // the outcome.
                                    testConnectionProgressBar.setVisibility(View.INVISIBLE);

                                    if (message!=null) {
                                        // Dialogs are shown only while attached, since onDetach
                                        // clears parentActivity.
                                        if (parentActivity != null) {
                                            Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_connection_test_text), parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_body_not_successful_test_text), parentActivity);
                                        }
                                    } else {
                                        if (parentActivity != null) {
                                            Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_connection_test_text), parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_body_successful_test_text), parentActivity);
                                        }
                                    }

                                    return true;
                                }
                            };

                            // Connect to the sensor; a non-null message means the test failed.
                            testNexusSensor.getServerDevice().connect(handler);

                        } else {

                            if (parentActivity != null) {
                                Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_validation_issue_text), parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_body_invalid_data_text), parentActivity);
                            }
                        }
                    }
                }
            });

            // Looked up after the test button's listener is set; that listener reads it only on a
            // click, which comes after onCreateView returns.
            testConnectionProgressBar = (ProgressBar) view.findViewById(R.id.testConnectionProgressBar);
            // Starting hidden marks the test as idle.
            testConnectionProgressBar.setVisibility(View.INVISIBLE);

            Button refreshSensorButton = (Button) view.findViewById(R.id.refreshSensorButton);
            refreshSensorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh is left to the delegate; with none set the button does nothing.
                    if (editSensorDelegate != null) {
                        editSensorDelegate.refreshSensor();
                    }
                }
            });

            Button goToWebConfigurationButton = (Button) view.findViewById(R.id.goToWebConfigurationButton);
            goToWebConfigurationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deviceIpAddressEditText.getText() != null) {
                        String url = deviceIpAddressEditText.getText().toString();
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            });

            /* Set default port text if it's blank */
            devicePortEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    // The listener fires when focus is gained and when it is lost; the hasFocus
                    // check limits it to gaining focus on an empty field. The default text then
                    // passes through the port filter and watcher like typed input.
                    if (devicePortEditText.hasFocus() && devicePortEditText.getText() != null && devicePortEditText.getText().toString().equals("")) {
                        devicePortEditText.setText(DEFAULT_CGI_PORT);
                    }
                }
            });

            keyFramesOnlySwitch = (Switch)view.findViewById(R.id.keyFramesOnlySwitch);
            keyFramesOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignored before onResume, which also sets the switch from the copy.
                    if(isStarted) {
                        HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();
                        nexusSensorInfoData.put("KeyFramesOnly", isChecked);
                        nexusSensorInfo.init(nexusSensorInfoData);
                    }
                }
            });

            showVideoInfoSwitch = (Switch)view.findViewById(R.id.showVideoInfoSwitch);
            showVideoInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isStarted) {
                        HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();
                        nexusSensorInfoData.put("ShowVideoInfo", isChecked);
                        nexusSensorInfo.init(nexusSensorInfoData);
                    }
                }
            });

        }

        return view;
    }

    /**
     * Called when fragment is resumed.
     */
    @Override
    public void onResume() {

        // Set before the fields are filled, so the setText calls below run through the filters,
        // which set the validity flags, and the now-active watchers write the values back into the
        // copy.
        isStarted = true;

        // Update UI
        if (nexusSensorInfo != null) {

            HashMap<String, Object> nexusSensorInfoData = nexusSensorInfo.infoFromInstance();

            deviceIpAddressEditText.setText(nexusSensorInfoData.get("Host").toString());
            // The originals captured here stand in for Host and CGIPort later, while the fields
            // hold invalid text.
            IPOriginal = nexusSensorInfoData.get("Host").toString();
            devicePortEditText.setText(nexusSensorInfoData.get("CGIPort").toString());
            CGIPortOriginal = nexusSensorInfoData.get("CGIPort").toString();
            deviceNameEditText.setText(nexusSensorInfoData.get("FriendlyName").toString());
            // The casts expect the map to hold an Integer for TransportType and Booleans for both
            // switch keys.
            SetSelectedTransport((Integer)nexusSensorInfoData.get("TransportType"));
            keyFramesOnlySwitch.setChecked((Boolean)nexusSensorInfoData.get("KeyFramesOnly"));
            showVideoInfoSwitch.setChecked((Boolean)nexusSensorInfoData.get("ShowVideoInfo"));

        }

        // Hides a spinner left visible by a test that had not reported back before the pause, so
        // the test button works again.
        testConnectionProgressBar.setVisibility(View.INVISIBLE);

        super.onResume();
    }

    /**
     * Called when fragment is paused.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Check if edited sensor exist in list of sensors. Return if not.
        if (editedSensorPosition >= 0 && editedSensorPosition < Network.getInstance().getNexusSensorList().size()) {

            // The copy counts as a duplicate when it equals the info of a sensor at any other
            // index; equality with its own entry is expected and ignored. Example: editing index 2
            // so it equals index 0 blocks the save and shows the dialog.
            boolean isSensorAlreadyAdded = false;

            // Check if sensor is already added in list of sensors.
            synchronized (Network.getInstance().getNexusSensorList()) {
                // The scan holds the list's lock, so code that also synchronizes on the list
                // cannot change it mid-iteration.
                for (NexusSensor nexusSensor : Network.getInstance().getNexusSensorList()) {
                    if (nexusSensor.getCopyOfAssociatedNexusSensorInfo().equals(nexusSensorInfo) && editedSensorPosition != Network.getInstance().getNexusSensorList().indexOf(nexusSensor)) {
                        isSensorAlreadyAdded = true;
                        break;
                    }
                }
            }

            // The save updates the existing NexusSensor in place rather than replacing the list
            // entry; for a duplicate, the entry stays unchanged and the edits remain only in the
            // copy.
            if (!isSensorAlreadyAdded) {
                // Save back to same object.
                Network.getInstance().getNexusSensorList().get(editedSensorPosition).updateNexusSensorInfo(nexusSensorInfo);
            } else {
                if (parentActivity != null) {
                    Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.edit_sensor_test_connection_dialog_title_validation_issue_text), parentActivity.getResources().getString(R.string.edit_sensor_add_sensor_dialog_body_sensor_already_exists_text), parentActivity);
                }
            }
        }
    }

    /**
     * Called when fragment is first attached to its activity.
     * @param activity  activity to attach the fragment to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept so that listeners and callbacks can show dialogs.
        parentActivity = activity;
    }

    /**
     * Called when fragment is detached from activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        parentActivity = null;
    }

    /**
     * We reconfigure UI position on orientation changes.
     * @param newConfig new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change alters the layout, so the one-shot height matching is registered
        // again.
        viewTreeObserverAddOnGlobalLayoutListener();
    }

    /*
     * Various setters.
     */
    public void setEditSensorDelegate(IEditSensorDelegate editSensorDelegate) {
        // The delegate handles the refresh button.
        this.editSensorDelegate = editSensorDelegate;
    }

    public int getEditedSensorPosition() {
        return editedSensorPosition;
    }

    public void setEditedSensorPosition(int editedSensorPosition) {
        // An out-of-range position is stored but leaves nexusSensorInfo as it was. Call this
        // before onResume so the form is filled from the copy.
        this.editedSensorPosition = editedSensorPosition;

        // Copy to local settings.
        if (this.editedSensorPosition >= 0 && this.editedSensorPosition < Network.getInstance().getNexusSensorList().size())
            nexusSensorInfo = Network.getInstance().getNexusSensorList().get(this.editedSensorPosition).getCopyOfAssociatedNexusSensorInfo();
    }

    /*
     * Private methods.
     */

    private void SetSelectedTransport(int selectedTransport) {

        // Color selection (0 = TCP, 1 = UDP, 2 = auto).
        if (selectedTransport == 0) {
            // Each branch marks one button selected, using the drawable for its position (left,
            // center, right); any other value leaves the buttons unchanged.
            tcpTransportButton.setBackgroundResource(R.drawable.segmented_button_left_selected);
            tcpTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonSelectedTextColor));

            udpTransportButton.setBackgroundResource(R.drawable.segmented_button_center_unselected);
            udpTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonUnselectedTextColor));

            autoTransportButton.setBackgroundResource(R.drawable.segmented_button_right_unselected);
            autoTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonUnselectedTextColor));
        } else if (selectedTransport ==  1) {
            tcpTransportButton.setBackgroundResource(R.drawable.segmented_button_left_unselected);
            tcpTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonUnselectedTextColor));

            udpTransportButton.setBackgroundResource(R.drawable.segmented_button_center_selected);
            udpTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonSelectedTextColor));

            autoTransportButton.setBackgroundResource(R.drawable.segmented_button_right_unselected);
            autoTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonUnselectedTextColor));
        } else if (selectedTransport ==  2) {
            tcpTransportButton.setBackgroundResource(R.drawable.segmented_button_left_unselected);
            tcpTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonUnselectedTextColor));

            udpTransportButton.setBackgroundResource(R.drawable.segmented_button_center_unselected);
            udpTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonUnselectedTextColor));

            autoTransportButton.setBackgroundResource(R.drawable.segmented_button_right_selected);
            autoTransportButton.setTextColor(getResources().getColor(R.color.segmentedButtonSelectedTextColor));
        }
    }

    private void viewTreeObserverAddOnGlobalLayoutListener() {
        // Uses the fragment's root view, so this can only run after onCreateView has inflated it.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Set height of KeyFramesOnly label the same height as regular controls.
                    ViewGroup.LayoutParams keyFramesOnlyLayoutParams = keyFramesOnlyLayout.getLayoutParams();
                    // Measured heights are known only after layout, which is why this runs in a
                    // global layout callback.
                    if (keyFramesOnlyLayoutParams != null) {
                        keyFramesOnlyLayoutParams.height = transportLayout.getMeasuredHeight();                 }
                    keyFramesOnlyLayout.setLayoutParams(keyFramesOnlyLayoutParams);

                    // Set height of ShowVideoInfo label the same height as regular controls.
                    ViewGroup.LayoutParams showVideoInfoLayoutParams = showVideoInfoLayout.getLayoutParams();
                    if (showVideoInfoLayoutParams != null) {
                        showVideoInfoLayoutParams.height = transportLayout.getMeasuredHeight();                 }
                    showVideoInfoLayout.setLayoutParams(showVideoInfoLayoutParams);

                    // Let's destroy this listener
                    if (Build.VERSION.SDK_INT < 16) {
                        // The listener removes itself after its first run;
                        // removeOnGlobalLayoutListener exists only from API 16, so older devices
                        // use the earlier name.
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /*
     * Classes, delegates, etc.
     */

    public interface IEditSensorDelegate {

        /**
         * Called when refresh sensor is issued.
         */
        void refreshSensor();
    }
}
