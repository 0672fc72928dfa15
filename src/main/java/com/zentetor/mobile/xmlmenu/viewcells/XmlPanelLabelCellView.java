/*
 * Shows two single-line, end-ellipsized text rows for an XML menu item: labelView with the item's
 * default text and resultLabelView with the text of its current value. prepare fills both rows,
 * and setProperty refreshes only the result row when "Value" changes. setViewSize sizes the cell
 * and its rows from the launcher icon's dimensions for the "Toolbar" ui type, or from a share of
 * the available width and height otherwise; init, prepare and resizeCell all call it. getProperty
 * returns an empty string for every identifier.
 */
package com.zentetor.mobile.xmlmenu.viewcells;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.parser.Property;
import com.zentetor.mobile.xmlmenu.parser.Text;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;

public class XmlPanelLabelCellView extends XmlItemCell implements XmlItemCell.IXmlItemCellDelegate {
	//--------------------------------------
	// Types
	//--------------------------------------
	// Declaration of the XmlPanelLabelCellViewDelegate interface.
    public interface IXmlPanelLabelCellViewDelegate extends IXmlItemCellDelegate {
    }
    
	//--------------------------------------
	// Members
	//--------------------------------------
	private TextView labelView = null;
	/**
	 * Holds the text of the item's current value, while labelView holds the item's fixed default
	 * text.
	 */
	private TextView resultLabelView = null;
	
	//--------------------------------------
	// Constructors
	//--------------------------------------	
	public XmlPanelLabelCellView(final Context context) {
		super(context);
		init(context);
	}
	
	public XmlPanelLabelCellView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}
	
	public XmlPanelLabelCellView(final Context context, final AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);
	}
	
	//--------------------------------------
	// Operations
	//--------------------------------------
	@Override
	public void setProperty(final String identifier,final String value){
		// The passed value itself is not displayed: the text comes from the "Value" property's
		// current conversion, and a null text leaves the row unchanged.
		if (identifier.equals("Value")) {
			final Property property = itemControl.getItem().getProperty("Value");
    		final Text currentText = property.getCurrentConversionText();
    		if (currentText != null) {
    			resultLabelView.setText(currentText.getDefaultText());
    		}
		}
	}
	
	@Override
	public void prepare(final XmlItemProxy itemControl, final NexusSensorXmlLoader xmlLoader, 
			final IXmlItemCellDelegate xmlPanelLabelCellViewDelegate) {
		super.prepare(itemControl, xmlLoader,xmlPanelLabelCellViewDelegate);
    	// labelView is null only when init's inflate returned nothing, in which case the cell
    	// stays blank.
    	if (labelView != null) {
    		labelView.setText(itemControl.getItem().getDefaultText().getDefaultText());
    		resultLabelView.setText(itemControl.getItem().getCurrentText().getDefaultText());
    		// Toolbar cells get a distinct background color behind the result row.
    		if (uiType.equals("Toolbar")) {
    			resultLabelView.setBackgroundResource(R.color.xmlLabelCellViewResultBackgroundColor);
    		}
    		// Sizing runs again now that super.prepare has run, since setViewSize reads uiType and
    		// the available dimensions.
    		setViewSize();
    	}
	}
	
	@Override
	public void resizeCell() {
		setViewSize();
	}
	
	private void init(final Context context) {
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clears existing children so the inflated layout, attached with this cell as root, is the
		// only content.
		removeAllViews();
		final View view = inflater.inflate(R.layout.view_xml_label_cell, this);
		if (view != null) {
			final LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Both rows share one params object: full width, wrapped height, 10-pixel margins
			// left, top and right. setViewSize replaces it for the result row, and for both rows
			// on the toolbar.
			textViewLayoutParams.setMargins(10, 10, 10, 0);
			resultLabelView = (TextView) view.findViewById(R.id.xmlResultLabel);
			resultLabelView.setSingleLine();
			resultLabelView.setEllipsize(TextUtils.TruncateAt.END);
			resultLabelView.setLayoutParams(textViewLayoutParams);
			labelView = (TextView) view.findViewById(R.id.xmlLabel);
			labelView.setSingleLine();
			labelView.setEllipsize(TextUtils.TruncateAt.END);
			labelView.setLayoutParams(textViewLayoutParams);
			setViewSize();
		}
	}
	
	private void setViewSize() {
		if (uiType.equals("Toolbar")) {
			// View cells used on the 'application' tool bar have a fixed
			// size defined by the dimensions of the application 'icon'.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Set the option that will allow to bypass the 'bitmap' decoding
			// and read only its dimensions.
			options.inJustDecodeBounds = true;
			final Resources resources = FLIRMobileApplication.getInstance().getResources();
			BitmapFactory.decodeResource(resources, R.drawable.ic_launcher, options);
			// The cell is twice the icon in each direction. For a 96 by 96 icon it is 192 by 192,
			// the result row 172 by 96 and the label row 172 by 86, the 20 pixels covering the
			// left and right margins.
			setLayoutParams(new LinearLayout.LayoutParams(2 * options.outWidth, 2 * options.outHeight));
			
			final LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
					2 * options.outWidth - 20, options.outHeight);
			textViewLayoutParams.setMargins(10, 0, 10, 0);
			textViewLayoutParams.gravity = Gravity.CENTER;
			resultLabelView.setLayoutParams(textViewLayoutParams);
			final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					2 * options.outWidth - 20, options.outHeight - 10);
			labelParams.setMargins(10, 10, 10, 0);
			labelParams.gravity = Gravity.CENTER;
			labelView.setLayoutParams(labelParams);
		} else {
			// Adjust the size of the view cell to be able to fit
			// into its parent 'flow' panel.
			final int linearLayoutWidth = this.availableWidth / 3; // By default, a panel can host 3 view cells within a horizontal view.
			final int linearLayoutHeight = this.availableHeight / 2; // By default, a content panel can host 2 view cells within a vertical view.
			setLayoutParams(new LinearLayout.LayoutParams(linearLayoutWidth, linearLayoutHeight));
			
			final LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
					linearLayoutWidth - 20, Math.min(linearLayoutWidth/2, linearLayoutHeight/2));
			textViewLayoutParams.setMargins(10, 0, 10, 0);
			resultLabelView.setLayoutParams(textViewLayoutParams);
		}
	}

	@Override
	public String getProperty(final String identifier, final String itemId) {
		return "";
	}
}
