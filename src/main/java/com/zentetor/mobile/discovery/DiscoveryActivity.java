/*
 * Edits the saved sensors through a stack of fragments. It keeps one reference per fragment kind
 * and installs itself as their delegate or data source, either when creating a fragment or, after
 * recreation, in onAttachFragment. Every fragment except the list is shown by showFragment, which
 * replaces the container and pushes a back stack entry. Each back stack change recomputes the
 * title and menu from getShownFragment. Choices reach the Network singleton: selecting a sensor
 * sets the active index, manual discovery adds a sensor, editing marks a sensor for refresh.
 * Leaving from the bare list reopens MultiSensorActivity and finishes this activity.
 */
package com.zentetor.mobile.discovery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensorInfo;

/**
 * Manages the saved sensors: their list, auto discovery, manual discovery and the editing of a
 * sensor, each one a fragment shown in turn in the container. The list is the first one; the
 * others are stacked on it, so back returns through them to the list, and from the list to the
 * sensors screen.
 */
public class DiscoveryActivity extends Activity implements
        NexusSensorsListFragment.INexusSensorListFragmentSensorDelegate,
        NexusSensorsListFragment.INexusSensorListFragmentInformationSensorDelegate,
        AutoDiscoveryFragment.IAutoDiscoveryFragmentDelegate,
        ManualDiscoveryFragment.IManualDiscoveryFragmentDelegate,
        ManualDiscoveryFragment.IManualDiscoveryFragmentDataSource,
        EditSensorFragment.IEditSensorDelegate {

    /**
     * Intent extra (boolean): open manual discovery on top of the list at once.
     */
    public static final String SHOW_MANUAL_DISCOVERY_EXTRA = "ShowManualDiscovery";

    /**
     * These references are compared by identity with the shown fragment to choose the title and
     * menu. Each time a new fragment of a kind is created, its field points to the newest one.
     */
    private NexusSensorsListFragment nexusSensorsListFragment = null;
    private AutoDiscoveryFragment autoDiscoveryFragment = null;
    private ManualDiscoveryFragment manualDiscoveryFragment = null;
    private EditSensorFragment editSensorFragment = null;

    /**
     * Set only when there is an action bar, which is why updateTitleAndMenu null-checks it.
     */
    private TextView titleText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.flir_logo_white);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarBackgroundColor));

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar_custom_discovery_view);
            titleText = (TextView) findViewById(R.id.titleText);
        }

        // On recreation the fragment manager restores the fragments itself, and onAttachFragment
        // fills these fields instead.
        if (savedInstanceState == null) {
            nexusSensorsListFragment = new NexusSensorsListFragment();
            nexusSensorsListFragment.setSensorListFragmentSensorDelegate(this);
            nexusSensorsListFragment.setSensorListFragmentInformationSensorDelegate(this);
        }

        // Title and menu follow every push and pop, including pops started by the fragments
        // through popBackStack.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitleAndMenu();
            }
        });

        if (savedInstanceState == null) {
            // Added without addToBackStack, so the list stays as the base and the back stack count
            // is 0 while it shows.
            getFragmentManager().beginTransaction().add(R.id.container, nexusSensorsListFragment).commit();

            if (getIntent().getBooleanExtra(SHOW_MANUAL_DISCOVERY_EXTRA, false)) {
                // The push onto the back stack triggers the listener, which sets the title and
                // menu once the transaction runs. The list's commit is queued first, so manual
                // discovery replaces it.
                showManualDiscovery(null, -1);
            } else {
                updateTitleAndMenu();
            }
        } else {
            // After recreation, onAttachFragment has already refilled the fields that
            // getShownFragment is compared with.
            updateTitleAndMenu();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Restored fragments arrive here without their delegates. Re-linking them lets their
        // callbacks reach the recreated activity.
        if (fragment instanceof NexusSensorsListFragment) {
            nexusSensorsListFragment = (NexusSensorsListFragment) fragment;
            nexusSensorsListFragment.setSensorListFragmentSensorDelegate(this);
            nexusSensorsListFragment.setSensorListFragmentInformationSensorDelegate(this);
        } else if (fragment instanceof AutoDiscoveryFragment) {
            autoDiscoveryFragment = (AutoDiscoveryFragment) fragment;
            autoDiscoveryFragment.setAutoDiscoveryFragmentDelegate(this);
        } else if (fragment instanceof ManualDiscoveryFragment) {
            manualDiscoveryFragment = (ManualDiscoveryFragment) fragment;
            manualDiscoveryFragment.setManualDiscoveryFragmentDelegate(this);
            manualDiscoveryFragment.setManualDiscoveryFragmentDataSource(this);
        } else if (fragment instanceof EditSensorFragment) {
            editSensorFragment = (EditSensorFragment) fragment;
            editSensorFragment.setEditSensorDelegate(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment shownFragment = getShownFragment();
        // Manual discovery and sensor editing inflate no menu items. Returning true still lets the
        // menu be shown.
        if (shownFragment == nexusSensorsListFragment) {
            getMenuInflater().inflate(R.menu.sensors_list, menu);
        } else if (shownFragment == autoDiscoveryFragment) {
            getMenuInflater().inflate(R.menu.auto_discovery, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.auto_discovery_menu_item: {
                // A fresh fragment each time, so a new auto discovery starts with an empty result
                // list.
                autoDiscoveryFragment = new AutoDiscoveryFragment();
                autoDiscoveryFragment.setAutoDiscoveryFragmentDelegate(this);
                showFragment(autoDiscoveryFragment);
                result = true;
            } break;
            case R.id.action_manual_discovery: {
                showManualDiscovery(null, -1);
                result = true;
            } break;
            // The up arrow follows the same path as the back key, including the update of the auto
            // discovery row.
            case android.R.id.home: {
                onBackPressed();
                result = true;
            } break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // There is one entry per fragment shown over the list, so a count of 0 means the list is
        // showing.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Leaving the completion of an auto discovered sensor: the auto discovery list shows
            // what was typed (e.g. the port that makes the sensor complete).
            if (getShownFragment() == manualDiscoveryFragment) {
                // Called before popping, while the manual discovery fragment still holds what was
                // typed.
                updateAutoDiscoveredSensor();
            }
            getFragmentManager().popBackStack();
        } else {
            // MultiSensorActivity was closed to open this one: it is opened again, on the active
            // sensor (or it returns to the first time discovery if no sensor is left).
            showSensors();
        }
    }

    private Fragment getShownFragment() {
        // The list is the fragment at the bottom of the stack (also before its transaction ran).
        return getFragmentManager().getBackStackEntryCount() == 0 ? nexusSensorsListFragment : getFragmentManager().findFragmentById(R.id.container);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The first pair animates a push (slide left) and the second pair animates a pop (slide
        // right).
        fragmentTransaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        fragmentTransaction.replace(R.id.container, fragment);
        // popBackStack undoes exactly this replace and restores the fragment that was shown
        // before.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * With null it opens an empty manual discovery. With an incomplete auto-discovered sensor it
     * prefills the form and keeps the sensor's row position, so the auto list can be updated at
     * that row. The position is -1 when there is no row.
     */
    private void showManualDiscovery(NexusSensorInfo incompleteNexusSensorInfo, int position) {
        manualDiscoveryFragment = new ManualDiscoveryFragment();
        manualDiscoveryFragment.setManualDiscoveryFragmentDelegate(this);
        manualDiscoveryFragment.setManualDiscoveryFragmentDataSource(this);
        if (incompleteNexusSensorInfo != null) {
            manualDiscoveryFragment.setEditingIncompletelyDiscoveredSensor(true);
            manualDiscoveryFragment.initializeData(incompleteNexusSensorInfo, position);
        }
        showFragment(manualDiscoveryFragment);
    }

    private void showSensors() {
        Intent intent = new Intent(this, MultiSensorActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
        // Finishing after starting keeps this activity off the task, so back from
        // MultiSensorActivity does not return here.
        finish();
    }

    private void updateAutoDiscoveredSensor() {
        // Only an edit started from an auto-discovered row, with the auto fragment still existing
        // and edited data present, writes back into the auto list.
        if (manualDiscoveryFragment.isEditingIncompletelyDiscoveredSensor() && autoDiscoveryFragment != null
                && manualDiscoveryFragment.getEditedNexusSensorInfo() != null) {
            autoDiscoveryFragment.updateNexusSensorInfo(manualDiscoveryFragment.getEditedNexusSensorInfo(), manualDiscoveryFragment.getEditedSensorPosition());
        }
    }

    private void updateTitleAndMenu() {
        Fragment shownFragment = getShownFragment();
        // The list title is the default for the base list and for any fragment that matches no
        // field.
        int title = R.string.discovery_sensors_list_title_text;
        if (shownFragment == autoDiscoveryFragment) {
            title = R.string.discovery_auto_title_text;
        } else if (shownFragment == manualDiscoveryFragment) {
            title = R.string.discovery_manual_title_text;
        } else if (shownFragment == editSensorFragment) {
            title = R.string.discovery_edit_sensor_title_text;
        }

        if (titleText != null) {
            titleText.setText(title);
        }
        // This makes onCreateOptionsMenu run again for the fragment now shown.
        invalidateOptionsMenu();
    }

    // NexusSensorsListFragment

    @Override
    public void sensorWasSelected(int sensorIndex) {
        // The active index is set before MultiSensorActivity starts, so it opens on the chosen
        // sensor.
        Network.getInstance().setActiveNexusSensorIndex(sensorIndex);
        showSensors();
    }

    @Override
    public void informationSensorWasSelected(int sensorIndex) {
        // A new edit fragment per tap, given the list row index as the sensor's position in the
        // Network list.
        editSensorFragment = new EditSensorFragment();
        editSensorFragment.setEditedSensorPosition(sensorIndex);
        editSensorFragment.setEditSensorDelegate(this);
        showFragment(editSensorFragment);
    }

    // AutoDiscoveryFragment

    @Override
    public void incompleteDiscoveredSensorSelected(NexusSensorInfo nexusSensorInfo, int position) {
        showManualDiscovery(nexusSensorInfo, position);
    }

    // ManualDiscoveryFragment

    @Override
    public void addManualDiscoveredSensor(NexusSensorInfo nexusSensorInfo) {
        // The order is: add to the Network, reflect the change in the auto discovery row, then pop
        // back to the screen that opened manual discovery.
        Network.getInstance().addNexusSensor(nexusSensorInfo);
        updateAutoDiscoveredSensor();
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean isSpecifiedSensorAdded(NexusSensorInfo nexusSensorInfo) {
        // Lets the manual discovery fragment check whether a sensor is already saved.
        return Network.getInstance().isNexusSensorAdded(nexusSensorInfo);
    }

    // EditSensorFragment

    @Override
    public void refreshSensor() {
        // The saved position may be out of date if the list changed meanwhile, so it is
        // range-checked before indexing.
        int editedSensorPosition = editSensorFragment.getEditedSensorPosition();
        if (editedSensorPosition >= 0 && editedSensorPosition < Network.getInstance().getNexusSensorList().size()) {
            // The sensor reads its device configuration again on its next connection.
            Network.getInstance().getNexusSensorList().get(editedSensorPosition).setNeedsRefreshDeviceConfig();
        }
    }
}
