/*
 * Draws one corner bracket of a square, an L shape whose corner sits at the icon's center, with
 * its orientation chosen by type. Each arm is stroked twice: first 12 wide in the outer color and
 * optionally dashed, then 4 wide in the inner color on top, which gives a light line edged in
 * dark. Half the icon side is recomputed from the application's default icon height on every draw.
 * The setters only store values, so changes appear at the next redraw.
 */
package com.zentetor.utils.uicontrols.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.utils.CGExtension;

public class SquareAngle extends View
{
    private double DEFAULT_LINE_WIDTH = 1.0d;
    private double DEFAULT_SQUARE_LENGTH = 1.0d;

    private int DEFAULT_LINE_COLOR = Color.BLACK;
    private int DEFAULT_INNER_LINE_COLOR = Color.WHITE;

    private int innerLineColor = DEFAULT_INNER_LINE_COLOR;
    private int outerLineColor = DEFAULT_LINE_COLOR;

    private double lineWidth = DEFAULT_LINE_WIDTH;
    private double squareLength = DEFAULT_SQUARE_LENGTH;

    /** Draw with dashes when true, otherwise draw whole lines. */
    private boolean dashed = false;

    /** Determines which corner of a square to draw. */
    private CGExtension.RectCornerType type = CGExtension.RectCornerType.TopLeft;

    private DashPathEffect dashPathEffectEnabled = null;
    private DashPathEffect dashPathEffectDisabled = null;
    private Path mPath = null;
    private Paint paint = null;

    /**
     * Set in onDraw; an icon height of 100 gives (int)(80 / 2) = 40.
     */
    private int size = 0;

    public SquareAngle(Context context)
    {
        super(context);
        init();
    }

    public SquareAngle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SquareAngle(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setDashed(boolean _dashed)
    {
        dashed = _dashed;
    }

    public void setInnerLineColor(int _innerLineColor)
    {
        innerLineColor = _innerLineColor;
    }

    /**
     * A null type makes the enum switch in onDraw throw NullPointerException, and a value that
     * matches no case draws nothing.
     */
    public void setType(CGExtension.RectCornerType _type)
    {
        type = _type;
    }

    public CGExtension.RectCornerType getType()
    {
        return type;
    }

    private void init()
    {
        paint = new Paint();
        // Paint and background both start fully transparent, so only the stroked arms are visible.
        paint.setColor(0);
        setBackgroundColor(0);

        mPath = new Path();
        // The zero-gap pattern yields solid lines and is used when dashed is false; the 10-on,
        // 7-off pattern applies when it is true.
        dashPathEffectEnabled = new DashPathEffect(new float[]{10, 0}, 0);
        dashPathEffectDisabled = new DashPathEffect(new float[]{10, 7}, 0);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        size = ((int)((FLIRMobileApplication.getDefaultIconHeight() * 0.8f) / 2.0f));

        // Reapplied on every draw because each case leaves the paint at width 4 in the inner
        // color.
        paint.setStrokeWidth(12.0f);
        paint.setColor(outerLineColor);

        if (dashed)
            paint.setPathEffect(dashPathEffectDisabled);
        else
            paint.setPathEffect(dashPathEffectEnabled);

        paint.setStyle(Paint.Style.STROKE);

        switch (type)
        {
            // Arms run right and down. With size 40, the outer horizontal spans x 35 to 75 at y 40
            // and the vertical spans y 35 to 75; each starts 5 pixels before the corner so the
            // wide strokes close the joint.
            case TopLeft:
                mPath.moveTo(size - 5, size);
                mPath.rLineTo(size, 0);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, size - 5);
                mPath.rLineTo(0, size);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                // Inner arms start only 2 pixels before the corner, which is enough to join inside
                // the dark outline.
                mPath.moveTo(size, size - 2);
                mPath.rLineTo(0, size);

                paint.setStrokeWidth(4.0f);
                paint.setColor(innerLineColor);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size - 2, size);
                mPath.rLineTo(size, 0);

                canvas.drawPath(mPath, paint);
                break;
            // Arms run left and down. The outer horizontal goes from x 0 to size + 5, past the
            // corner, and sits one pixel below the inner line.
            case TopRight:
                mPath.moveTo(0, size + 1);
                mPath.rLineTo(size + 5, 0);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, size - 2);
                mPath.rLineTo(0, size);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, size - 2);
                mPath.rLineTo(0, size);

                paint.setStrokeWidth(4.0f);
                paint.setColor(innerLineColor);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(0, size);
                mPath.rLineTo(size, 0);

                canvas.drawPath(mPath, paint);
                break;
            // Arms run right and up. The vertical covers y 0 to size, and the horizontal sits 2
            // pixels above center, with the inner one 3 pixels shorter.
            case BottomLeft:
                mPath.moveTo(size - 6, size - 2);
                mPath.rLineTo(size, 0);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, 0);
                mPath.rLineTo(0, size);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, 0);
                mPath.rLineTo(0, size);

                paint.setStrokeWidth(4.0f);
                paint.setColor(innerLineColor);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, size - 2);
                mPath.rLineTo(size - 3, 0);

                canvas.drawPath(mPath, paint);
                break;
            // Arms run left and up. The outer vertical reaches 2 pixels past center so it covers
            // the horizontal drawn at size - 2.
            case BottomRight:
                mPath.moveTo(0, size - 2);
                mPath.rLineTo(size, 0);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, 0);
                mPath.rLineTo(0, size + 2);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(size, 0);
                mPath.rLineTo(0, size);

                paint.setStrokeWidth(4.0f);
                paint.setColor(innerLineColor);
                canvas.drawPath(mPath, paint);

                mPath.reset();
                mPath.moveTo(0, size - 2);
                mPath.rLineTo(size - 2, 0);

                canvas.drawPath(mPath, paint);
                break;
        }
    }
}
