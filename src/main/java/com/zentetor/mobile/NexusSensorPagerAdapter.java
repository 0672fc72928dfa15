/*
 * A view pager adapter that shows one NexusSensorFragment per sensor. The page count comes from an
 * optional data source, and it defaults to a single page until one is set.
 */
package com.zentetor.mobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class NexusSensorPagerAdapter extends FragmentStatePagerAdapter {
    private INexusSensorPagerAdapterDataSource nexusSensorPagerAdapterDataSource = null;
    /**
     * Used by getCount when no data source has been set, so the pager still shows one page.
     */
    private static final int DEFAULT_NUMBER_OF_NEXUS_SENSORS = 1;

    public interface INexusSensorPagerAdapterDataSource {
        public int getNumberOfNexusSensors();
    }

    public NexusSensorPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setNexusSensorPagerAdapterDataSource(INexusSensorPagerAdapterDataSource nexusSensorPagerAdapterDataSource) {
        this.nexusSensorPagerAdapterDataSource = nexusSensorPagerAdapterDataSource;
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment is built from its page index alone, so each page must be able to rebuild
        // itself from that position.
        return NexusSensorFragment.create(position);
    }

    @Override
    public int getCount() {
        int numberOfNexusSensors = DEFAULT_NUMBER_OF_NEXUS_SENSORS;
        if (this.nexusSensorPagerAdapterDataSource != null) {
            numberOfNexusSensors = this.nexusSensorPagerAdapterDataSource.getNumberOfNexusSensors();
        }
        return numberOfNexusSensors;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager treat every existing page as gone on notifyDataSetChanged,
        // so all pages are rebuilt through getItem and pick up a changed sensor count.
        return POSITION_NONE;
    }
}
