/*
 * Shows a two-state item property as a Switch in a popup that the cell's button opens. setProperty
 * sets the checked state from either the item's Items conversion list or an integer, and
 * getProperty turns the state back into the matching conversion input or a number. The updating
 * flag, held during setProperty, stops the change listener from reporting states set from outside
 * to the delegate that prepare stores.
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
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.parser.Conversion;
import com.zentetor.mobile.xmlmenu.parser.Item;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;
import com.zentetor.utils.Utils;

import java.util.List;

public class XmlPanelSwitchCellView extends XmlItemCell implements XmlItemCell.IXmlItemCellDelegate {

	private IXmlPanelSwitchCellViewDelegate xmlPanelSwitchCellViewDelegate = null;

	private Switch switchView = null;
	private PopupWindow switchPopUp = null;
	/**
	 * True only while setProperty runs; setChecked fires the change listener even for programmatic
	 * changes, so this flag tells those apart from user taps.
	 */
	private boolean updating = false;

	public XmlPanelSwitchCellView(Context context) {
		super(context);
		init(context);
	}

	public XmlPanelSwitchCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XmlPanelSwitchCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		switchView.setEnabled(enable);
	}

	public interface IXmlPanelSwitchCellViewDelegate extends IXmlItemCellDelegate {
		void switchValueChanged(XmlPanelSwitchCellView xmlPanelSwitchCellViewer, Switch switchControl);
	}

	public void setProperty(String propertyName, String value) {
		updating = true;
		super.setProperty(propertyName, value);
		if(propertyName.equals("Value")) {
			// Switch always have only two items.
			List<Conversion> propertyConversions = Item.getItemPropertyConversions(itemControl.getItem(), "Items");
			// When the item lists conversions, the checked state follows the index of the value in
			// that list: index 1 means checked, index 0 unchecked. Without them the value is an
			// integer, and any value but 0 means checked.
			if(propertyConversions != null) {
				int index = Conversion.getConversionIndex(propertyConversions, value);
				// An index of 2 or more leaves the state unchanged.
				if(index < 2) {
					switchView.setChecked(index == 1);
				}
			} else {
				// E.g. "0" unchecks and "5" checks; non-integer text throws NumberFormatException.
				switchView.setChecked(Integer.valueOf(value) != 0);
			}
		}
		updating = false;
	}

	public void prepare(XmlItemProxy itemControl, NexusSensorXmlLoader xmlLoader, IXmlItemCellDelegate xmlPanelSwitchCellViewDelegate) {
		super.prepare(itemControl, xmlLoader, xmlPanelSwitchCellViewDelegate);
		// The cast fails with ClassCastException if a non-null delegate does not implement the
		// switch delegate interface.
		this.xmlPanelSwitchCellViewDelegate = (IXmlPanelSwitchCellViewDelegate)xmlPanelSwitchCellViewDelegate;

		// switchView stays null if the popup layout did not inflate, hence the check.
		if(switchView != null) {
			switchView.setEnabled(itemControl.isEnabled());
		}
	}

	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The popup is closed when the device turns to landscape; another tap on the button
			// reopens it.
			switchPopUp.dismiss();
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismissing here keeps the popup from outliving the cell's attachment to a window.
		switchPopUp.dismiss();
	}

	private void init(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popUpView = inflater.inflate(R.layout.view_xml_switch_cell, null);
		if(popUpView != null) {
			// The popup is focusable and has a background drawable, so it takes input and touches
			// outside it dismiss it.
			switchPopUp = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			switchPopUp.setBackgroundDrawable(new BitmapDrawable());
			switchPopUp.setAnimationStyle(android.R.style.Animation_Dialog);
			switchView = (Switch)popUpView.findViewById(R.id.xmlSwitch);
			switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!updating) {
						if(xmlPanelSwitchCellViewDelegate != null) {
							// Each user toggle is reported immediately with the Switch itself,
							// from which the delegate reads the new state.
							xmlPanelSwitchCellViewDelegate.switchValueChanged(XmlPanelSwitchCellView.this, switchView);
						}
					}
				}
			});
		}

		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(popUpView != null) {
					Rect rect = Utils.locateView(button);
					// Places the popup at the right and top edges of the rectangle that
					// Utils.locateView gives for the button.
					switchPopUp.showAtLocation(button, Gravity.TOP | Gravity.LEFT, rect.right, rect.top);
				}
			}
		});
	}

	public String getProperty(String propertyName, String itemId) {
		// This checked-state number is returned for every property name, not only Value, and for
		// Value when the item has no Items conversions.
		String returnValue = String.valueOf(Utils.booleanToInt(switchView.isChecked()));
		if(propertyName.equals("Value")) {
			List<Conversion> propertyConversions = Item.getItemPropertyConversions(itemControl.getItem(), "Items");
			if(propertyConversions != null) {
				// The checked state, as a number, indexes the Items list, and that entry's input
				// text is returned in place of the number.
				int index = Utils.booleanToInt(switchView.isChecked());
				returnValue = propertyConversions.get(index).getInput();
			}			
		}
		return returnValue;
	}
}
