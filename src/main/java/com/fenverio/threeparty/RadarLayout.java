/*
 * The radar of the waiting screen: rings that grow out of the centre and fade, one after the
 * other, drawn in the set colour around a filled centre.
 */
package com.fenverio.threeparty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class RadarLayout extends View {
    private static final long PERIOD = 3000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean useRing;
    private int color = Color.GREEN;
    private int count = 1;
    private long startTime = -1;

    public RadarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Rings are drawn as outlines when set, as filled circles otherwise. */
    public void setUseRing(boolean useRing) {
        this.useRing = useRing;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, maxRadius / 8, paint);
        if (startTime < 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        paint.setStyle(useRing ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(4);
        for (int i = 0; i < count; i++) {
            float phase = ((elapsed + i * PERIOD / count) % PERIOD) / (float) PERIOD;
            paint.setColor(color);
            paint.setAlpha((int) (255 * (1 - phase)));
            canvas.drawCircle(cx, cy, maxRadius * phase, paint);
        }
        postInvalidateDelayed(40);
    }
}
