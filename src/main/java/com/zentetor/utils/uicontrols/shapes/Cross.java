/*
 * Draws a crosshair icon of four arms with a gap around the center, plus concentric rings. Each
 * part is laid down twice: first as a wide stroke in the outer color, then as a narrow stroke in
 * the inner color on top. Geometry comes from the application's default icon height, read once
 * when the view is built. The paint and path are created in init and reused on every draw.
 */
package com.zentetor.utils.uicontrols.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zentetor.mobile.FLIRMobileApplication;

/**
 * Cross icon with a circle at its center.
 *
 */
public class Cross extends View
{
    private int DEFAULT_LINE_COLOR = Color.BLACK;
    private int DEFAULT_INNER_LINE_COLOR = Color.WHITE;

    private int innerLineColor = DEFAULT_INNER_LINE_COLOR;
    private int outerLineColor = DEFAULT_LINE_COLOR;

    /** Draw with dashes when true, otherwise draw whole lines. */
    private boolean dashed = false;

    private Paint paint = null;

    private Path mPath = null;
    private RectF rect = null;

    private DashPathEffect dashPathEffectEnabled = null;
    private DashPathEffect dashPathEffectDisabled = null;


    /**
     * Half the icon side: an icon height of 100 gives size = (int)(80 / 2) = 40, so the arms span
     * 0 to 80 on each axis.
     */
    int size = (int)((FLIRMobileApplication.getDefaultIconHeight() * 0.8f) / 2.0f);
    /**
     * Gap radius is 14% of the icon side: height 100 gives (int)(14 * 80 / 100) = 11, so each arm
     * stops at 29 and resumes at 51.
     */
    int radius = (int)(14.0f * (FLIRMobileApplication.getDefaultIconHeight() * 0.8f) / 100.0f);

    public Cross(Context context)
    {
        super(context);
        init();
    }

    public Cross(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public Cross(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Takes effect on the next onDraw, since neither setter calls invalidate.
     */
    public void setDashed(boolean _dashed)
    {
        this.dashed = _dashed;
    }

    public void setInnerLineColor(int innerLineColor) {
        this.innerLineColor = innerLineColor;
    }

    private void init()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
        mPath = new Path();
        // The zero-gap pattern strokes solid lines and is used when dashed is false; the 10-on,
        // 7-off pattern below is used when it is true.
        dashPathEffectEnabled = new DashPathEffect(new float[]{10, 0}, 0);
        dashPathEffectDisabled = new DashPathEffect(new float[]{10, 7}, 0);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Reapplied on every draw because drawArc leaves the shared paint at width 4.
        paint.setStrokeWidth(12.0f);
        paint.setColor(outerLineColor);
        if (dashed)
            paint.setPathEffect(dashPathEffectDisabled);
        else
            paint.setPathEffect(dashPathEffectEnabled);

        paint.setStyle(Paint.Style.STROKE);

        mPath.moveTo(0, size);
        mPath.rLineTo(size - radius, 0);
        canvas.drawPath(mPath, paint);

        mPath.moveTo(size + radius, size);
        mPath.rLineTo(size - radius, 0);
        canvas.drawPath(mPath, paint);



        mPath.reset();
        mPath.moveTo(size, 0);
        mPath.rLineTo(0, size - radius);
        canvas.drawPath(mPath, paint);

        mPath.moveTo(size, size + radius);
        mPath.rLineTo(0, size - radius);
        canvas.drawPath(mPath, paint);



        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // Besides drawing the outer ring at radius + 2, this leaves the stroke width at 4, so the
        // inner-color arms below are thin lines centered on the 12-wide dark arms.
        drawArc(rect, canvas, size, radius + 2);

        paint.setColor(innerLineColor);
        mPath.reset();
        mPath.moveTo(0, size);
        mPath.rLineTo(size - radius, 0);
        canvas.drawPath(mPath, paint);

        mPath.moveTo(size + radius, size);
        mPath.rLineTo(size - radius, 0);
        canvas.drawPath(mPath, paint);


        mPath.reset();
        mPath.moveTo(size, 0);
        mPath.rLineTo(0, size - radius);
        canvas.drawPath(mPath, paint);

        mPath.moveTo(size, size + radius);
        mPath.rLineTo(0, size - radius);
        canvas.drawPath(mPath, paint);

        // With radius 11 the rings fall at 13 (outer color), 8 (inner color) and 5 (outer color
        // again), so a light ring nests between dark ones.
        drawArc(rect, canvas, size, radius - 3);

        paint.setColor(outerLineColor);
        drawArc(rect, canvas, size, radius - 6);
    }

    private void drawArc(RectF rect, Canvas canvas, int size, int radius)
    {
        rect.set(size - radius, size - radius, size + radius, size + radius);
        paint.setStrokeWidth(4.0f);
        canvas.drawArc(rect, -90, 360, false, paint);
    }
}
