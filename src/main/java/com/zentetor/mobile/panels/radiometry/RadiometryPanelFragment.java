/*
 * Runs the radiometry panel for one sensor: a grid of buttons that create spot or area items,
 * delete the sample being edited, and open the item list or camera settings, plus a stack of
 * full-screen configuration fragments that replaces the grid when the screen type is not "phone".
 * Parts talk through local broadcasts whose payloads travel in the application's shared
 * notification-object map rather than in intent extras. Each sender stores its values under fixed
 * keys before broadcasting, and each receiver reads them back by the same keys when it runs.
 * setNexusSensor must be called before the buttons or receivers are used, since they compare
 * against or pass on that sensor. onResume registers four receivers and onPause unregisters them,
 * empties the fragment stack and calls stop; start works only for an IR view camera.
 */
package com.zentetor.mobile.panels.radiometry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.radiometry.generalsettings.RadiometryCamSettingsFragment;
import com.zentetor.mobile.panels.radiometry.list.RadiometryListFragment;
import com.zentetor.mobile.panels.radiometry.settings.RadiometryItemSettingsFragment;
import com.zentetor.mobile.radiometry.RadiometryDeviceViewController;
import com.zentetor.mobile.radiometry.samples.SampleViewController;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;
import com.zentetor.utils.uicontrols.PanelFragment;
import com.zentetor.utils.uicontrols.shapes.Cross;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.zentetor.utils.Definitions;

/**
 * Serves as delegate both for the list fragment (deletions and detail taps) and for the
 * create-item popup controller (distance value and unit text).
 */
