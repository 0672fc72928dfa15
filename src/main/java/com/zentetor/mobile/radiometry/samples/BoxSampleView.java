/*
 * Draws a box marker as four corner brackets, with four round handles laid over the same corners,
 * all as children of this view. Every piece has one size, taken from the application's default
 * icon size scaled by 0.8. The top-left pieces are placed by parent-alignment rules, and the
 * others by margins that updateViewsPosition computes from the box's layout width and height.
 * Alarm state recolors corners and handles, enabled state switches the corner lines to dashed, and
 * editing state shows or hides the handles. Every setter dereferences the children created in
 * init, which each constructor runs.
 */
package com.zentetor.mobile.radiometry.samples;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.utils.CGExtension;
import com.zentetor.utils.uicontrols.shapes.Ellipse;
import com.zentetor.utils.uicontrols.shapes.SquareAngle;

import java.util.ArrayList;
import java.util.List;

public class BoxSampleView extends SampleView {
	
	private SquareAngle topLeftSquareCornerView = null;

	private SquareAngle topRightSquareCornerView = null;

	private SquareAngle bottomLeftSquareCornerView = null;

	private SquareAngle bottomRightSquareCornerView = null;

	private Ellipse topLeftEllipseView = null;
	
	private Ellipse topRightEllipseView = null;	
	
	private Ellipse bottomLeftEllipseView = null;
	
	private Ellipse bottomRightEllipseView = null;

	/**
	 * Holds the corner brackets in a fixed order, top-left, top-right, bottom-left, bottom-right,
	 * filled in init. The getter exposes this same list and these same objects.
	 */
	private List<SquareAngle> squareAngleList = new ArrayList<SquareAngle>();
	
	/**
	 * Size shared by every corner and handle. Left and top are 0, so width() and height() equal
	 * right and bottom. For a default icon of 60×60 pixels this is 48×48.
	 */
	private RectF individualViewsSize = null;

    /**
     * Each constructor calls init right after super, so all eight children exist before any other
     * method can run.
     */
    public BoxSampleView(Context context) {
        super(context);
        init(context);
    }

    public BoxSampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BoxSampleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public List<SquareAngle> getSquareAngleList() {
    	return this.squareAngleList;
    }
    
    /**
     * Handles are set to GONE rather than INVISIBLE when not editing, so hidden handles neither
     * draw nor take layout space.
     */
    @Override
    public void setEditingSample(boolean editingSample) {
    	super.setEditingSample(editingSample);
    	topLeftEllipseView.setVisibility(editingSample ? View.VISIBLE : View.GONE);
    	topRightEllipseView.setVisibility(editingSample ? View.VISIBLE : View.GONE);
    	bottomLeftEllipseView.setVisibility(editingSample ? View.VISIBLE : View.GONE);
    	bottomRightEllipseView.setVisibility(editingSample ? View.VISIBLE : View.GONE);
    }

	/**
	 * State 0 gives white corners with blue handles, 1 gives red corners with red handles, and 2
	 * gives green corners with blue handles. Handle fills use alpha 63 of 255, roughly a quarter
	 * opacity. Any other value leaves the colors as they were but still requests a redraw.
	 */
	@Override
	public void setAlarmState(int alarmState) {
		switch(alarmState) {
			case 0:
				topLeftSquareCornerView.setInnerLineColor(Color.WHITE);
				topRightSquareCornerView.setInnerLineColor(Color.WHITE);
				bottomLeftSquareCornerView.setInnerLineColor(Color.WHITE);
				bottomRightSquareCornerView.setInnerLineColor(Color.WHITE);
				
				topLeftEllipseView.setFillColor(Color.argb(63,77,77,255));
				topRightEllipseView.setFillColor(Color.argb(63,77,77,255));
				bottomLeftEllipseView.setFillColor(Color.argb(63,77,77,255));
				bottomRightEllipseView.setFillColor(Color.argb(63,77,77,255));
				break;
			case 1:
				topLeftSquareCornerView.setInnerLineColor(Color.RED);
				topRightSquareCornerView.setInnerLineColor(Color.RED);
				bottomLeftSquareCornerView.setInnerLineColor(Color.RED);
				bottomRightSquareCornerView.setInnerLineColor(Color.RED);
				
				topLeftEllipseView.setFillColor(Color.argb(63,255,77,77));
				topRightEllipseView.setFillColor(Color.argb(63,255,77,77));
				bottomLeftEllipseView.setFillColor(Color.argb(63,255,77,77));
				bottomRightEllipseView.setFillColor(Color.argb(63,255,77,77));
				break;
			case 2:
				topLeftSquareCornerView.setInnerLineColor(Color.GREEN);
				topRightSquareCornerView.setInnerLineColor(Color.GREEN);
				bottomLeftSquareCornerView.setInnerLineColor(Color.GREEN);
				bottomRightSquareCornerView.setInnerLineColor(Color.GREEN);
				
				topLeftEllipseView.setFillColor(Color.argb(63,77,77,255));
				topRightEllipseView.setFillColor(Color.argb(63,77,77,255));
				bottomLeftEllipseView.setFillColor(Color.argb(63,77,77,255));
				bottomRightEllipseView.setFillColor(Color.argb(63,77,77,255));
				break;
		}
		// Each child is invalidated to request a redraw, so the new colors appear on the next
		// frame.
		topLeftSquareCornerView.invalidate();
		topRightSquareCornerView.invalidate();
		bottomLeftSquareCornerView.invalidate();
		bottomRightSquareCornerView.invalidate();
		
		
		topLeftEllipseView.invalidate();
		topRightEllipseView.invalidate();
		bottomLeftEllipseView.invalidate();
		bottomRightEllipseView.invalidate();
	}

