/*
 * Abstract controller that pairs one sample view with its item and sensor. Subclasses implement
 * removal, placement, long press and receiver cleanup. The editing flag is held here, and turning
 * it on raises the view above its siblings.
 */
package com.zentetor.mobile.radiometry.samples;

import android.os.Handler;
import android.view.ViewGroup;

import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;

public abstract class SampleViewController {

    private boolean editing = false;
    /**
     * Supplies the group view that subclasses measure when placing the sample.
     */
    protected ISampleViewControllerDelegate sampleViewControllerDelegate = null;
    protected NexusSensor nexusSensor = null;

    public SampleViewController(NexusSensor nexusSensor,ISampleViewControllerDelegate sampleViewControllerDelegate) {
        this.nexusSensor = nexusSensor;
        this.sampleViewControllerDelegate = sampleViewControllerDelegate;
    }

    public abstract void removeSample(Handler.Callback callback);

    public abstract SampleView getView();

    public abstract THGItem getItem();

    public abstract void updateViewSizeAndPosition();

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        // Calls getView, so a subclass must have its view ready before editing is set.
        if (editing) {
            getView().bringToFront();
        }
    }

    public abstract void processLongPressEvent();

    /**
     * Unregisters the receivers that the constructor registered, once this controller is discarded.
     */
    public abstract void unregisterLocalBroadcastNotifications();

    public interface ISampleViewControllerDelegate {

        public ViewGroup getSampleGroupView();
    }

}
