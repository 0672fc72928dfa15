/*
 * Spot marker built from a cross and an ellipse, both added as wrap-content children of this
 * layout. The ellipse shows only while editing, and the cross is drawn dashed when disabled. The
 * alarm state picks the cross line colour and the ellipse fill. The view itself serves as
 * shapeView, so entering or leaving edit mode re-lays out the whole marker.
 */
package com.zentetor.mobile.radiometry.samples;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.utils.uicontrols.shapes.Cross;
import com.zentetor.utils.uicontrols.shapes.Ellipse;

public class SpotSampleView extends SampleView {

	private Cross crossView = null;
	private Ellipse ellipseView = null;

	public SpotSampleView(Context context) {
		super(context);
		init(context);
	}

	public SpotSampleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SpotSampleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void setEditingSample(boolean editing) {
		super.setEditingSample(editing);
		// GONE rather than INVISIBLE takes the ellipse out of layout when not editing.
		ellipseView.setVisibility(editing ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setEnabledView(boolean enabled) {
		this.enabled = enabled;
		// A disabled spot draws a dashed cross; invalidate is needed so the change is redrawn.
		crossView.setDashed(!enabled);
        crossView.invalidate();
	}

	@Override
	public void setAlarmState(int alarmState) {
        // States 0 and 2 share the same ellipse fill and differ only in cross colour; any other
        // value keeps the current colours, though both views are still invalidated.
        switch(alarmState) {
            case 0:
                crossView.setInnerLineColor(Color.WHITE);
                ellipseView.setFillColor(Color.argb(0x3f,0x4d,0x4d, 0xff));
                break;
            case 1:
                crossView.setInnerLineColor(Color.RED);
                ellipseView.setFillColor(Color.argb(0x3f,0xff,0x4d, 0x4d));
                break;
            case 2:
                crossView.setInnerLineColor(Color.GREEN);
                ellipseView.setFillColor(Color.argb(0x3f,0x4d,0x4d, 0xff));
                break;
        }
        crossView.invalidate();
        ellipseView.invalidate();
	}

	private void init(Context context) {
		this.crossView = new Cross(context);
		this.crossView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(this.crossView);

		this.ellipseView = new Ellipse(context);
		this.ellipseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(this.ellipseView);
		// editing is still false here, so a new spot starts with the ellipse hidden.
		this.ellipseView.setVisibility(editing ? View.VISIBLE : View.GONE);

		// Pointing shapeView at this layout makes setEditingSample re-lay out the cross and
		// ellipse together.
		this.shapeView = this;
		// Lets the cross and ellipse draw past this layout's bounds instead of being clipped.
		setClipChildren(false);
		setClipToPadding(false);

	}
}