	/**
	 * Writes the inherited enabled field instead of calling View.setEnabled. A disabled box is
	 * shown with dashed corner lines, while the handles are left unchanged.
	 */
	@Override
	public void setEnabledView(boolean enabled) {
		this.enabled = enabled;
		topLeftSquareCornerView.setDashed(!enabled);
		topRightSquareCornerView.setDashed(!enabled);
		bottomLeftSquareCornerView.setDashed(!enabled);
		bottomRightSquareCornerView.setDashed(!enabled);
		topLeftSquareCornerView.invalidate();
		topRightSquareCornerView.invalidate();
		bottomLeftSquareCornerView.invalidate();
		bottomRightSquareCornerView.invalidate();
	}

	/**
	 * Only the three pieces not pinned by rules are moved. For example, with a box of 200×120 and
	 * pieces of 48×48, the top-right leftMargin becomes 152, the bottom-left topMargin becomes 72,
	 * and the bottom-right gets both, 152 and 72. The top-left pieces stay at 0,0 through their
	 * alignment rules. Null params change nothing.
	 */
	public void updateViewsPosition(RelativeLayout.LayoutParams newLayoutParams) {
		if (newLayoutParams != null) {
			RelativeLayout.LayoutParams topRightLayoutParams = (RelativeLayout.LayoutParams)topRightSquareCornerView.getLayoutParams();
			topRightLayoutParams.width = (int)individualViewsSize.width();
			topRightLayoutParams.height = (int)individualViewsSize.height();
			// The top-right piece keeps its ALIGN_PARENT_TOP rule from init, so only its
			// horizontal offset is set here.
			topRightLayoutParams.leftMargin = (int)(newLayoutParams.width - individualViewsSize.width());
			topRightSquareCornerView.setLayoutParams(topRightLayoutParams);
			
			RelativeLayout.LayoutParams bottomLeftLayoutParams = (RelativeLayout.LayoutParams)bottomLeftSquareCornerView.getLayoutParams();
			bottomLeftLayoutParams.width = (int)individualViewsSize.width();
			bottomLeftLayoutParams.height = (int)individualViewsSize.height();
			bottomLeftLayoutParams.topMargin = (int)(newLayoutParams.height - individualViewsSize.height());
			bottomLeftSquareCornerView.setLayoutParams(bottomLeftLayoutParams);
			
			RelativeLayout.LayoutParams bottomRightLayoutParams = (RelativeLayout.LayoutParams)bottomRightSquareCornerView.getLayoutParams();
			bottomRightLayoutParams.width = (int)individualViewsSize.width();
			bottomRightLayoutParams.height = (int)individualViewsSize.height();
			bottomRightLayoutParams.leftMargin = (int)(newLayoutParams.width - individualViewsSize.width());
			bottomRightLayoutParams.topMargin = (int)(newLayoutParams.height - individualViewsSize.height());
			bottomRightSquareCornerView.setLayoutParams(bottomRightLayoutParams);


			// The handles get the same size and offsets as their matching corners, so each handle
			// covers the same square as the bracket beneath it.
			RelativeLayout.LayoutParams topRightEllipseLayoutParams = (RelativeLayout.LayoutParams)topRightSquareCornerView.getLayoutParams();
			topRightEllipseLayoutParams.width = (int)individualViewsSize.width();
			topRightEllipseLayoutParams.height = (int)individualViewsSize.height();
			topRightEllipseLayoutParams.leftMargin = (int)(newLayoutParams.width - individualViewsSize.width());
			topRightEllipseView.setLayoutParams(topRightEllipseLayoutParams);
			
			RelativeLayout.LayoutParams bottomLeftEllipseLayoutParams = (RelativeLayout.LayoutParams)bottomLeftSquareCornerView.getLayoutParams();
			bottomLeftEllipseLayoutParams.width = (int)individualViewsSize.width();
			bottomLeftEllipseLayoutParams.height = (int)individualViewsSize.height();
			bottomLeftEllipseLayoutParams.topMargin = (int)(newLayoutParams.height - individualViewsSize.height());
			bottomLeftEllipseView.setLayoutParams(bottomLeftEllipseLayoutParams);

			RelativeLayout.LayoutParams bottomRightEllipseLayoutParams = (RelativeLayout.LayoutParams)bottomRightSquareCornerView.getLayoutParams();
			bottomRightEllipseLayoutParams.width = (int)individualViewsSize.width();
			bottomRightEllipseLayoutParams.height = (int)individualViewsSize.height();
			
			bottomRightEllipseLayoutParams.leftMargin = (int)(newLayoutParams.width - individualViewsSize.width());
			bottomRightEllipseLayoutParams.topMargin = (int)(newLayoutParams.height - individualViewsSize.height());
			bottomRightEllipseView.setLayoutParams(bottomRightEllipseLayoutParams);
		} 
	}

