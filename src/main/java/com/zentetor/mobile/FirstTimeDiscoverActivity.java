/*
 * Runs the first search for sensors. The button starts discovery only while Wi-Fi is connected: it
 * registers this activity as a discovery delegate, asks the Network to add every complete sensor
 * it finds, and posts a timeout task. While discovery runs, found sensors are counted once each
 * for the on-screen message. A cancel or a pause only clears the state. The timeout sets
 * isDiscoveryTimedOut before stopping the network, so networkDidStopDiscovering goes on: to
 * MultiSensorActivity when sensors exist and one is active, or to a no-sensors message.
 * updateViews derives the button, the progress bar and the message from isDiscovering and the
 * found list.
 */
package com.zentetor.mobile;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetor.mobile.discovery.DiscoveryActivity;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.utils.ConfirmExitActivity;

import java.util.ArrayList;

/**
 * Screen shown while no sensor is saved: searches the network, adds every sensor it finds and
 * goes on to MultiSensorActivity with them.
 */
public class FirstTimeDiscoverActivity extends ConfirmExitActivity implements Network.INetworkDiscoveryDelegate {
    /**
     * Discovery listens for sensors this long before going on with what it found.
     */
    public static final int DISCOVERY_DURATION = 10000; //10sec

    private TextView messageTextView = null;
    private Button discoverButton = null;
    private ProgressBar discoveringProgressBar = null;

    /**
     * True from startDiscovering until stopDiscovering. It decides what the button does and what
     * updateViews shows, and makes nexusDiscovererDidDiscoverCompleteNexusSensor ignore sensors
     * reported after a stop.
     */
    private boolean isDiscovering = false;
    // Set when the discovery ends on its timeout rather than on the user's cancel.
    private boolean isDiscoveryTimedOut = false;
    /**
     * Cleared at each start. Duplicates are detected with contains, so NexusSensorInfo's equals
     * decides what counts as one sensor.
     */
    private ArrayList<NexusSensorInfo> foundNexusSensorsInfo = new ArrayList<>();

    /**
     * Created while the activity is constructed, so the timeout runs on that thread's looper
     * together with the UI updates it causes.
     */
    private Handler discoveryTimeoutHandler = new Handler();

