package com.belrodor.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring of two or three coloured segments, clockwise from the top, over a background ring, with
 * a disc of its own colour inside.
 * The two-value form takes percentages (0-100), as the dashboard widgets give them; the
 * three-value form takes fractions (0-1), as the month calendar gives parts of an 8-hour day.
 * A ring fuller than whole is drawn whole.
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    // Line width in dp
    private float lineWidth = 1;
    // Parts of the ring, 0-1 each
    private float[] parts = new float[0];
    private int[] fillColors = new int[0];
    private int ringBackgroundColor = Color.LTGRAY;
    private int circleColor = Color.TRANSPARENT;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setPercentage(float first, float second) {
        parts = new float[]{first / 100, second / 100};
        invalidate();
    }

    public void setPercentage(float first, float second, float third) {
        parts = new float[]{first, second, third};
        invalidate();
    }

    public void setRingBackgroundColor(int color) {
        ringBackgroundColor = color;
        invalidate();
    }

    public void setFillColor(int first, int second) {
        fillColors = new int[]{first, second};
        invalidate();
    }

    public void setFillColor(int first, int second, int third) {
        fillColors = new int[]{first, second, third};
        invalidate();
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = lineWidth * getResources().getDisplayMetrics().density;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, radius - stroke, paint);
        if (stroke <= 0) {
            return;
        }

        float inset = stroke / 2;
        oval.set(cx - radius + inset, cy - radius + inset, cx + radius - inset, cy + radius - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ringBackgroundColor);
        canvas.drawOval(oval, paint);

        float start = 0;
        for (int i = 0; i < parts.length && i < fillColors.length; i++) {
            float sweep = Math.min(Math.max(parts[i], 0) * 360, 360 - start);
            if (sweep > 0) {
                paint.setColor(fillColors[i]);
                canvas.drawArc(oval, start - 90, sweep, false, paint);
                start += sweep;
            }
        }
    }
}
