/*
 * Shows a dropdown choice for an XML menu item inside a popup window that opens beside the cell's
 * button. prepare fills the Spinner with the default text of each "Items" conversion in order, so
 * spinner position i stands for conversion i. getProperty maps the selected position back to that
 * conversion's input, and setProperty maps an incoming value to a position. The Spinner's tag
 * holds the last position both sides already know, which lets the selection listener tell user
 * picks, reported to the delegate, from selections pushed in by setProperty. The popup is
 * dismissed on detach and when the device turns to landscape.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.parser.Conversion;
import com.zentetor.mobile.xmlmenu.parser.Item;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;
import com.zentetor.utils.Utils;

import java.util.LinkedList;
import java.util.List;

public class XmlPanelChoiceCellView extends XmlItemCell implements XmlItemCell.IXmlItemCellDelegate {
	//--------------------------------------
	// Constants
	//--------------------------------------
	private final static int DEFAULT_POSITION = 0;
	
	//--------------------------------------
	// Types
	//--------------------------------------
	// Declaration of the XmlPanelChoiceCellViewDelegate interface.
    public interface IXmlPanelChoiceCellViewDelegate extends IXmlItemCellDelegate {
        /**
         * Called only when the user picks a different entry, not when setProperty moves the
         * selection.
         */
        void choiceValueChanged(XmlPanelChoiceCellView xmlPanelChoiceCellView, Spinner choiceView);
    }
	
	//--------------------------------------
	// Members
	//--------------------------------------
	private IXmlPanelChoiceCellViewDelegate xmlPanelChoiceCellViewDelegate = null;
	/**
	 * Lives inside the popup layout built by init; it stays null if that layout fails to inflate.
	 */
	private Spinner choiceView = null;
    private PopupWindow choicePopUp = null;
	
	//--------------------------------------
	// Constructors
	//--------------------------------------
	public XmlPanelChoiceCellView(final Context context) {
		super(context);
		init(context);
	}
	
	public XmlPanelChoiceCellView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}
	
	public XmlPanelChoiceCellView(final Context context, final AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);
	}
    	
	@Override
	//--------------------------------------
	// Operations
	//--------------------------------------
    public void setEnabled(final boolean isEnabled) {
		super.setEnabled(isEnabled);
	}
	
	@Override
	public void setProperty(final String identifier,final String value){
		super.setProperty(identifier,value);
		// Only the "Value" property moves the selection; other identifiers just go to the
		// superclass.
		if (identifier.equals("Value")) {
			final Item item = itemControl.getItem();
			final List<Conversion> conversions = Item.getItemPropertyConversions(item, "Items");
			if (conversions != null) {   
				final int index = Conversion.getConversionIndex(conversions, value);
				// Skips indexes at or past the end of the conversion list, and values that are
				// already selected.
				if (index < conversions.size() && index != choiceView.getSelectedItemPosition()) {
					// Set the custom 'tag' to prevent the selection listener
					// from reporting a 'value changed' event for a value that
					// was set from outside (circular loop).
					choiceView.setTag(Integer.valueOf(index));
					// For example, with the tag at 0 and a value at index 2, the tag becomes 2,
					// setSelection(2) fires onItemSelected(2), and the listener sees tag equal to
					// position and stays silent.
					choiceView.setSelection(index,true);
				}
			}
		}
	}
	
	@Override
	public void prepare(final XmlItemProxy itemControl, final NexusSensorXmlLoader xmlLoader, 
			final IXmlItemCellDelegate xmlPanelChoiceCellViewDelegate) {
		super.prepare(itemControl, xmlLoader,xmlPanelChoiceCellViewDelegate);
		// The caller must pass an IXmlPanelChoiceCellViewDelegate or this cast throws
		// ClassCastException; a null delegate passes the cast and the listener checks for it.
		this.xmlPanelChoiceCellViewDelegate = (IXmlPanelChoiceCellViewDelegate) xmlPanelChoiceCellViewDelegate;
		final LinkedList<String> choiceItems = new LinkedList <String>();
		final Item item = this.itemControl.getItem();
		// Without "Items" conversions the list stays empty and the spinner shows no entries.
		final List<Conversion> conversions = Item.getItemPropertyConversions(item, "Items");
		if (conversions != null) {
			for(final Conversion conversion : conversions){
				choiceItems.add(conversion.getText().getDefaultText());
			}
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, choiceItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		choiceView.setAdapter(adapter);
	}
	
	@Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	// Only a change to landscape closes an open popup; other configuration changes leave
        	// it as it is.
        	choicePopUp.dismiss();
        }
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Closing here keeps the popup from staying on screen after the cell leaves its window.
		choicePopUp.dismiss();
	}
	
	private void init(final Context context) {
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the layout becomes the popup's content, not a child of
		// this cell.
		final View popUpView = inflater.inflate(R.layout.view_xml_choice_cell, null);
		if (popUpView != null) {
			// The last argument makes the popup focusable, so the spinner inside it can take
			// touches and keys.
			choicePopUp = new PopupWindow(popUpView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
	      	// A PopupWindow needs a background for touches outside it to dismiss it.
	      	choicePopUp.setBackgroundDrawable(new BitmapDrawable());
	    	choicePopUp.setAnimationStyle(android.R.style.Animation_Dialog);
			choiceView = (Spinner)popUpView.findViewById(R.id.xmlChoice);
			choiceView.setTag(Integer.valueOf(DEFAULT_POSITION));
			// Set a selection listener to detect 'changes' in the selected value.
			choiceView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, 
						final int position, final long id) {
					final Integer tag = (Integer) choiceView.getTag();
					// The Integer tag is unboxed, so positions compare by value. With the tag at
					// 2, a user pick of position 1 is reported and the tag becomes 1, so a
					// repeated event for position 1 is ignored.
					if (tag != position) {
						if (xmlPanelChoiceCellViewDelegate != null) xmlPanelChoiceCellViewDelegate.choiceValueChanged(XmlPanelChoiceCellView.this, choiceView);
		            	choiceView.setTag(Integer.valueOf(position));
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
				
			});
        }
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (popUpView != null) {
		            // The popup's top-left corner goes to the right edge and top of the rectangle
		            // Utils.locateView gives for the button.
		            final Rect buttonLocation = Utils.locateView(button);
		            choicePopUp.showAtLocation(button,Gravity.TOP|Gravity.LEFT,buttonLocation.right,buttonLocation.top);
				}
			}
		});
	}

	@Override
	public String getProperty(final String identifier, final String itemId) {
		// Other identifiers, or an item without "Items" conversions, give an empty string.
		String returnValue = "";
		if (identifier.equals("Value")) {
			final Item item = itemControl.getItem();
			final List<Conversion> conversions = Item.getItemPropertyConversions(item, "Items");
			if (conversions != null) {   
				// The spinner position indexes the conversions directly, since prepare added one
				// entry per conversion in the same order.
				final int position = choiceView.getSelectedItemPosition();
				returnValue = conversions.get(position).getInput();
			}
		}
		return returnValue;
	}
}
