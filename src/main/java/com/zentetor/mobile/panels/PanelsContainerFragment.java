/*
 * Hosts one panel at a time (sensor control, an optional radiometry panel, or help) in a frame
 * layout, with a title, a popup menu and previous/next buttons to switch between them. setPanel
 * does the swap as synchronous child-fragment transactions: it stops and removes the old panel,
 * adds the new one, hands it the sensor and starts it. The radiometry panel exists only while the
 * sensor's view camera is an IR device that reports itself radiometric. This is rechecked on two
 * local broadcasts, which are listened to only between onResume and onPause. setNexusSensor should
 * be called before the view is created, because the first panel is given the sensor there.
 */
package com.zentetor.mobile.panels;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.help.HelpPanelFragment;
import com.zentetor.mobile.panels.radiometry.RadiometryPanelFragment;
import com.zentetor.mobile.panels.sensorcontrol.SensorControlPanelFragment;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.PanelFragment;
import com.zentetor.utils.Definitions;

public class PanelsContainerFragment extends Fragment {

    private Activity parentActivity = null;
    private FrameLayout panelsContainerFragmentLayout = null;
    private ImageButton panelsImageButton = null;
    private TextView panelTitleTextView = null;

    private NexusSensor nexusSensor = null;

    private PanelFragment currentPanelFragment;

    private SensorControlPanelFragment sensorControlPanelFragment = new SensorControlPanelFragment();
    /**
     * Null whenever no radiometric IR camera is in view; the menu and the previous/next cycle then
     * skip radiometry.
     */
    private RadiometryPanelFragment radiometryPanelFragment = null;
    private HelpPanelFragment helpPanelFragment = new HelpPanelFragment();

    /**
     * Kept so onPause can dismiss a menu that is still showing.
     */
    private PopupMenu popupMenu = null;

