/*
 * Lets the user type a text value for an XML menu item in a popup window that opens beside the
 * cell's button. Pressing the send action or a hardware Enter reports the text to the delegate
 * through inputValueChanged, hides the soft keyboard and closes the popup; getProperty returns the
 * current text. onMeasure estimates from window frames whether the keyboard is up, stores that in
 * isKeyBoardDisplayed and moves an open popup so it stays visible. setProperty reads the same flag
 * and leaves the text alone while the keyboard is up. The keyboard is hidden and the popup
 * dismissed on detach and when turning to landscape.
 */
package com.zentetor.mobile.xmlmenu.viewcells;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;
import com.zentetor.utils.Utils;

public class XmlPanelInputCellView extends XmlItemCell implements XmlItemCell.IXmlItemCellDelegate {
	//--------------------------------------
	// Types
	//--------------------------------------
	// Declaration of the XmlPanelInputCellViewDelegate interface.
    public interface IXmlPanelInputCellViewDelegate extends XmlPanelLabelCellView.IXmlPanelLabelCellViewDelegate {
        /**
         * Called when the user confirms the text with send or Enter; the EditText is passed so the
         * delegate can read what was typed.
         */
        void inputValueChanged(XmlPanelInputCellView xmlPanelInputCellView, EditText inputView);
    }
    
	//--------------------------------------
	// Members
	//--------------------------------------
	private IXmlPanelInputCellViewDelegate xmlPanelInputCellViewDelegate = null;
	private EditText inputView = null;
	/**
	 * Focusable popup holding popUpView; the button click shows it, and send, detach or a change
	 * to landscape closes it.
	 */
	private PopupWindow inputPopUp = null;
	private View popUpView = null;
	/**
	 * Reused by every onMeasure pass: windowRect receives the popup content's visible frame and
	 * visibleWindowRect this cell's.
	 */
	private Rect windowRect = new Rect();
	private Rect visibleWindowRect = new Rect();
	/**
	 * Set on each onMeasure pass; true while the cell's visible bottom is under three quarters of
	 * the popup frame's bottom, which this code treats as the soft keyboard being shown.
	 */
	private boolean isKeyBoardDisplayed = false;
	/**
	 * Kept from the constructor so later calls can reach the input method service.
	 */
	private Context ownContext = null;
	
	//--------------------------------------
	// Constructors
	//--------------------------------------	
	public XmlPanelInputCellView(final Context context) {
		super(context);
		init(context);
	}
	
