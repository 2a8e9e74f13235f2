/*
 * Custom view that collects the whole signature in one Path. Touch events append points and call
 * invalidate; onDraw then fills the view white and strokes the path. getBitmap renders through
 * draw(), so the white background is part of the returned image, and clear resets the path for a
 * new signature.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

/**
 * Finger signature pad: strokes are drawn in black on white, every touch restarts the idle
 * timer, and getBitmap returns what is drawn at the view's size.
 */
public class SignatureView extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IdleTimeoutTimer mIdleTimeoutTimer;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Converts 4 dp to pixels; for example, a density of 2.0 gives an 8 px stroke.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setIdleTimeoutTimer(IdleTimeoutTimer idleTimeoutTimer) {
        mIdleTimeoutTimer = idleTimeoutTimer;
    }

    public void clear() {
        mPath.reset();
        invalidate();
    }

    public Bitmap getBitmap() {
        // Math.max keeps the bitmap at least 1x1, because createBitmap throws for a zero width or
        // height, as happens before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch restarts the idle timer, including one that the switch below ignores.
        if (mIdleTimeoutTimer != null) {
            mIdleTimeoutTimer.startTimer();
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN starts a new subpath, so separate strokes are not joined to each
                // other.
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Adds the batched historical points before the current one, so a fast stroke
                // keeps its curve instead of becoming one straight chord.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                break;
            default:
                // Other actions, such as cancel or extra pointers, return false and leave the path
                // unchanged.
                return false;
        }
        invalidate();
        return true;
    }
}
