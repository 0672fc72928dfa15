/*
 * Places one spot and one box on a bare activity, in a 400 x 300 overlay offset 40 pixels inside a
 * 480 x 300 container, using a SampleGroupViewController fed by an inline data source. answer()
 * replies synchronously, so reloadData already has its items when the second layout runs. The
 * expected positions are the percentages times the overlay's size, so they are measured from the
 * overlay's origin and not the container's.
 */
package com.zentetor.mobile.radiometry;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.IThermographyItemsDataSource;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGBoxItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGSpotItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The samples are placed on the video from their percentage positions, in the overlay that covers
 * the video wherever the video lies: a spot centred on its point, a box over its frame with its
 * corner handles centred on the corners.
 */
@RunWith(RobolectricTestRunner.class)
public class SamplePositionTest {

    @Test
    public void spotsAndBoxesArePlacedAtTheirPercentages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IRDevice irDevice = new IRDevice(3, 5, null);
        // 25% across and 50% down in a 400 x 300 overlay is (100, 150), the centre asserted below.
        final THGSpotItem spot = new THGSpotItem(irDevice, new PointF(25, 50), 1, 7, 1, "Spot1");
        // As percentages of 400 x 300, RectF(40, 35, 60, 45) gives left 160, top 105, right 240
        // and bottom 135.
        final THGBoxItem box = new THGBoxItem(irDevice, new RectF(40, 35, 60, 45), 1, 9, 1, "Box1");

        // The video 400 x 300, 40 pixels from the left of its container, the overlay over it
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(480, 300));
        RelativeLayout overlay = new RelativeLayout(activity);
        RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(400, 300);
        // The 40-pixel margin shows that positions are taken from the overlay: 25% lands at 100,
        // not at 120 (25% of the container's 480).
        overlayLayoutParams.leftMargin = 40;
        container.addView(overlay, overlayLayoutParams);
        final SampleGroupViewController sampleGroup = new SampleGroupViewController(activity, null);
        overlay.addView(sampleGroup.getViewGroup(), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This first layout sizes the sample group before any data arrives.
        layout(container);

        sampleGroup.setSampleGroupViewControllerDataSource(new IThermographyItemsDataSource() {
            @Override
            public THGItem getSelectedThermographyItem() {
                return null;
            }

            @Override
            public void getThermographySpotItemList(int referenceMode, Handler.Callback callback) {
                // Only reference mode 1 gets the item; any other mode gets an empty list from
                // answer.
                answer(callback, referenceMode == 1 ? spot : null);
            }

            @Override
            public void getThermographyBoxItemList(int referenceMode, Handler.Callback callback) {
                answer(callback, referenceMode == 1 ? box : null);
            }
        });
        sampleGroup.reloadData();
        // A second layout places the sample views that reloadData has just created.
        layout(container);

        // The spot's view is a square handle 0.8 times the default icon width, centred on its
        // point.
        float handle = FLIRMobileApplication.getDefaultIconWidth() * 0.8f;
        View spotView = sampleGroup.getSample(spot).getView();
        assertEquals(100, (spotView.getLeft() + spotView.getRight()) / 2f, 1);
        assertEquals(150, (spotView.getTop() + spotView.getBottom()) / 2f, 1);
        assertEquals(handle, spotView.getWidth(), 1);

        View boxView = sampleGroup.getSample(box).getView();
        // The box's view reaches half a handle beyond each edge of its frame, so the handle
        // centres fall on the frame's corners.
        assertEquals(160, boxView.getLeft() + handle / 2, 1);
        assertEquals(105, boxView.getTop() + handle / 2, 1);
        assertEquals(240, boxView.getRight() - handle / 2, 1);
        assertEquals(135, boxView.getBottom() - handle / 2, 1);
    }

    /**
     * Wraps the item, or nothing, in a list set as message.obj, and calls the callback directly on
     * the calling thread.
     */
    private static void answer(Handler.Callback callback, THGItem item) {
        List<THGItem> items = new ArrayList<THGItem>();
        if (item != null) items.add(item);
        Message message = new Message();
        message.obj = items;
        callback.handleMessage(message);
    }

    /**
     * Measures and lays out with exact 480 x 300 specs directly, instead of waiting for a layout
     * pass.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 300);
    }
}
