/*
 * Shows one swipeable page per sensor in the Network singleton and keeps the pager position and
 * Network's active sensor index equal in both directions. Local broadcasts drive all later
 * updates. Sensor-count changes resize the adapter, and index changes move the pager. Health and
 * disconnect notices recolour the action-bar logo, and token notices switch whether swiping needs
 * several fingers. On phone layouts, radiometry push and pull notices keep a stack of full-screen
 * configuration fragments. Most receivers read their payload from the application's shared
 * notification-object map instead of the Intent, so senders must store the object under the
 * expected key before broadcasting.
 */
package com.zentetor.mobile;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zentetor.mobile.discovery.DiscoveryActivity;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.NexusSensorCapabilities;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.PTDevice;
import com.zentetor.sdk.cgi.devices.ServerDevice;
import com.zentetor.utils.ConfirmExitFragmentActivity;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.CustomSwipeableViewPager;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the drawer callbacks, so taps on drawer items arrive in
 * onNavigationDrawerItemSelected at the end of the class.
 */
public class MultiSensorActivity extends ConfirmExitFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Page count the adapter reports before the first updateNumberOfPages call in onResume
     * replaces it with the real list size.
     */
    private final static int DEFAULT_NUMBER_OF_NEXUS_SENSORS = 1;
    private NavigationDrawerFragment navigationDrawerFragment = null;
    /**
     * Returned by the adapter's data source. It changes only in updateNumberOfPages, which then
     * calls notifyDataSetChanged so the pager reads the new value.
     */
    private int numberOfNexusSensors = DEFAULT_NUMBER_OF_NEXUS_SENSORS;
    private PagerAdapter pagerAdapter = null;
    private CustomSwipeableViewPager viewPager = null;
    /**
     * Looked up again each time restoreActionBar inflates the sensor custom view. It is null until
     * then, which is why updateActivePage checks it.
     */
    private TextView titleText = null;
    /**
     * Set by the capabilities delegate installed in updateActivePage and read by the token
     * receiver. It is cleared on every active-page update and after a PT initialize call returns a
     * response.
     */
    private boolean mustRequestInitializePT = false;
    /**
     * True while at least one full-screen radiometry fragment is pushed. While true, back pops a
     * fragment instead of leaving and the screen's menu is not inflated.
     */
    private boolean isDisplayingRadiometryConfiguration = false;
    /**
     * Stack of pushed fragments. The last element is the top, whose title is shown, and the push
     * receiver never adds the same fragment twice.
     */
    private List<FullScreenConfigurationFragment> fullScreenConfigurationFragmentList = new ArrayList<>();
    private BroadcastReceiver networkDidChangeNumberOfNexusSensorsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handled the same way as the initial call in onResume, so a count of zero also sends
            // the user back to discovery.
            updateNumberOfPages();
        }
    };
    private BroadcastReceiver networkDidChangeActiveNexusSensorIndexBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Moves the pager to the new active index and resets any open radiometry fragments.
            updateActivePage();
        }
    };
    private BroadcastReceiver serverDidReceiveHealthChangeNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHealthStatusImage();
        }
    };
    private BroadcastReceiver serverDidDisconnectNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bounds check keeps the get() below from throwing when the index is
            // NO_ACTIVE_NEXUS_SENSOR_INDEX or the list has shrunk past it.
            if (Network.getInstance().getActiveNexusSensorIndex() >= 0 && Network.getInstance().getActiveNexusSensorIndex() < Network.getInstance().getNexusSensorList().size()) {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // The disconnected server is taken from the shared map under "ServerDevice",
                    // not from the Intent.
                    ServerDevice serverDevice = (ServerDevice)FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
                    if (serverDevice != null) {
                        ServerDevice activeServerDevice = Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getServerDevice();
                        // The logo turns red only when the disconnected server belongs to the
                        // sensor on screen; disconnects of other sensors' servers change nothing.
                        if (serverDevice.equals(activeServerDevice)) {
                            actionBar.setLogo(R.drawable.flir_logo_white_sem_red);
                        }
                    } else {
                        // With no server object posted, the logo falls back to the plain variant.
                        actionBar.setLogo(R.drawable.flir_logo_white);
                    }
                }
            }
        }
    };
    private BroadcastReceiver serverDeviceDidLoseTokenNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPager != null) {
                // Losing the token always returns the pager to ordinary single-finger swiping.
                viewPager.setNeedsMultipleFingerToSwipe(false);
            }
        }
    };
    private BroadcastReceiver serverDeviceDidReceiveTokenNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPager != null) {
                ServerDevice serverDevice = (ServerDevice) FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
                // Guard chain: list present, index in range and entry non-null, so the later get()
                // calls in this method and its dialog can index the list.
                if (Network.getInstance().getNexusSensorList() != null && Network.getInstance().getActiveNexusSensorIndex() >= 0 && Network.getInstance().getActiveNexusSensorIndex() < Network.getInstance().getNexusSensorList().size() && Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()) != null) {
                    ServerDevice activeServerDevice = Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getServerDevice();
                    // A token granted to a server other than the active sensor's is ignored.
                    if (serverDevice != null && activeServerDevice != null && serverDevice.equals(activeServerDevice)) {
                        // An uninitialized PT reported earlier takes priority: the user is
                        // prompted instead of multi-finger swiping being switched on, and the
                        // prompt repeats on each token notice until initialization succeeds.
                        if (mustRequestInitializePT) {
                            // An uninitialized PT was detected; ask the user to initialize it.
                            Utils.displayAcceptDialog(getString(R.string.dialog_title_pt_text), getString(R.string.dialog_body_pt_not_initialized_text), MultiSensorActivity.this, true,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            // Obtain the PT associated with the device we are connected to
                                            PTDevice device = (Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getDevices(Definitions.Device.Type.PT) != null && Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getDevices(Definitions.Device.Type.PT).size() > 0) ?
                                                    (PTDevice)Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getDevices(Definitions.Device.Type.PT).get(0) : null;
                                            // Only the first PT device of the active sensor is
                                            // used; with no PT device, accepting the dialog does
                                            // nothing.
                                            if (device != null) {
                                                // Ask the PT to initialize
                                                device.PTInitialize(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                                    @Override
                                                    public void handleResponse(final JSONObject jsonResponse, Error error)
                                                    {
                                                        // Any non-null response counts as success. A null
                                                        // response leaves mustRequestInitializePT set, so
                                                        // the next token notice prompts again.
                                                        if (jsonResponse != null)
                                                        {
                                                            mustRequestInitializePT = false;
                                                            // After initialization the pager enters the same
                                                            // multi-finger state as the MovingPT branch below.
                                                            viewPager.setNeedsMultipleFingerToSwipe(true);
                                                            Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getCapabilities().updateNexusSensorPTCapability(null);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                        } else if (Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getCapabilities().hasSensorCapability(Definitions.VideoDeviceCapability.MovingPT)) {
                            // A held token on a sensor with the MovingPT capability makes a single
                            // finger no longer enough to change pages.
                            viewPager.setNeedsMultipleFingerToSwipe(true);
                        }
                    }
                }
            }
        }
    };
    private BroadcastReceiver radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen_type resource decides the layout. On anything other than "phone", push
            // notices are ignored entirely.
            boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
            if (isPhoneDevice) {
                isDisplayingRadiometryConfiguration = true;
                // The fragment to push is handed over through the shared map, not the Intent.
                FullScreenConfigurationFragment newFragment = (FullScreenConfigurationFragment) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataViewController");
                // Pushing a fragment already on the stack neither duplicates it nor retitles the
                // bar.
                if(!fullScreenConfigurationFragmentList.contains(newFragment)) {
                    fullScreenConfigurationFragmentList.add(newFragment);
                    setFullScreenFragmentActionbar(newFragment.getFragmentTitle());
                    // Rebuilding the menu reruns onCreateOptionsMenu, which now skips inflating
                    // this screen's items because the flag is set.
                    invalidateOptionsMenu();
                }
            }
        }
    };
    private BroadcastReceiver radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
            if (isPhoneDevice) {
                FullScreenConfigurationFragment newFragment = (FullScreenConfigurationFragment) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataViewController");
                // Removal uses equals. If the fragment is not on the stack, nothing is removed,
                // but the title below is still reapplied from the current top.
                fullScreenConfigurationFragmentList.remove(newFragment);
                // Example: with stack [A, B], pulling B shows A's title; pulling A then empties
                // the stack and restores the normal sensor action bar and menu.
                if(fullScreenConfigurationFragmentList.size() == 0) {
                    resetRadiometryViews();
                } else {
                    setFullScreenFragmentActionbar(fullScreenConfigurationFragmentList.get(fullScreenConfigurationFragmentList.size()-1).getFragmentTitle());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_sensor);

        viewPager = (CustomSwipeableViewPager)findViewById(R.id.pager);
        viewPager.setId(R.id.pager);

        // The count comes from a data-source callback rather than a fixed value, so
        // notifyDataSetChanged makes the adapter read numberOfNexusSensors again.
        pagerAdapter = new NexusSensorPagerAdapter(getSupportFragmentManager());
        ((NexusSensorPagerAdapter)pagerAdapter).setNexusSensorPagerAdapterDataSource(new NexusSensorPagerAdapter.INexusSensorPagerAdapterDataSource() {
            @Override
            public int getNumberOfNexusSensors() {
                return numberOfNexusSensors;
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page starts with single-finger swiping; a later token notice
                // for that sensor can switch multi-finger mode back on.
                viewPager.setNeedsMultipleFingerToSwipe(false);
                // The pager position is written into Network, so a swipe is what changes the
                // active sensor.
                Network.getInstance().setActiveNexusSensorIndex(position);
                if (getActionBar() != null) {
                    // The logo stays plain until a health notice arrives for the new sensor's
                    // server.
                    getActionBar().setLogo(R.drawable.flir_logo_white);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Tells the custom pager whether scrolling has settled.
                viewPager.setIDLE(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // The drawer comes from the platform fragment manager, while the sensor pages use the
        // support fragment manager.
        navigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        navigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Sets up the action bar once before onResume's updates refresh its title and logo.
        restoreActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // While a radiometry fragment is shown or the drawer is open, this screen's menu is not
        // inflated and the superclass decides.
        if (!isDisplayingRadiometryConfiguration && !navigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the navigation drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.multi_sensor, menu);
            // Each menu rebuild also reinstalls the sensor custom view, title and health logo.
            restoreActionBar();
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            // Opens discovery and finishes this activity, so back from discovery does not return
            // here.
            case R.id.discovery_menu_item: {
                Intent intent = new Intent(this, DiscoveryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
                finish();

                result = true;
            } break;
        }

        // Items not handled in the switch are passed to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each receiver is registered just before its matching update call, so the screen is
        // correct now and stays correct afterwards. All eight registrations are paired with
        // unregistrations in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkDidChangeNumberOfNexusSensorsBroadcastReceiver, new IntentFilter("NetworkDidChangeNumberOfNexusSensors"));
        // May finish the activity when the list is empty; the registrations after it still run.
        updateNumberOfPages();

        LocalBroadcastManager.getInstance(this).registerReceiver(networkDidChangeActiveNexusSensorIndexBroadcastReceiver, new IntentFilter("NetworkDidChangeActiveNexusSensorIndex"));
        // Pages are counted before the active page is selected. For example, with three sensors
        // and index 2, the adapter must already report 3, because ViewPager clamps setCurrentItem
        // to the last existing page.
        updateActivePage();

        LocalBroadcastManager.getInstance(this).registerReceiver(serverDidReceiveHealthChangeNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidReceiveHealthChangeNotification"));
        // Applies the current health colour on resume, before any new notice arrives.
        updateHealthStatusImage();

        LocalBroadcastManager.getInstance(this).registerReceiver(serverDidDisconnectNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidDisconnectNotification"));

        LocalBroadcastManager.getInstance(this).registerReceiver(serverDeviceDidLoseTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidLoseTokenNotification"));

        LocalBroadcastManager.getInstance(this).registerReceiver(serverDeviceDidReceiveTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidReceiveTokenNotification"));

        LocalBroadcastManager.getInstance(this).registerReceiver(radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification"));

        LocalBroadcastManager.getInstance(this).registerReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification"));
    }

    @Override
    protected void onPause() {
        try {
            // Removes all eight receivers registered in onResume, so no notice reaches a paused
            // screen.
            super.onPause();

            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkDidChangeNumberOfNexusSensorsBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkDidChangeActiveNexusSensorIndexBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverDidReceiveHealthChangeNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverDidDisconnectNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverDeviceDidLoseTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverDeviceDidReceiveTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver);

            // Every pause disconnects all sensors through Network.
            Network.getInstance().disconnectAllNexusSensors();

            // Drops any radiometry stack, so a resumed screen starts with the normal action bar.
            resetRadiometryViews();
        }
        catch(Exception ignore) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back while a radiometry fragment is shown pops the top fragment by posting the same pull
        // notice the panel uses, with the active sensor and the top fragment stored in the shared
        // map.
        if(isDisplayingRadiometryConfiguration) {
            Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");
            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()));
            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", fullScreenConfigurationFragmentList.get(fullScreenConfigurationFragmentList.size()-1));
            // sendBroadcastSync delivers to receivers before returning, so the map entries just
            // stored are the ones the pull receiver reads.
            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
        } else {
            super.onBackPressed();
        }
    }

    private void updateActivePage() {
        // No active sensor means nothing can be shown, so control returns to first-time discovery.
        if(Network.getInstance().getActiveNexusSensorIndex() == Network.NO_ACTIVE_NEXUS_SENSOR_INDEX) {
            // No active Nexus Sensor; ask the user to scan the Network again.
            Intent intent = new Intent(this, FirstTimeDiscoverActivity.class);
            // CLEAR_TOP clears activities above an existing discovery instance in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.splashscreen_fade_in, R.anim.splashscreen_fade_out);
            finish();
        } else {
            // Display the correct page
            resetRadiometryViews();
            // When the pager is already on the active index, nothing is moved; otherwise
            // onPageSelected writes the same index back into Network.
            if (viewPager.getCurrentItem() != Network.getInstance().getActiveNexusSensorIndex()) {
                viewPager.setCurrentItem(Network.getInstance().getActiveNexusSensorIndex(), true);
            }

            // Update the action bar title text
            if (Network.getInstance().getActiveNexusSensorIndex() >= 0 && Network.getInstance().getActiveNexusSensorIndex() < Network.getInstance().getNexusSensorList().size()) {
                if (titleText != null) {
                    titleText.setText(Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getCopyOfAssociatedNexusSensorInfo().getFriendlyName());
                }
                // The flag is cleared for the newly active sensor, and a delegate is installed on
                // that sensor's capabilities. The delegate only sets the flag; the prompt waits
                // for the next token notice.
                mustRequestInitializePT = false;
                Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getCapabilities().setCapabilitiesDelegate(new NexusSensorCapabilities.INexusSensorCapabilitiesDelegate() {
                    @Override
                    public void didDetectUninitializedPT(Handler.Callback callback)
                    {
                        // The callback argument is not used.
                        mustRequestInitializePT = true;
                    }
                });
            }
        }
    }

    private void updateNumberOfPages() {
        // An empty sensor list sends the user back to discovery; otherwise the page count follows
        // the list size.
        if(Network.getInstance().getNexusSensorList().size() == 0) {
            // No more Nexus Sensors to display; go back to discovery.
            Intent intent = new Intent(this, FirstTimeDiscoverActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.splashscreen_fade_in, R.anim.splashscreen_fade_out);
            finish();
        } else {
            // Update the number of pages
            numberOfNexusSensors = Network.getInstance().getNexusSensorList().size();
            // The pager queries getNumberOfNexusSensors again and adds or drops pages to match.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void updateHealthStatusImage() {
        if (Network.getInstance().getActiveNexusSensorIndex() >= 0 && Network.getInstance().getActiveNexusSensorIndex() < Network.getInstance().getNexusSensorList().size() && Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()) != null) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // The server whose health changed is taken from the shared map; health changes of
                // other sensors' servers are ignored by the equals check below.
                ServerDevice serverDevice = (ServerDevice)FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
                if (serverDevice != null) {
                    int healthStatus = serverDevice.getHealth();
                    ServerDevice activeServerDevice = Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getServerDevice();
                    if (serverDevice.equals(activeServerDevice)) {
                        // Health 0 shows the green variant, 1 yellow, 2 and 3 red, and any other
                        // value the plain logo.
                        switch (healthStatus) {
                            case 0:
                                actionBar.setLogo(R.drawable.flir_logo_white_sem_green);
                                break;
                            case 1:
                                actionBar.setLogo(R.drawable.flir_logo_white_sem_yellow);
                                break;
                            case 2:
                                actionBar.setLogo(R.drawable.flir_logo_white_sem_red);
                                break;
                            case 3:
                                actionBar.setLogo(R.drawable.flir_logo_white_sem_red);
                                break;
                            default:
                                actionBar.setLogo(R.drawable.flir_logo_white);
                                break;
                        }
                    }
                } else {
                    // With no server object posted, the plain logo is shown.
                    actionBar.setLogo(R.drawable.flir_logo_white);
                }
            }
        }
    }

    private void restoreActionBar() {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            // Shows the logo and the custom view in place of the activity title.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.flir_logo_white);

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarBackgroundColor));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.actionBarBackgroundColor));

            actionBar.setDisplayShowCustomEnabled(true);
            // Inflating the custom view replaces the previous one, so titleText has to be found
            // again on the next line.
            actionBar.setCustomView(R.layout.action_bar_custom_sensor_view);
            titleText = (TextView)findViewById(R.id.titleText);

            // Update the action bar title text
            if (Network.getInstance().getActiveNexusSensorIndex() >= 0 && Network.getInstance().getActiveNexusSensorIndex() < Network.getInstance().getNexusSensorList().size() && Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()) != null) {
                // The title is set only when the active index points at an existing, non-null
                // sensor.
                titleText.setText(Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()).getCopyOfAssociatedNexusSensorInfo().getFriendlyName());
            }

            // setLogo above always sets the plain logo, so the health colour is applied again at
            // the end.
            updateHealthStatusImage();
        }
    }

    /**
     * Full-screen mode: hides home, up and logo, and shows the discovery custom layout with the
     * given title.
     */
    private void setFullScreenFragmentActionbar(String title) {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarBackgroundColor));

            actionBar.setDisplayShowCustomEnabled(true);
            // setDisplayOptions with one flag replaces every display option, leaving only the
            // custom view enabled.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_custom_discovery_view);

            // The titleText field is not updated here and still points at the sensor layout's view
            // until restoreActionBar runs again.
            TextView actionBarTitleTextView = (TextView) findViewById(R.id.titleText);
            if (actionBarTitleTextView != null) {
                actionBarTitleTextView.setText(title);
            }
        }
    }

    /**
     * Called on pause, on every active-page update and when the last fragment is pulled. It clears
     * the stack and flag, restores the sensor action bar and rebuilds the menu.
     */
    private void resetRadiometryViews() {
        fullScreenConfigurationFragmentList.clear();
        isDisplayingRadiometryConfiguration = false;
        restoreActionBar();
        updateHealthStatusImage();
        invalidateOptionsMenu();
    }

    // Required by the navigation drawer
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Only positions 0 (about) and 1 (licenses) do anything; other positions are ignored.
        switch (position) {
            case 0: { // About FLIR Mobile
                // The version name is read from the package manager; a missing manager or
                // NameNotFoundException leaves it null.
                PackageManager packageManager = getPackageManager();
                String packageVersionString = null;
                if (packageManager != null) {
                    try {
                        PackageInfo packageInfo;
                        packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
                        packageVersionString = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException ignore) {
                    }
                }

                String messageText;
                // The about text joins the version line and the EULA text, separated by a blank
                // line.
                if (packageVersionString != null) {
                    messageText = "FLIR Mobile v" + packageVersionString + "\n\n" + getResources().getString(R.string.eula_text);
                } else {
                    messageText = "FLIR Mobile " + packageVersionString + "\n\n" + getResources().getString(R.string.eula_text);
                }

                Utils.displayAcceptDialog(getString(R.string.dialog_title_about_text), messageText, this);
            } break;
            case 1: { // Licenses
                // Shows the licenses text in an accept dialog.
                Utils.displayAcceptDialog(getString(R.string.dialog_title_licenses_text), getResources().getString(R.string.annex_text), this);
            } break;
        }
    }
}