	/**
	 * Corners are created, typed and added first, then the handles, then the sizes and positions
	 * are set. The layout steps below read the params given to the children here.
	 */
	private void init(Context context) {
		
		this.topLeftSquareCornerView = new SquareAngle(context);	
		this.topRightSquareCornerView = new SquareAngle(context);
		this.bottomLeftSquareCornerView = new SquareAngle(context);
		this.bottomRightSquareCornerView = new SquareAngle(context);		
		
		this.squareAngleList.add(this.topLeftSquareCornerView);
		this.squareAngleList.add(this.topRightSquareCornerView);
		this.squareAngleList.add(this.bottomLeftSquareCornerView);
		this.squareAngleList.add(this.bottomRightSquareCornerView);
		
		this.topLeftSquareCornerView.setType(CGExtension.RectCornerType.TopLeft);
		this.topRightSquareCornerView.setType(CGExtension.RectCornerType.TopRight);
		this.bottomLeftSquareCornerView.setType(CGExtension.RectCornerType.BottomLeft);
		this.bottomRightSquareCornerView.setType(CGExtension.RectCornerType.BottomRight);		
		
		// These WRAP_CONTENT params are placeholders that the fixed sizes set further down
		// replace.
		this.topLeftSquareCornerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		this.topRightSquareCornerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		this.bottomLeftSquareCornerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		this.bottomRightSquareCornerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Corners are added before handles, and children draw in index order, so handles paint
		// over the brackets.
		addView(this.topLeftSquareCornerView);
		addView(this.topRightSquareCornerView);
		addView(this.bottomLeftSquareCornerView);
		addView(this.bottomRightSquareCornerView);

		//ellipse
		this.topLeftEllipseView = new Ellipse(context);
		this.topRightEllipseView = new Ellipse(context);
		this.bottomLeftEllipseView = new Ellipse(context);
		this.bottomRightEllipseView = new Ellipse(context);
		
		this.topLeftEllipseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		this.topRightEllipseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		this.bottomLeftEllipseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		this.bottomRightEllipseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		addView(this.topLeftEllipseView);
		addView(this.topRightEllipseView);
		addView(this.bottomLeftEllipseView);
		addView(this.bottomRightEllipseView);

		// Initial handle visibility follows the inherited editing flag as it stands during
		// construction.
		topLeftEllipseView.setVisibility(this.editing ? View.VISIBLE : View.GONE);
		topRightEllipseView.setVisibility(this.editing ? View.VISIBLE : View.GONE);
		bottomLeftEllipseView.setVisibility(this.editing ? View.VISIBLE : View.GONE);
		bottomRightEllipseView.setVisibility(this.editing ? View.VISIBLE : View.GONE);

		this.shapeView = this;

		// View setup
		this.setClipChildren(false);
		this.setClipToPadding(false);
		
		// The icon size is scaled by 0.8 and truncated to whole pixels. For example, an icon width
		// of 62 gives 49.6, which is stored as 49.
		this.individualViewsSize = new RectF(0.0f,0.0f,(int)(FLIRMobileApplication.getDefaultIconWidth() * 0.8f),(int)(FLIRMobileApplication.getDefaultIconHeight() * 0.8f));
			
		// These casts need each child's params to be RelativeLayout.LayoutParams at this point, so
		// the plain ViewGroup params set above must have been converted when the child was added.
		RelativeLayout.LayoutParams topLeftLayoutParams = (RelativeLayout.LayoutParams)this.topLeftSquareCornerView.getLayoutParams();
		topLeftLayoutParams.width = (int)this.individualViewsSize.width();
		topLeftLayoutParams.height = (int)this.individualViewsSize.height();
		// Top-left is pinned to both parent edges. Top-right is pinned only to the top and
		// bottom-left only to the left, each taking its other offset from a margin. Bottom-right
		// gets no rules and relies on both margins.
		topLeftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topLeftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.topLeftSquareCornerView.setLayoutParams(topLeftLayoutParams);
		RelativeLayout.LayoutParams topRightLayoutParams = (RelativeLayout.LayoutParams)this.topRightSquareCornerView.getLayoutParams();
		topRightLayoutParams.width = (int)this.individualViewsSize.width();
		topRightLayoutParams.height = (int)this.individualViewsSize.height();
		topRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.topRightSquareCornerView.setLayoutParams(topRightLayoutParams);
		
		RelativeLayout.LayoutParams bottomLeftLayoutParams = (RelativeLayout.LayoutParams)this.bottomLeftSquareCornerView.getLayoutParams();
		bottomLeftLayoutParams.width = (int)this.individualViewsSize.width();
		bottomLeftLayoutParams.height = (int)this.individualViewsSize.height();
		bottomLeftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.bottomLeftSquareCornerView.setLayoutParams(bottomLeftLayoutParams);
		
		RelativeLayout.LayoutParams bottomRightLayoutParams = (RelativeLayout.LayoutParams)this.bottomRightSquareCornerView.getLayoutParams();
		bottomRightLayoutParams.width = (int)this.individualViewsSize.width();
		bottomRightLayoutParams.height = (int)this.individualViewsSize.height();
		this.bottomRightSquareCornerView.setLayoutParams(bottomRightLayoutParams);

		

		RelativeLayout.LayoutParams topLeftEllipseLayoutParams = (RelativeLayout.LayoutParams)this.topLeftEllipseView.getLayoutParams();
		topLeftEllipseLayoutParams.width = (int)this.individualViewsSize.width();
		topLeftEllipseLayoutParams.height = (int)this.individualViewsSize.height();
		topLeftEllipseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topLeftEllipseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.topLeftEllipseView.setLayoutParams(topLeftEllipseLayoutParams);
		RelativeLayout.LayoutParams topRightEllipseLayoutParams = (RelativeLayout.LayoutParams)this.topRightEllipseView.getLayoutParams();
		topRightEllipseLayoutParams.width = (int)this.individualViewsSize.width();
		topRightEllipseLayoutParams.height = (int)this.individualViewsSize.height();
		topRightEllipseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.topRightEllipseView.setLayoutParams(topRightEllipseLayoutParams);
		
		RelativeLayout.LayoutParams bottomLeftEllipseLayoutParams = (RelativeLayout.LayoutParams)this.bottomLeftEllipseView.getLayoutParams();
		bottomLeftEllipseLayoutParams.width = (int)this.individualViewsSize.width();
		bottomLeftEllipseLayoutParams.height = (int)this.individualViewsSize.height();
		bottomLeftEllipseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.bottomLeftEllipseView.setLayoutParams(bottomLeftEllipseLayoutParams);
		
		RelativeLayout.LayoutParams bottomRightEllipseLayoutParams = (RelativeLayout.LayoutParams)this.bottomRightEllipseView.getLayoutParams();
		bottomRightEllipseLayoutParams.width = (int)this.individualViewsSize.width();
		bottomRightEllipseLayoutParams.height = (int)this.individualViewsSize.height();
		this.bottomRightEllipseView.setLayoutParams(bottomRightEllipseLayoutParams);

		// When getLayoutParams() is still null, this call does nothing. The three margin-placed
		// corners then stay at their rule positions until updateViewsPosition is called again with
		// real params.
		updateViewsPosition((RelativeLayout.LayoutParams)getLayoutParams());

	}
    
	
}
