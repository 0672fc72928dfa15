/*
 * Draws a round marker icon: a thin green ring just inside the icon bounds, then a disc in the
 * fill color over it, translucent blue by default. Its size comes from the application's default
 * icon height, which is read once at construction for the ring and again on every draw for the
 * disc.
 */
package com.zentetor.utils.uicontrols.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zentetor.mobile.FLIRMobileApplication;

public class Ellipse extends View
{
    private int DEFAULT_FILL_COLOR = Color.argb(63, 77, 77, 255);
    private int fillColor = DEFAULT_FILL_COLOR;

    private RectF rect = null;
    private Paint paint = null;

    int size = (int)((FLIRMobileApplication.getDefaultIconHeight() * 0.8f) / 2.0f);
    /**
     * With an icon height of 100, size is 40 and radius is 38, so the ring spans 2 to 78.
     */
    int radius = size - 2;

    public Ellipse(Context context)
    {
        super(context);
        init();
    }

    public Ellipse(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public Ellipse(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    private void init()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        paint.setStrokeWidth(12.0f);
        paint.setColor(0xFF00FF00);
        paint.setStyle(Paint.Style.STROKE);

        // Although width 12 is set just above, drawArc switches the paint to width 4, so the ring
        // is thin.
        drawArc(rect, canvas, size, radius);

        // Reset drops the stroke style, so the disc is filled; this is also why the stroke style
        // is set again at the start of every draw.
        paint.reset();
        paint.setColor(fillColor);
        canvas.drawCircle(FLIRMobileApplication.getDefaultIconHeight() * 0.8f / 2f, FLIRMobileApplication.getDefaultIconHeight() * 0.8f / 2f, FLIRMobileApplication.getDefaultIconHeight() * 0.8f / 2f, paint);
    }

    private void drawArc(RectF rect, Canvas canvas, int size, int radius)
    {
        rect.set(size - radius, size - radius, size + radius, size + radius);
        paint.setStrokeWidth(4.0f);
        canvas.drawArc(rect, -90, 360, false, paint);
    }
}