	public XmlPanelInputCellView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}
	
	public XmlPanelInputCellView(final Context context, final AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);
	}
	
	//--------------------------------------
	// Operations
	//--------------------------------------
	@Override
    public void setEnabled(final boolean isEnabled) {
		super.setEnabled(isEnabled);
		// The EditText lives in the popup, not in this cell's view tree, so it is enabled or
		// disabled separately.
		inputView.setEnabled(isEnabled);
	}
	
	@Override
	public void setProperty(final String identifier,final String value){
		super.setProperty(identifier,value);
		// While the keyboard is up the user may be typing, so incoming values don't overwrite the
		// text; otherwise the value is written for any identifier.
		if (!isKeyBoardDisplayed) {
			inputView.setText(value);
		}
	}
	
	@Override
	public void prepare(final XmlItemProxy itemControl, final NexusSensorXmlLoader xmlLoader, 
			final IXmlItemCellDelegate xmlPanelInputCellViewDelegate) {
		super.prepare(itemControl, xmlLoader,xmlPanelInputCellViewDelegate);
		// The delegate must implement IXmlPanelInputCellViewDelegate or this cast throws
		// ClassCastException.
		this.xmlPanelInputCellViewDelegate = (IXmlPanelInputCellViewDelegate) xmlPanelInputCellViewDelegate;
		if (inputView != null) {
			// Starts the field in the item's enabled state.
			inputView.setEnabled(itemControl.isEnabled());
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Check if the key board is being display by using the ratio between
		// the window that displays the menu and its parent container. 
		inputPopUp.getContentView().getWindowVisibleDisplayFrame(windowRect);
        getWindowVisibleDisplayFrame(visibleWindowRect);
        // Example: a visible bottom of 1200 against a popup frame bottom of 1920 gives 0.625,
        // under 0.75, so the keyboard counts as shown; 1800 against 1920 gives 0.9375 and it does
        // not.
        isKeyBoardDisplayed = ((float)visibleWindowRect.bottom/(float)windowRect.bottom) < 0.75f;
        // Compute the visibility of the pop up window.
        Rect popUpViewLocation = Utils.locateView(popUpView);
        if (inputPopUp.isShowing()) {
	        // The popup's bottom runs past the visible area, so part of it is hidden.
	        if (popUpViewLocation.bottom > visibleWindowRect.bottom) {
	        	if (isKeyBoardDisplayed) {
	        		final Rect buttonLocation = Utils.locateView(button);
		        	// With the keyboard up, the popup keeps its x beside the button but moves up
		        	// until its bottom meets the visible bottom; with a visible bottom of 1200 and
		        	// a popup height of 300, its top goes to 900.
		        	inputPopUp.update(buttonLocation.right,visibleWindowRect.bottom - popUpView.getHeight(), 
		        			popUpView.getWidth(), popUpView.getHeight());
	        	} else {
		        	// There is a need to 'sync' the position of the pop up window
		        	// and its displayed layout within the window manager. This can be
		        	// verified by the popUpViewLocation bottom value.
		        	final Rect buttonLocation = Utils.locateView(button);
		        	inputPopUp.update(buttonLocation.right,buttonLocation.top, 
		        			popUpView.getWidth(), popUpView.getHeight());
	        	}
	        } else if (!isKeyBoardDisplayed) {
				final Rect buttonLocation = Utils.locateView(button);
	        	inputPopUp.update(buttonLocation.right,buttonLocation.top, 
	        			popUpView.getWidth(), popUpView.getHeight());
	        }
        }
	}
	
	@Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		// The keyboard is hidden through the input view's window token first, then the popup
    		// is dismissed, so neither stays up after turning to landscape.
    		final InputMethodManager inputManager = (InputMethodManager) ownContext.getSystemService(
    				Context.INPUT_METHOD_SERVICE); 
    	    inputManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        	inputPopUp.dismiss();
        }
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Same order as on a landscape change, so no keyboard or popup is left showing once the
		// cell leaves its window.
		final InputMethodManager inputManager = (InputMethodManager) ownContext.getSystemService(
				Context.INPUT_METHOD_SERVICE); 
	    inputManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
		inputPopUp.dismiss();
	}
	
	private void init(final Context context) {
		ownContext = context;
		final LayoutInflater inflater = (LayoutInflater)ownContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popUpView = inflater.inflate(R.layout.view_xml_input_cell, null);
		if (popUpView != null) {
			inputPopUp = new PopupWindow(popUpView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
			inputPopUp.setBackgroundDrawable(new BitmapDrawable());
			inputPopUp.setAnimationStyle(android.R.style.Animation_Dialog);
			inputView = (EditText)popUpView.findViewById(R.id.xmlInput);
			// The send label and action give the keyboard a send key, whose action id the editor
			// listener below checks.
			inputView.setImeActionLabel(context.getString(R.string.xml_input_send_text),EditorInfo.IME_ACTION_SEND);
			inputView.setImeOptions(EditorInfo.IME_ACTION_SEND);
			inputView.setInputType(InputType.TYPE_CLASS_TEXT);
			inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
					// The send action id given in init, or a hardware Enter key press, reports the value.
					if (actionId == EditorInfo.IME_ACTION_SEND || (keyEvent != null
							&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
						if (xmlPanelInputCellViewDelegate != null) xmlPanelInputCellViewDelegate.inputValueChanged(XmlPanelInputCellView.this, inputView);
			    		final InputMethodManager inputManager = (InputMethodManager) ownContext.getSystemService(
			    				Context.INPUT_METHOD_SERVICE); 
			    	    inputManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
			    	    inputPopUp.dismiss();
					}
					// Returns true for every action, so the editor treats all of them as handled,
					// including ones that report nothing.
					return true;
				}
			});
		}
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (popUpView != null) {
					final LinearLayout.LayoutParams inputViewLayoutParams = (LinearLayout.LayoutParams) inputView.getLayoutParams();
					// The field takes the cell's width at click time, so its width follows any
					// resize of the cell.
					inputViewLayoutParams.width = getWidth();
					inputView.setLayoutParams(inputViewLayoutParams);
		            final Rect buttonLocation = Utils.locateView(button);
		            // Opens with its top-left at the right edge and top of the button's rectangle
		            // from Utils.locateView, the same spot onMeasure moves it back to.
		            inputPopUp.showAtLocation(button,Gravity.TOP|Gravity.LEFT,buttonLocation.right,buttonLocation.top);
				}
			}
		});
	}
	
	@Override
	public String getProperty(final String identifier, final String itemId) {
		// The identifier is ignored: every read returns the typed text, or an empty string when
		// there is no field or no text.
		String returnValue = "";
		if (inputView != null && inputView.getText() != null) {
			returnValue = inputView.getText().toString();
		}
		return returnValue;
	}
}
