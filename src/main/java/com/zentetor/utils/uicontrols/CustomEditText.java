/*
 * An EditText that can give up its focus when the user closes the soft keyboard with the back key.
 * The option is off by default. The constructors that take attributes set it from index 0 of the
 * CustomEditText styleable, and the setter can change it at any time.
 */
package com.zentetor.utils.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zentetor.mobile.R;

public class CustomEditText extends EditText {
    
    private  boolean shouldClearFocusWhenKeyboardIsClosedWithBackKey = false;
 
    /**
     * This constructor reads no attributes, so the option stays off until the setter is called.
     */
    public CustomEditText(Context context) {
        super(context);
    }
 
    public CustomEditText( Context context, AttributeSet attrs )
    {
       super( context, attrs );
       init(attrs);
    }
 
    public CustomEditText( Context context, AttributeSet attrs, int defStyle ) 
    {
       super( context, attrs, defStyle );
       init(attrs);
    }
    
    public void setShouldClearFocusWhenKeyboardIsClosedWithBackKey(boolean shouldClearFocus) {
    	shouldClearFocusWhenKeyboardIsClosedWithBackKey = shouldClearFocus;
    }
    
    private void init(AttributeSet attributeSet) {
    	
    	if (getContext() != null) {
    		TypedArray customAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.CustomEditText);
    		
    		if (customAttributes != null) {
    			shouldClearFocusWhenKeyboardIsClosedWithBackKey = customAttributes.getBoolean(0, false);
    			customAttributes.recycle();
    		}
    	}
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
    	boolean returnValue = false;

        // clear the focus when the soft keyboard is closed with the back key
        if (shouldClearFocusWhenKeyboardIsClosedWithBackKey && event.getAction() != KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release of the back key clears focus. Here false is returned and super is
            // skipped, so the key is not marked handled and can still go on to the input method.
            clearFocus();
        }
        else {
        	returnValue = super.onKeyPreIme(keyCode, event);
        }
        
        return returnValue;
    }
}