    /**
     * Ends the discovery once DISCOVERY_DURATION has passed.
     */
    private Runnable discoveryTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Set before the network is stopped, so networkDidStopDiscovering, reached while this
            // activity is still a delegate, takes the timeout path rather than returning.
            isDiscoveryTimedOut = true;
            Network.getInstance().stopDiscovering();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_discover);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.first_time_discovery_title_text);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarBackgroundColor));
        }

        messageTextView = (TextView) findViewById(R.id.messageTextView);
        discoveringProgressBar = (ProgressBar) findViewById(R.id.firstTimeDiscoveringProgressBar);
        discoverButton = (Button) findViewById(R.id.discoverButton);

        // One button: Discover while idle, Cancel while discovering.
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDiscovering) {
                    stopDiscovering();
                } else {
                    startDiscovering();
                }
            }
        });

        updateViews();
    }

    @Override
    protected void onPause() {
        // Discovery does not go on behind another screen.
        if (isDiscovering) {
            // isDiscoveryTimedOut stays false on this path, so a stop notification that reaches
            // networkDidStopDiscovering returns at once instead of leaving the screen.
            stopDiscovering();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.first_time_discover, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.manual_discovery_menu_item: {
                // As MultiSensorActivity does, discovery replaces this activity; it goes back
                // through MultiSensorActivity, which returns here while no sensor was added.
                Intent intent = new Intent(this, DiscoveryActivity.class);
                intent.putExtra(DiscoveryActivity.SHOW_MANUAL_DISCOVERY_EXTRA, true);
                startActivity(intent);
                overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
                finish();

                result = true;
            } break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private void startDiscovering() {
        // Without Wi-Fi nothing starts: isDiscovering stays false, so the button keeps its
        // Discover state and only the message changes.
        if (!isConnectedToWifi()) {
            messageTextView.setText(R.string.first_time_discover_message_no_wifi_text);
            return;
        }

        isDiscovering = true;
        // Both resets keep a previous timeout flag or a previous count from leaking into the new
        // discovery.
        isDiscoveryTimedOut = false;
        foundNexusSensorsInfo.clear();
        updateViews();

        // The delegate is registered before discovery starts, so sensors reported at once still
        // reach the counter.
        Network.getInstance().addNetworkDiscoveryDelegate(this);
        // Every complete sensor found is added to the saved sensors.
        Network.getInstance().startDiscoveringAndAddSensors();
        // The timeout is posted only after discovery has started. Example: DISCOVERY_DURATION
        // 10000 ends it about 10 s later unless stopDiscovering removes the task first.
        discoveryTimeoutHandler.postDelayed(discoveryTimeoutTask, DISCOVERY_DURATION);
    }

    private void stopDiscovering() {
        // Removing the pending task first keeps a cancelled discovery from later setting
        // isDiscoveryTimedOut and stopping the network again.
        discoveryTimeoutHandler.removeCallbacks(discoveryTimeoutTask);
        Network.getInstance().removeNetworkDiscoveryDelegate(this);
        Network.getInstance().stopDiscovering();

        isDiscovering = false;
        updateViews();
    }

    private boolean isConnectedToWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null when the device has no Wi-Fi network of that type, so
        // both null cases mean "not connected".
        NetworkInfo wifiNetworkInfo = (connectivityManager != null) ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }

    private void updateViews() {
        if (isDiscovering) {
            discoverButton.setText(R.string.first_time_discover_button_cancel_text);
            discoverButton.setBackgroundResource(R.drawable.first_time_discover_button_cancel_selector);
            discoveringProgressBar.setVisibility(View.VISIBLE);

            if (foundNexusSensorsInfo.size() == 0) {
                messageTextView.setText(R.string.first_time_discover_message_discovering_text);
            } else {
                // The count is concatenated directly before the string. Example: 1 found uses the
                // singular text, 3 found uses the plural text after "3".
                messageTextView.setText(foundNexusSensorsInfo.size() + getString(foundNexusSensorsInfo.size() == 1 ? R.string.first_time_discover_message_sensor_found_text : R.string.first_time_discover_message_sensors_found_text));
            }
        } else {
            discoverButton.setText(R.string.first_time_discover_button_discover_text);
            discoverButton.setBackgroundResource(R.drawable.first_time_discover_button_discover_selector);
            discoveringProgressBar.setVisibility(View.INVISIBLE);
            messageTextView.setText(R.string.empty_text);
        }
    }

    @Override
    public void nexusDiscovererDidDiscoverIncompleteNexusSensor(NexusSensorInfo nexusSensorInfo) {
    }

    @Override
    public void nexusDiscovererDidDiscoverCompleteNexusSensor(NexusSensorInfo nexusSensorInfo, boolean isAlreadyAdded) {
        // Sensors announce themselves again and again: each is counted once.
        if (isDiscovering && !foundNexusSensorsInfo.contains(nexusSensorInfo)) {
            foundNexusSensorsInfo.add(nexusSensorInfo);
            updateViews();
        }
    }

    @Override
    public void networkDidStartDiscovering() {
    }

    @Override
    public void networkDidStopDiscovering() {
        // Only the timeout path continues here. A cancel or a pause leaves the flag false.
        if (!isDiscoveryTimedOut) {
            return;
        }

        // This tears down the listener and resets the views. The timeout task has already run, so
        // removeCallbacks finds nothing to remove.
        stopDiscovering();

        // The list must be non-empty and an active index must be set; a saved list with no active
        // sensor shows the no-sensors message instead.
        if (Network.getInstance().getNexusSensorList().size() > 0 && Network.getInstance().getActiveNexusSensorIndex() != Network.NO_ACTIVE_NEXUS_SENSOR_INDEX) {
            // The first sensor added became the active one: show the sensors.
            Intent intent = new Intent(this, MultiSensorActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.splashscreen_fade_in, R.anim.splashscreen_fade_out);
            finish();
        } else {
            // Set after stopDiscovering, whose updateViews cleared the message, so this text stays
            // visible.
            messageTextView.setText(R.string.first_time_discover_message_no_sensors_text);
        }
    }
}
