/*
 * Shows a numeric item property as a slider in a popup that the cell's button opens. setProperty
 * stores values from the item's Min..Max range on the SeekBar as a 0–100 percentage, and
 * getProperty maps the progress back, so both conversions must see the same bounds. prepare reads
 * the default Min and Max and keeps the delegate, which the SeekBar listener notifies during a
 * drag and at its start and end.
 */
package com.zentetor.mobile.xmlmenu.viewcells;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.parser.Property;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;
import com.zentetor.utils.Utils;

public class XmlPanelRangeCellView extends XmlItemCell implements XmlItemCell.IXmlItemCellDelegate {
	private IXmlPanelRangeCellViewDelegate xmlPanelRangeCellViewDelegate = null;

	private static final float DEFAULT_MAX_RANGE = 100.0f;
	private static final float DEFAULT_MIN_RANGE = 0.0f;

	private float maxValue = DEFAULT_MAX_RANGE;
	private float minValue = DEFAULT_MIN_RANGE;
	private SeekBar rangeView = null;
	private PopupWindow rangePopUp = null;
	private boolean updating = false;

	public XmlPanelRangeCellView(Context context) {
		super(context);
		init(context);
	}

	public XmlPanelRangeCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XmlPanelRangeCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		rangeView.setEnabled(enable);
	}

	public interface IXmlPanelRangeCellViewDelegate extends IXmlItemCellDelegate {
		/**
		 * isFinal is true at touch start and end, and false for each step of a drag.
		 */
		void sliderValueChanged(XmlPanelRangeCellView xmlPanelRangeCellViewer, SeekBar seekBar, boolean isFinal);
	}

	public void setProperty(String propertyName, String value) {
		updating = true;
		super.setProperty(propertyName, value);
		if(propertyName.equals("Value")) {
			// Maps the value into 0..100 with the current bounds, e.g. Min 0, Max 50, Value "25"
			// gives 50; the cast truncates toward zero, and non-numeric text throws
			// NumberFormatException.
			float rangeValue = (Float.valueOf(value) - minValue) / (maxValue - minValue) * 100;
			rangeView.setProgress(Float.valueOf(rangeValue).intValue());
			rangeView.setSecondaryProgress(Float.valueOf(rangeValue).intValue());
		}
		updating = false;

		// Min and Max are stored after the Value branch, so they only affect later conversions; a
		// progress already set is not rescaled.
		if(propertyName.equals("Max")) {
			maxValue = Float.valueOf(value);
		} else if(propertyName.equals("Min")) {
			minValue = Float.valueOf(value);
		}
	}

	public void prepare(XmlItemProxy itemControl, NexusSensorXmlLoader xmlLoader, IXmlItemCellDelegate xmlPanelRangeCellViewDelegate) {
		super.prepare(itemControl, xmlLoader, xmlPanelRangeCellViewDelegate);

		// The cast fails with ClassCastException if a non-null delegate does not implement the
		// range delegate interface.
		this.xmlPanelRangeCellViewDelegate = (IXmlPanelRangeCellViewDelegate)xmlPanelRangeCellViewDelegate;
		Property property = itemControl.getItem().getProperty("Max");
		if(property != null) {
			maxValue = Float.valueOf(property.getDefaultValue());
		}

		property = itemControl.getItem().getProperty("Min");
		if(property != null) {
			minValue = Float.valueOf(property.getDefaultValue());
		}
		rangeView.setEnabled(itemControl.isEnabled());
	}

	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup is closed when the device turns to landscape; another tap on the button
		// reopens it.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rangePopUp.dismiss();
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismissing here keeps the popup window from staying on screen after its cell leaves the
		// window.
		rangePopUp.dismiss();
	}

	private void init(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popUpView = inflater.inflate(R.layout.view_xml_range_cell, null);
		if(popUpView != null) {
			rangePopUp = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
			rangePopUp.setBackgroundDrawable(new BitmapDrawable());
			rangePopUp.setAnimationStyle(android.R.style.Animation_Dialog);
			rangeView = (SeekBar)popUpView.findViewById(R.id.xmlRange);
			rangeView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(xmlPanelRangeCellViewDelegate != null) {
						xmlPanelRangeCellViewDelegate.sliderValueChanged(XmlPanelRangeCellView.this, rangeView, true);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if(xmlPanelRangeCellViewDelegate != null) {
						xmlPanelRangeCellViewDelegate.sliderValueChanged(XmlPanelRangeCellView.this, rangeView, true);
					}
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags made outside setProperty are reported; the secondary
					// progress follows the thumb.
					if(fromUser && !updating) {
						seekBar.setSecondaryProgress(progress);
						if(xmlPanelRangeCellViewDelegate != null) {
							xmlPanelRangeCellViewDelegate.sliderValueChanged(XmlPanelRangeCellView.this, rangeView, false);
						}
					}
				}
			});
		}

		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(popUpView != null) {
					LinearLayout.LayoutParams rangeViewParams = (LinearLayout.LayoutParams) rangeView.getLayoutParams();
					// The slider is resized to twice the cell's width before each showing, so it
					// follows the cell's current size.
					rangeViewParams.width = getWidth() * 2;
					rangeView.setLayoutParams(rangeViewParams);
					Rect rect = Utils.locateView(button);
					// Places the popup at the right and top edges of the rectangle that
					// Utils.locateView gives for the button.
					rangePopUp.showAtLocation(button, Gravity.TOP | Gravity.LEFT, rect.right, rect.top);
				}
			}
		});
	}

	public String getProperty(String propertyName, String itemId) {
		String stringValue = "";
		if(propertyName.equals("Value")) {

			// Inverse of setProperty: e.g. Min 0, Max 50, progress 50 gives 25; intValue
			// truncates, so Min 0, Max 10, progress 33 gives 3.3 and returns "3".
			Float value = minValue + (maxValue - minValue) * rangeView.getProgress() / 100f;
			stringValue = String.valueOf(value.intValue());
		}
		// itemId is ignored, and any name other than Value returns an empty string.
		return stringValue;
	}
}
