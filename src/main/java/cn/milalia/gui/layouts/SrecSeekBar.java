/*
 * A seek bar drawn and handled entirely in code. It keeps progress within 0 to max and draws a
 * rounded track, a filled part and a round thumb. Touch maps the x position to progress, and
 * changes go to one listener with a flag for user changes. Setters are synchronized and use
 * postInvalidate, which may be called off the UI thread.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自定义SeekBar，使用View实现
 *
 */
public class SrecSeekBar extends View implements SrecSeekable {

    /**
     * Never negative. At 0 no fill or thumb is drawn, and any touch gives progress 0.
     */
    private int max;
    /**
     * Every setter and the touch path clamp this to the range 0 to max.
     */
    private int progress;
    /**
     * onDraw clamps this on each draw to between 1 and the view height, overwriting the stored
     * value.
     */
    private int trackHeight;
    private int progressColor;
    private int trackColor;
    private int thumbColor;
    private OnSrecSeekBarChangeListener listener;
    /**
     * True from the first MOVE until UP or CANCEL. DOWN alone does not set it, so a tap changes
     * progress without start or stop tracking callbacks.
     */
    private boolean tracking;

    public SrecSeekBar(Context context) {
        super(context);
    }

    public SrecSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SrecSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }

        if (max != this.max) {
            this.max = max;

            // Lowering max clamps progress here directly, without a listener call.
            if (progress > max) {
                progress = max;
            }

            postInvalidate();
        }
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }

        // The listener fires only on a real change, with byUser false.
        if (progress != this.progress) {
            setProgressInternal(progress, false);
            postInvalidate();
        }
    }

    private void setProgressInternal(int progress, boolean byUser) {
        this.progress = progress;
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, byUser);
        }
    }

    public synchronized void setTrackHeight(int trackHeight) {
        this.trackHeight = trackHeight;
        postInvalidate();
    }

    public synchronized void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        postInvalidate();
    }

    /**
     * Sets the track color only; super is not called, so the view's own background stays
     * unchanged.
     */
    @Override
    public synchronized void setBackgroundColor(int backgroundColor) {
        this.trackColor = backgroundColor;
        postInvalidate();
    }

    public synchronized void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        postInvalidate();
    }

    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        clampTrackHeight(height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(trackColor);
        // Centers the track vertically: height 40 and trackHeight 8 give top 16, a rectangle from
        // 16 to 24 and arc 4, which gives fully round ends.
        float top = (height - trackHeight) / 2.0f;
        RectF rect = new RectF(0, top, width, top + trackHeight);
        float arc = trackHeight / 2.0f;
        canvas.drawRoundRect(rect, arc, arc, paint);

        if (max > 0) {
            paint.setColor(progressColor);
            // The fill spans the whole width: width 300, progress 25 and max 100 give right 75.
            float right = (float) width * progress / max;
            rect.set(0, top, right, top + trackHeight);
            canvas.drawRoundRect(rect, arc, arc, paint);

            paint.setColor(thumbColor);
            float r = height / 2.0f;
            // The thumb's center runs from r to width minus r, so the circle stays inside the
            // view: width 300, height 40 and progress 25 of 100 give r 20 and cx 20 + 260 × 0.25 =
            // 85.
            float cx = r + (float) (width - height) * progress / max;
            RectF oval = new RectF(cx - r, 0, cx + r, height);
            canvas.drawArc(oval, 0, 360, true, paint);
        }
    }

    private void clampTrackHeight(int height) {
        if (trackHeight <= 0) {
            trackHeight = 1;
        }
        if (trackHeight > height) {
            trackHeight = height;
        }
    }

    public void setOnSrecSeekBarChangeListener(OnSrecSeekBarChangeListener onSrecSeekBarChangeListener) {
        this.listener = onSrecSeekBarChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchProgress;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下的Progress
                touchProgress = (int) (max * event.getX() / getWidth());
                updateProgressFromTouch(touchProgress);
                // Returning true claims the gesture, so the MOVE and UP events that follow are
                // delivered here.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    tracking = true;
                    if (listener != null) {
                        listener.onStartTrackingTouch(this);
                    }
                }

                touchProgress = (int) (max * event.getX() / getWidth());
                updateProgressFromTouch(touchProgress);
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * A drag can report x below 0 or beyond the width, so the value is clamped; the listener is
     * told only on a change, with byUser true.
     */
    private void updateProgressFromTouch(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }

        if (progress != this.progress) {
            setProgressInternal(progress, true);
            postInvalidate();
        }
    }

}