public class RadiometryPanelFragment extends PanelFragment implements RadiometryListFragment.IRadiometryListViewControllerDelegate,
                                                                      CreateThgItemViewController.ICreateThgItemViewControllerDelegate
{
    /**
     * Set in onAttach and cleared in onDetach; used as the Context for receivers, popup inflation
     * and sensor operations, which is why onResume and onPause check it for null.
     */
    private Activity parentActivity = null;

    private NexusSensor nexusSensor = null;
    private IRDevice irDevice = null;
    /**
     * Assigned only by the did-become-active receiver when that broadcast names this panel's
     * sensor, so it stays null until such a broadcast arrives.
     */
    private RadiometryDeviceViewController radiometryViewController = null;
    /**
     * These three child screens are each created on first use and then reused, so every push of
     * the same screen sends the same instance.
     */
    private RadiometryListFragment listViewController = null;
    private RadiometryItemSettingsFragment itemSettingsViewController = null;
    private RadiometryCamSettingsFragment camSettingsViewController = null;

    private View mainView = null;

    private boolean available = false;

    private ImageButton spotButton = null;
    private ImageButton areaButton = null;

    /**
     * Built on the first create-button press and reused for every later spot or area request,
     * together with the views below that are looked up from it.
     */
    private PopupWindow popupWindow = null;
    private View popupContentView = null;

    private Button createItem = null;
    private Switch geoSwitch = null;
    private EditText distanceInput = null;
    private TextView distanceUnitText = null;

    private ViewGroup spotButtonIconView = null;
    private ViewGroup boxButtonIconView = null;

    private LinearLayout radiometryConfigurationPhoneFragmentLayout = null;
    private TextView radiometryFragmentTitleTextView = null;
    /**
     * Works as a stack: the last element is the screen on top, whose title the header shows.
     */
    private List<FullScreenConfigurationFragment> fullScreenConfigurationFragmentList = new ArrayList<FullScreenConfigurationFragment>();
    private GridLayout radiometryButtonsGrid = null;

    private CreateThgItemViewController createThgItemPopupViewController = null;

    private RelativeLayout radiometryPanelContainer = null;

    private BroadcastReceiver radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only non-phone screen types take this path; on a "phone" screen type the broadcast
            // is ignored and the grid stays as it is.
            boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
            if(!isPhoneDevice)
            {
                radiometryConfigurationPhoneFragmentLayout.setVisibility(View.VISIBLE);
                radiometryButtonsGrid.setVisibility(View.GONE);

                // The sender stored the fragment under this key just before broadcasting, so the
                // key holds whatever value was last put there when this receiver runs.
                FullScreenConfigurationFragment newFragment = (FullScreenConfigurationFragment) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataViewController");
                // Guards against pushing the same instance twice, for example when the list button
                // is pressed again; a duplicate leaves both the stack and the title unchanged.
                if(!fullScreenConfigurationFragmentList.contains(newFragment))
                {
                    radiometryFragmentTitleTextView.setText(newFragment.getFragmentTitle());
                    fullScreenConfigurationFragmentList.add(newFragment);
                    // The add goes on the back stack and is executed at once, so the fragment is
                    // attached before this receiver returns.
                    getChildFragmentManager().beginTransaction().add(R.id.radiometryConfigurationPhoneFragmentLayout, newFragment).addToBackStack(null).commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            }
        }
    };

    private BroadcastReceiver radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
            if(!isPhoneDevice)
            {
                FullScreenConfigurationFragment newFragment = (FullScreenConfigurationFragment) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataViewController");
                // The list entry is removed by equality, and the fragment is removed from the
                // child manager whether or not it was found in the list.
                fullScreenConfigurationFragmentList.remove(newFragment);
                getChildFragmentManager().beginTransaction().remove(newFragment).commit();
                getChildFragmentManager().executePendingTransactions();

                // Example: with the stack [list, itemSettings], pulling itemSettings leaves one
                // entry and shows the list's title; pulling the list next empties the stack, hides
                // the configuration layout and brings back the button grid.
                if(fullScreenConfigurationFragmentList.size() == 0)
                {
                    radiometryConfigurationPhoneFragmentLayout.setVisibility(View.GONE);
                    radiometryButtonsGrid.setVisibility(View.VISIBLE);
                }
                else
                {
                    radiometryFragmentTitleTextView.setText(fullScreenConfigurationFragmentList.get(fullScreenConfigurationFragmentList.size() - 1).getFragmentTitle());
                }
            }
        }
    };

    private BroadcastReceiver radiometryDeviceViewControllerDidBecomeActiveNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometryDeviceViewControllerNotificationDataNexusSensor");
            // Broadcasts for other sensors' panels are ignored, so each panel only picks up the
            // controller for its own sensor.
            if((nexusSensor != null) && (nexusSensor.equals(RadiometryPanelFragment.this.nexusSensor)))
            {
                radiometryViewController = (RadiometryDeviceViewController) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometryDeviceViewControllerNotificationDataViewController");
                // The controller's own receivers are registered against the host activity here and
                // unregistered in onPause.
                radiometryViewController.registerLocalBroadcastNotifications(parentActivity);
            }
        }
    };

    private BroadcastReceiver sampleViewControllerNeedsToShowDetailNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataNexusSensor");
            // Same sensor filter as above; a match opens the settings screen for the item carried
            // in the shared map.
            if((nexusSensor != null) && (nexusSensor.equals(RadiometryPanelFragment.this.nexusSensor)))
            {
                THGItem thgItem = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataItem");
                showItemSettingsScreen(thgItem);
            }
        }
    };


    @Override
    public void setNexusSensor(NexusSensor nexusSensor)
    {
        // No check is made here; click handlers and start dereference or compare this sensor
        // later.
        this.nexusSensor = nexusSensor;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false, so the container attaches the returned view itself.
        mainView = inflater.inflate(R.layout.fragment_radiometry_panel, container, false);

        if(mainView != null)
        {
            radiometryPanelContainer = (RelativeLayout) mainView.findViewById(R.id.radiometryPanelContainer);
            //Prevent other views from eating spot button clicks
            spotButton = (ImageButton) mainView.findViewById(R.id.spotButton);
            spotButton.setOnTouchListener(new ImageButton.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    // Asking the parent to stop intercepting lets this button keep the whole
                    // gesture; returning false lets normal press and click handling continue.
                    if (view != null && view.getParent() != null)
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
            spotButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The popup opens only inside the callback, so it appears only if and when the
                    // sensor runs it; item type 1 is routed to createSpot by createThgItemPopup.
                    nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message message)
                        {
                            showCreateThgItemPopupFromButton(spotButton, 1);
                            return true;
                        }
                    }, null);
                }
            });

            //Prevent other views from eating box button clicks
            areaButton = (ImageButton) mainView.findViewById(R.id.areaButton);
            areaButton.setOnTouchListener(new ImageButton.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (view != null && view.getParent() != null)
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
            areaButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message message)
                        {
                            // Item type 2 is routed to createBox by createThgItemPopup.
                            showCreateThgItemPopupFromButton(areaButton, 2);
                            return true;
                        }
                    }, null);
                }
            });

            //Prevent other views from eating list button clicks
            ImageButton listButton = (ImageButton) mainView.findViewById(R.id.listButton);
            listButton.setOnTouchListener(new ImageButton.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (view != null && view.getParent() != null)
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
            listButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The list fragment is created once; its data source is whatever
                    // radiometryViewController holds at that moment.
                    if (listViewController == null)
                    {
                        listViewController = new RadiometryListFragment();
                        listViewController.setNexusSensor(nexusSensor);
                        listViewController.setRadiometryListViewControllerDelegate(RadiometryPanelFragment.this);
                        listViewController.setRadiometryListViewControllerDataSource(radiometryViewController);
                    }

                    Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification");
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", listViewController);
                    // sendBroadcastSync delivers to the receivers before returning, so the push
                    // receiver reads the list fragment just stored in the shared map.
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
                }
            });

            //Prevent other views from eating trash button clicks
            ImageButton trashButton = (ImageButton) mainView.findViewById(R.id.trashButton);
            trashButton.setOnTouchListener(new ImageButton.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (view != null && view.getParent() != null)
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
            trashButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // If several samples report isEditing, the loop keeps the last one; with no
                    // editing sample the button does nothing.
                    SampleViewController selectedSample = null;
                    // Both the device controller and its sample collection must exist before the
                    // loop, otherwise nothing is selected.
                    if (radiometryViewController != null && radiometryViewController.getSampleGroup().getSamples() != null)
                    {
                        for (SampleViewController sample : radiometryViewController.getSampleGroup().getSamples())
                        {
                            if (sample.isEditing())
                            {
                                selectedSample = sample;
                            }
                        }
                    }

                    if (selectedSample != null)
                    {
                        final SampleViewController finalSelectedSample = selectedSample;
                        // Removal is deferred to the sensor's callback and passes no completion
                        // handler.
                        nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message message)
                            {
                                radiometryViewController.removeRemoteItem(finalSelectedSample.getItem(), null);
                                return true;
                            }
                        }, null);
                    }
                }
            });

            //Prevent other views from eating settings button clicks
            ImageButton settingButton = (ImageButton) mainView.findViewById(R.id.settingsButton);
            settingButton.setOnTouchListener(new ImageButton.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (view != null && view.getParent() != null)
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
            settingButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showCamSettingsScreen();
                }

            });

            // These views belong to the full-screen configuration area that the push and pull
            // receivers show and hide.
            radiometryConfigurationPhoneFragmentLayout = (LinearLayout) mainView.findViewById(R.id.radiometryConfigurationPhoneLinearLayout);
            radiometryFragmentTitleTextView = (TextView) mainView.findViewById(R.id.radiometryFragmentTitle);

            ImageButton navigateBackRadiometryFragmentButton = (ImageButton) mainView.findViewById(R.id.previousPanelImageButton);
            //Prevent other views from eating back button clicks
            navigateBackRadiometryFragmentButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (view != null && view.getParent() != null)
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });

            navigateBackRadiometryFragmentButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    // The top entry of the stack is sent as the screen to pull, so the stack must
                    // hold at least one fragment when this runs.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", fullScreenConfigurationFragmentList.get(fullScreenConfigurationFragmentList.size() - 1));
                    // This broadcast is asynchronous, so the pull receiver reads the shared map
                    // when it is delivered, not when it is sent.
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            });

            radiometryButtonsGrid = (GridLayout) mainView.findViewById(R.id.radiometryButtonsGrid);
        }

        return mainView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Kept so that resume, pause, popup and sensor operations can use the activity without
        // calling getActivity.
        parentActivity = activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared first so that the null checks in onResume and onPause skip their work after
        // detach.
        parentActivity = null;
        //Reset the support library's private child fragment manager via reflection
        try
        {
            // Nulls the support Fragment's private child-manager field by name; if the library has
            // no such field, the exception is rethrown unchecked and detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(parentActivity != null)
        {
            // These four registrations pair exactly with the four unregistrations in onPause, so
            // the receivers are active only while the panel is resumed.
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(radiometryDeviceViewControllerDidBecomeActiveNotificationBroadcastReceiver, new IntentFilter("RadiometryDeviceViewControllerDidBecomeActiveNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(sampleViewControllerNeedsToShowDetailNotificationBroadcastReceiver, new IntentFilter("SampleViewControllerNeedsToShowDetail"));
        }
    }

    @Override
    public void onPause()
    {
        // The configuration stack is emptied before anything else in pause, leaving no child
        // fragments or stack entries behind.
        removeAllFragments();
        super.onPause();
        if(parentActivity != null)
        {
            if(radiometryViewController != null)
            {
                // Undoes the registration made by the did-become-active receiver, if a controller
                // was ever received.
                radiometryViewController.unregisterLocalBroadcastNotifications(parentActivity);
            }
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(radiometryDeviceViewControllerDidBecomeActiveNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(sampleViewControllerNeedsToShowDetailNotificationBroadcastReceiver);
        }
        // stop always sends the inactive broadcast, so every pause announces the panel as
        // inactive.
        stop();

       // The popup is dismissed so it does not stay on screen over a paused panel.
       if(popupWindow != null && popupWindow.isShowing())
       {
           popupWindow.dismiss();
       }
    }

    @Override
    public String getPanelTitle()
    {
        return FLIRMobileApplication.getInstance().getResources().getString(R.string.panel_radiometry_title_text);
    }

    @Override
    public void start()
    {
        // Nothing happens unless a sensor is set and its view camera reports the IR device type;
        // irDevice stays as it was otherwise.
        if(nexusSensor != null)
            {
                DeviceWithVideo viewCamera = nexusSensor.getViewCamera();
                if ((viewCamera != null) && (viewCamera.getDeviceType() == Definitions.Device.Type.IR))
                {
                    irDevice = (IRDevice) viewCamera;
                    // The item list is started before its data is read; readData gets no
                    // completion callback.
                    irDevice.getThgItemList().start();
                    available = true;
                    irDevice.getThgItemList().readData(null);

                    Intent intent = new Intent("RadiometrySensorPanelViewControllerDidBecomeActiveNotification");
                    // The sensor is stored under the shared key so receivers of the active
                    // notification can tell which panel became active.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            }
    }

    @Override
    public void stop()
    {
        // Each part is stopped only if it was created, so stop is harmless to call before start.
        if((irDevice != null) && (irDevice.getThgItemList() != null))
        {
            irDevice.getThgItemList().stop();
        }
        if(listViewController != null)
        {
            listViewController.stop();
        }
        if(itemSettingsViewController != null)
        {
            itemSettingsViewController.stop();
        }
        // The inactive broadcast is sent on every call, including when start never found an IR
        // camera.
        Intent intent = new Intent("RadiometrySensorPanelViewControllerDidBecomeInactiveNotification");
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape hides the soft keyboard, using the popup content's window
        // token, and then dismisses the popup; portrait changes leave it open.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if(popupContentView != null)
            {
                InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(popupContentView.getWindowToken(), 0);
            }
            if(popupWindow != null)
            {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Each stacked fragment is removed in its own transaction, all are executed together, then the
     * list is cleared; the visibility of the grid and configuration layout is not changed here.
     */
    private void removeAllFragments()
    {
        for(FullScreenConfigurationFragment fragment: fullScreenConfigurationFragmentList)
        {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        getChildFragmentManager().executePendingTransactions();
        fullScreenConfigurationFragmentList.clear();
    }

    private void showCreateThgItemPopupFromButton(ImageButton button, int itemType)
    {
        // The controller is created once; setting the item type and reloading on every call lets
        // one popup serve both spot and area requests.
        if(createThgItemPopupViewController == null)
        {
            createThgItemPopupViewController = new CreateThgItemViewController(nexusSensor);
            createThgItemPopupViewController.setCreateThgItemViewControllerDelegate(this);
        }
        createThgItemPopupViewController.setItemType(itemType);
        createThgItemPopupViewController.reloadData();

        // The popup and its click listener are built only once, so the listener reads the item
        // type from the controller at click time rather than capturing this call's argument.
        if(popupWindow == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupContentView = layoutInflater.inflate(R.layout.view_radiometry_create_thg_item, null);
            // Passing true makes the popup focusable, so the distance field can take keyboard
            // input.
            popupWindow = new PopupWindow(popupContentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

            createItem =  (Button) popupContentView.findViewById(R.id.createItem);
            geoSwitch =  (Switch) popupContentView.findViewById(R.id.geoSwitch);
            distanceInput = (EditText) popupContentView.findViewById(R.id.distanceInput);
            distanceUnitText = (TextView) popupContentView.findViewById(R.id.distanceUnitText);

            createItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int mode;
                    // The geo switch picks mode 2 when checked and mode 1 otherwise.
                    if (geoSwitch.isChecked())
                    {
                        mode = 2;
                    }
                    else
                    {
                        mode = 1;
                    }


                    // Starts at 1, so if parsing fails the item is created with a distance of 1.
                    float distance = 1f;
                    try
                    {
                        // Null text falls back to "1"; empty or non-numeric text such as "abc"
                        // makes Float.valueOf throw, and the distance stays at 1.
                        String distanceString = (distanceInput.getText() != null) ? (distanceInput.getText().toString()) : "1";
                        distance = Float.valueOf(distanceString);
                        int distanceUnitType;
                        // The unit comes from the application's metric setting: 1 for metric, 2
                        // otherwise.
                        if (FLIRMobileApplication.shouldUseMetricSystemForDistance())
                        {
                            distanceUnitType = 1;
                        }
                        else
                        {
                            distanceUnitType = 2;
                        }

                        // Distances entered in feet are converted to meters
                        if (distanceUnitType != 1)
                        {
                            // Example: with metric off, an entry of 10 is passed through
                            // feetToMeters before use; with metric on, 10 is used unchanged.
                            distance = (float) Utils.UnitConverter.feetToMeters(distance);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        //If we can't get the distance we will try to use the default value of 1 meter
                    }
                    // The type is read from the controller, so it matches the button that last
                    // opened the popup.
                    createThgItemPopup(createThgItemPopupViewController.getItemType(), mode, distance);
                }
            });
        }

        // Sizing and showing happen only when the popup is not already visible, so a repeated
        // press does not reposition it.
        if(!popupWindow.isShowing())
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) createItem.getLayoutParams();
            // The create button is stretched to the panel container's current width each time the
            // popup opens.
            params.width = radiometryPanelContainer.getWidth();
            createItem.setLayoutParams(params);
            Utils.locateView(button);
            // The popup is centred on the screen regardless of which button opened it.
            popupWindow.showAtLocation(popupContentView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * The settings fragment is created once; only its item is replaced, and it is pushed through
     * the same asynchronous push broadcast used for other screens.
     */
    private void showItemSettingsScreen(THGItem item)
    {
        if(itemSettingsViewController == null)
        {
            itemSettingsViewController = new RadiometryItemSettingsFragment();
            itemSettingsViewController.setNexusSensor(nexusSensor);
        }
        itemSettingsViewController.setItem(item);

        Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification");
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", itemSettingsViewController);
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Created once with the panel's sensor and pushed unchanged on every press of the settings
     * button.
     */
    private void showCamSettingsScreen()
    {
        if(camSettingsViewController == null)
        {
            camSettingsViewController = new RadiometryCamSettingsFragment();
            camSettingsViewController.setNexusSensor(nexusSensor);
        }


        Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification");
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", camSettingsViewController);
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * The popup is dismissed first; type 1 creates a spot, type 2 a box, and any other type only
     * closes the popup.
     */
    private void createThgItemPopup(int type, int mode, float distance)
    {
        popupWindow.dismiss();

        switch (type)
        {
            case 1:
                createSpot(spotButtonIconView, mode, distance);
                break;
            case 2:
                createBox(boxButtonIconView, mode, distance);
                break;
            default:
        }
    }

    /**
     * Packs a Cross marker, a 1×1 Rect at the origin, the mode and the distance into one map,
     * stores it with the sensor in the shared map, then broadcasts the spot notification.
     */
    private void createSpot(ViewGroup view, int mode, float distance)
    {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("RadiometrySensorPanelViewControllerNotificationDataSpotSample", new Cross(parentActivity));
        info.put("RadiometrySensorPanelViewControllerNotificationDataSpotFrame", new Rect(0, 0, 1, 1));
        info.put("RadiometrySensorPanelViewControllerNotificationDataMode", mode);
        info.put("RadiometrySensorPanelViewControllerNotificationDataDistance", distance);

        Intent intent = new Intent("RadiometrySensorPanelViewControllerDidFinishSpotCreateAnimationNotification");
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataItemInfo", info);
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * Same packaging as createSpot, but under the box keys and with the area notification name.
     */
    private void createBox(ViewGroup view, int mode, float distance)
    {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("RadiometrySensorPanelViewControllerNotificationDataBoxSample", new Cross(parentActivity));
        info.put("RadiometrySensorPanelViewControllerNotificationDataBoxFrame", new Rect(0, 0, 1, 1));
        info.put("RadiometrySensorPanelViewControllerNotificationDataMode", mode);
        info.put("RadiometrySensorPanelViewControllerNotificationDataDistance", distance);

        Intent intent = new Intent("RadiometrySensorPanelViewControllerDidFinishAreaCreateAnimationNotification");
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataItemInfo", info);
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Intentionally empty: this panel takes no action when the list finishes reloading.
     */
    @Override
    public void didFinishReload(RadiometryListFragment viewController)
    {

    }

    @Override
    public void willDeleteSample(THGItem sample, Handler.Callback returnHandler)
    {
        // Forwards the deletion to the device controller and passes on the caller's callback, so
        // the list learns when removal completes.
        radiometryViewController.removeRemoteItem(sample, returnHandler);
    }

    @Override
    public void updateDistanceUnits(String distanceValueText, String distanceUnitText)
    {
        // Writes into the popup's distance field and unit label, so the popup views must already
        // be inflated when this is called.
        distanceInput.setText(distanceValueText);
        this.distanceUnitText.setText(distanceUnitText);
    }

    @Override
    public void didReceiveDetailDisclosureTouchOnThgItem(THGItem item)
    {
        // Takes the same path as the show-detail broadcast, pushing the item settings screen for
        // the tapped item.
        showItemSettingsScreen(item);
    }
}
