/*
 * A LinearLayout that can be moved by fractions of its own size: setXFraction(0.5) on a view 400
 * px wide sets its x to 200.
 */
package com.zentetor.utils.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FragmentTranslateContainer extends LinearLayout {

  private int screenWidth;
  private int screenHeight;

  private float xFraction;
  private float yFraction;
  
  public FragmentTranslateContainer(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
  }

  public FragmentTranslateContainer(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
  }

  public FragmentTranslateContainer(Context context) {
      super(context);
  }

  @Override
  protected void onSizeChanged(int width, int height, int widthOld, int heightOld) {
      // The size is cached here. Before the first size change it is 0, and any fraction then
      // places the view at 0.
      screenWidth = width;
      screenHeight = height;
      super.onSizeChanged(width, height, widthOld, heightOld);
  }

  public float getXFraction() {
      return xFraction;
  }

  /**
   * The fraction is stored even when the position falls back to 0, so the getter still returns it.
   */
  public void setXFraction(float xFraction) {
      this.xFraction = xFraction;
      setX((screenWidth > 0) ? (screenWidth * xFraction) : 0);
  }

  public float getYFraction() {
      return yFraction;
  }

  public void setYFraction(float yFraction) {
      this.yFraction = yFraction;
      setY((screenHeight > 0) ? (screenHeight * yFraction) : 0);
  }
  
}
