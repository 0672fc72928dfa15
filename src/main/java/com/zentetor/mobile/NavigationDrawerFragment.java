package com.zentetor.mobile;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Drawer listing About and Licenses. The activity hosting it must implement
 * NavigationDrawerCallbacks; nothing is selected until the user taps a row, because the
 * callback opens a dialog.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; while null, a tap only closes the drawer.
     */
    private NavigationDrawerCallbacks navigationDrawerCallbacks = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private DrawerLayout drawerLayout = null;
    private ListView drawerListView = null;
    private View fragmentContainerView = null;

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected: 0 is About, 1 is Licenses.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer toggle is reached through the action bar's home button, which is
        // dispatched to fragments only when they take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is the ListView itself.
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Row order fixes the positions passed to the callback: 0 About, 1 Licenses. Reordering
        // the rows changes what each position means.
        drawerListView.setAdapter(new ArrayAdapter<String>(
                inflater.getContext(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                new String[]{
                        getString(R.string.navigation_drawer_item_about_text),
                        getString(R.string.navigation_drawer_item_licenses_text),
                }));
        return drawerListView;
    }

    public boolean isDrawerOpen() {
        // False until setUp has run.
        return drawerLayout != null && fragmentContainerView != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs an attached fragment and the activity's content view already set; otherwise
        // getActivity or findViewById gives null.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // R has no open/close descriptions of their own, so the app name describes both states.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.drawable.ic_navigation_drawer,
                R.string.app_name,
                R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after the fragment was detached, when getActivity
                // is null.
                if (!isAdded()) {
                    return;
                }
                // The activity hides its menu while the drawer is open (onCreateOptionsMenu).
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the drawer's restored open or closed state is applied,
                // and the indicator matches it.
                drawerToggle.syncState();
            }
        });

        // This replaces any earlier drawer listener; the toggle has to be the listener for its
        // indicator and for the menu refresh above.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectItem(int position) {
        if (drawerLayout != null) {
            // drawerLayout is null before setUp; the tap is still passed on to the callback.
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (navigationDrawerCallbacks != null) {
            navigationDrawerCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            navigationDrawerCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // The message replaces the original exception, which is not kept as the cause.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationDrawerCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer; MultiSensorActivity does not handle it.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