    private BroadcastReceiver deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent itself is not read; the sensor is fetched from the application's shared
            // notification-object map, and the panel set is refreshed only when it is this
            // fragment's sensor.
            NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideo");
            if ((nexusSensor != null) && (nexusSensor.equals(PanelsContainerFragment.this.nexusSensor))) {
                showRadiometryPanelIfAvailable();
            }
        }
    };

    private BroadcastReceiver nexusSensorDidChangeViewCameraNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same check as above, but under the "NexusSensor" key, for a change of the viewed
            // camera.
            NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensor");
            if ((nexusSensor != null) && (nexusSensor.equals(PanelsContainerFragment.this.nexusSensor))) {
                showRadiometryPanelIfAvailable();
            }
        }
    };

    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_panels_container, container, false);

        // Nothing is wired and no panel is shown unless the fragment is attached to an activity.
        if ((view != null) && (parentActivity != null)) {
            panelTitleTextView = (TextView) view.findViewById(R.id.panelTitleTextView);
            panelsContainerFragmentLayout = (FrameLayout) view.findViewById(R.id.panelsContainerFragmentLayout);
            panelsContainerFragmentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a real change of bounds passes the new size to the sensor control
                    // panel, height first, then width.
                    if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom)) {
                        sensorControlPanelFragment.setAvailableDimensions(panelsContainerFragmentLayout.getHeight(), panelsContainerFragmentLayout.getWidth());
                    }
                }
            });

            panelsImageButton = (ImageButton) view.findViewById(R.id.panelsImageButton);
            panelsImageButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if ((view != null) && (view.getParent() != null)) {
                        // Stops parent views from taking over the touch stream while a button is
                        // pressed; returning false lets the click still be delivered.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });

            panelsImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (parentActivity != null) {
                        // The menu is rebuilt on each click so the radiometry entry matches what
                        // is available at that moment.
                        popupMenu = new PopupMenu(parentActivity, panelsImageButton);

                        popupMenu.getMenu().add(sensorControlPanelFragment.getPanelTitle());
                        if (radiometryPanelFragment != null) {
                            popupMenu.getMenu().add(radiometryPanelFragment.getPanelTitle());
                        }
                        popupMenu.getMenu().add(helpPanelFragment.getPanelTitle());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                String panelItemTitleTextSelected = item.getTitle().toString();
                                // The selection is matched to a panel by its title string, so the
                                // titles must differ; choosing the panel already shown does
                                // nothing.
                                if (!panelItemTitleTextSelected.equals(currentPanelFragment.getPanelTitle())) {
                                    if (panelItemTitleTextSelected.equals(sensorControlPanelFragment.getPanelTitle())) {
                                        setPanel(sensorControlPanelFragment, currentPanelFragment);
                                    } else if (panelItemTitleTextSelected.equals(helpPanelFragment.getPanelTitle())) {
                                        setPanel(helpPanelFragment, currentPanelFragment);
                                    } else if (panelItemTitleTextSelected.equals(radiometryPanelFragment.getPanelTitle())) {
                                        setPanel(radiometryPanelFragment, currentPanelFragment);
                                    }
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                }
            });

            ImageButton previousPanelImageButton = (ImageButton) view.findViewById(R.id.previousPanelImageButton);
            previousPanelImageButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if ((view != null) && (view.getParent() != null)) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });

            previousPanelImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Previous steps backwards through sensor control, radiometry and help,
                    // wrapping around. Without radiometry, help goes back to sensor control.
                    if (currentPanelFragment.equals(sensorControlPanelFragment)) {
                        setPanel(helpPanelFragment, currentPanelFragment);
                    } else if (currentPanelFragment.equals(radiometryPanelFragment)) {
                        setPanel(sensorControlPanelFragment, currentPanelFragment);
                    } else if (currentPanelFragment.equals(helpPanelFragment)) {
                        setPanel(radiometryPanelFragment != null ? radiometryPanelFragment : sensorControlPanelFragment, currentPanelFragment);
                    }
                }
            });

            ImageButton nextPanelImageButton = (ImageButton) view.findViewById(R.id.nextPanelImageButton);
            nextPanelImageButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if ((view != null) && (view.getParent() != null)) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });

            nextPanelImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Next steps forwards through sensor control, radiometry (when present) and
                    // help, back to sensor control.
                    if (currentPanelFragment.equals(sensorControlPanelFragment)) {
                        setPanel(radiometryPanelFragment != null ? radiometryPanelFragment : helpPanelFragment, currentPanelFragment);
                    } else if (currentPanelFragment.equals(radiometryPanelFragment)) {
                        setPanel(helpPanelFragment, currentPanelFragment);
                    } else if (currentPanelFragment.equals(helpPanelFragment)) {
                        setPanel(sensorControlPanelFragment, currentPanelFragment);
                    }
                }
            });

            // The first panel is sensor control, with no old panel to remove.
            setPanel(sensorControlPanelFragment, null);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (parentActivity != null) {
            // Receivers are registered only while resumed, so broadcasts sent while paused are not
            // seen until the next trigger.
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver, new IntentFilter("DeviceWithVideoDidBecomeActiveNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(nexusSensorDidChangeViewCameraNotificationBroadcastReceiver, new IntentFilter("NexusSensorDidChangeViewCameraNotification"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(nexusSensorDidChangeViewCameraNotificationBroadcastReceiver);
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity = null;
    }

    public void removeInnerFragments() {
        // setPanel with a null new panel only stops and removes panels that are actually attached;
        // currentPanelFragment is left pointing at the last panel shown, and a null radiometry
        // panel is a no-op.
        setPanel(null, sensorControlPanelFragment);
        setPanel(null, helpPanelFragment);
        setPanel(null, radiometryPanelFragment);
    }

    /**
     * Replaces oldPanel with newPanel; either may be null for add-only or remove-only. Each commit
     * is followed by executePendingTransactions so the change has taken effect before the next
     * getFragments check or add.
     */
    private void setPanel(PanelFragment newPanel, PanelFragment oldPanel) {
        if (getChildFragmentManager() != null) {
            if (oldPanel != null) {
                boolean oldFragmentFound = false;

                if (getChildFragmentManager().getFragments() != null) {
                    for (Fragment fragment : getChildFragmentManager().getFragments()) {
                        // The old panel is removed only if it is currently among the child
                        // fragments, so a panel that was never added is neither stopped nor
                        // removed.
                        if ((fragment != null) && (fragment.equals(oldPanel))) {
                            oldFragmentFound = true;
                        }
                    }
                }

                if (oldFragmentFound) {
                    // The panel is stopped before its removal is committed.
                    oldPanel.stop();
                    getChildFragmentManager().beginTransaction().remove(oldPanel).commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            }

            if (newPanel != null) {
                getChildFragmentManager().beginTransaction().add(R.id.panelsContainerFragmentLayout, newPanel).commit();
                getChildFragmentManager().executePendingTransactions();
                // The panel becomes current before it gets the sensor and is started, so start
                // runs with the sensor already set.
                currentPanelFragment = newPanel;
                currentPanelFragment.setNexusSensor(nexusSensor);
                currentPanelFragment.start();

                if (panelTitleTextView != null) {
                    panelTitleTextView.setText(newPanel.getPanelTitle());
                }
            }
        }
    }

    private void showRadiometryPanelIfAvailable() {
        // Expects nexusSensor to be set. For a non-IR or missing camera, any radiometry panel is
        // dropped straight away; for an IR camera, the answer comes back asynchronously.
        DeviceWithVideo deviceWithVideo = nexusSensor.getViewCamera();
        // Device type 5 is an IR device
        if ((deviceWithVideo != null) && (deviceWithVideo.getDeviceType() == Definitions.Device.Type.IR)) {
            ((IRDevice) deviceWithVideo).isRadiometric(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // A null reply leaves the panels as they are.
                    if (msg != null) {
                        boolean isRadiometricValue = Utils.intToBoolean(msg.arg1);

                        if (!isRadiometricValue) {
                            if (radiometryPanelFragment != null) {
                                if (currentPanelFragment.equals(radiometryPanelFragment)) {
                                    // If radiometry is showing, sensor control replaces it so the
                                    // container is not left empty.
                                    setPanel(sensorControlPanelFragment, radiometryPanelFragment);
                                } else {
                                    setPanel(null, radiometryPanelFragment);
                                }
                                radiometryPanelFragment = null;
                            }
                        } else {
                            // Must be read before the old instance is removed and discarded below.
                            boolean wasRadiometryPanelDisplayed = currentPanelFragment.equals(radiometryPanelFragment);

                            if (radiometryPanelFragment != null) {
                                setPanel(null, radiometryPanelFragment);
                                radiometryPanelFragment = null;
                            }

                            // A radiometric camera always gets a fresh panel instance, even when
                            // one already existed.
                            radiometryPanelFragment = new RadiometryPanelFragment();
                            if (nexusSensor != null) {
                                radiometryPanelFragment.setNexusSensor(nexusSensor);
                            }

                            // The new panel is shown only if the old one was on screen; otherwise
                            // it waits until the user navigates to it. The old panel is null here
                            // because it was already removed above.
                            if (wasRadiometryPanelDisplayed) {
                                setPanel(radiometryPanelFragment, null);
                            }
                        }
                    }

                    return true;
                }
            });
        } else if (radiometryPanelFragment != null) {
            if (currentPanelFragment.equals(radiometryPanelFragment)) {
                setPanel(sensorControlPanelFragment, radiometryPanelFragment);
            } else {
                setPanel(null, radiometryPanelFragment);
            }
            radiometryPanelFragment = null;
        }
    }
}
