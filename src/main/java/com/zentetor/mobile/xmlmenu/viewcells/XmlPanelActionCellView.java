/*
 * Extends the item cell with a touch listener on its button that reports press and release to a
 * delegate given through prepare. Events arriving before prepare, or with no delegate, are still
 * consumed but reported to no one.
 */
package com.zentetor.mobile.xmlmenu.viewcells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;

public class XmlPanelActionCellView extends XmlItemCell implements XmlItemCell.IXmlItemCellDelegate {
    /**
     * Delegate methods from IXmlPanelActionCellViewDelegate used for
     * intercepting touch events
     */
    public interface IXmlPanelActionCellViewDelegate extends IXmlItemCellDelegate {
        void didReceiveTouchDown(XmlPanelActionCellView cell);

        void didReceiveTouchUp(XmlPanelActionCellView cell);
    }

    /**
     * Set only by prepare; it stays null until then, and touches are not forwarded.
     */
    private IXmlPanelActionCellViewDelegate xmlPanelActionCellViewDelegate = null;

    public XmlPanelActionCellView(Context context) {
        super(context);
        init();
    }

    public XmlPanelActionCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XmlPanelActionCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public String getProperty(String propertyName, String itemId) {
        return "";
    }

    @Override
    public void setProperty(String propertyName, String value) {
        super.setProperty(propertyName, value);
    }

    @Override
    public void prepare(XmlItemProxy itemControl, NexusSensorXmlLoader xmlLoader, IXmlItemCellDelegate itemCellDelegate) {
        super.prepare(itemControl, xmlLoader, itemCellDelegate);
        // The cast requires a delegate of this interface type; any other type throws
        // ClassCastException, and null is accepted and leaves forwarding off.
        this.xmlPanelActionCellViewDelegate = (IXmlPanelActionCellViewDelegate) itemCellDelegate;
    }

    private void init(){ 
    	// Runs after the superclass constructor, so the button created by XmlItemCell.init already
    	// exists.
    	button.setOnTouchListener(new View.OnTouchListener() {

    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			if ((v != null) && (v.getParent() != null)) {
    				// Stops the parent and its ancestors from intercepting the rest of the
    				// gesture, so a scrolling container cannot take it over and the delegate still
    				// gets the release.
    				v.getParent().requestDisallowInterceptTouchEvent(true);
    			}

    			if (xmlPanelActionCellViewDelegate != null) {
    				switch (event.getActionMasked()) {
    				case MotionEvent.ACTION_DOWN:
    					xmlPanelActionCellViewDelegate.didReceiveTouchDown(XmlPanelActionCellView.this);
    					break;
    				case MotionEvent.ACTION_UP:
    				// A cancelled gesture is reported as a release, so each down is followed by
    				// exactly one up callback.
    				case MotionEvent.ACTION_CANCEL:
    					xmlPanelActionCellViewDelegate.didReceiveTouchUp(XmlPanelActionCellView.this);
    					break;
    				}
    			}

    			// Consuming every event keeps the button's own touch handling, including click
    			// handling, from running.
    			return true;
    		}
    	});
    }
}
