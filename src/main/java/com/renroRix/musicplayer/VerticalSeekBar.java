/*
 * A SeekBar drawn and dragged vertically, with its minimum at the bottom. The superclass gets
 * swapped width and height for measurement and size changes, and the canvas is rotated so its
 * horizontal drawing stands upright. Touches are handled here and turned into progress from their
 * vertical position. The change listener is kept in this class and called from the touch handler
 * and setProgress, never by the superclass.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    protected int width;
    protected int height;
    protected int oldWidth;
    protected int oldHeight;

    /**
     * The on seek bar change listener
     */
    protected SeekBar.OnSeekBarChangeListener seekListener;

    // region Constructors

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // endregion

    // region Size

    @Override
    protected synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The superclass receives the dimensions swapped to match the rotated drawing, while the
        // unswapped values are stored so setProgress can replay this call.
        super.onSizeChanged(height, width, oldHeight, oldWidth);

        this.width = width;
        this.height = height;
        this.oldWidth = oldWidth;
        this.oldHeight = oldHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Reports the superclass's measured size swapped back, so the view takes up vertical
        // space.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    } // endregion

    // region Drawing

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // Rotating by -90° and shifting by the view height put the superclass's start edge at the
        // bottom, so progress grows upward.
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    // endregion

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setSelected(true);
                setPressed(true);

                if (seekListener != null) {
                    seekListener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The top of the view gives max and the bottom gives 0; for example, max 100,
                // height 400 and y 100 give 75. A y below the bottom goes negative, and
                // setProgress turns that into 0.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());

                // Draw progress
                setProgress(progress);

                // Replaying the size step has the superclass lay out the thumb again for the new
                // progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (seekListener != null) {
                    // The listener gets two progress callbacks per move: first from setProgress
                    // with fromUser false, then this one with true.
                    seekListener.onProgressChanged(this, getProgress(), true);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setSelected(false);
                setPressed(false);
                if (seekListener != null) {
                    seekListener.onStopTrackingTouch(this);
                }
                break;

            default:
                break;
        }

        // Every event is consumed while the view is enabled.
        return true;
    }

    // region Attribute setter

    /**
     * Sets the on seek bar change listener.
     *
     * @param listener The on seek bar change listener to use
     */
    @Override
    public synchronized void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        // The listener is never passed to the superclass, so the superclass's own tracking
        // callbacks do not reach it.
        this.seekListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Negative values become 0, and the size replay below then redraws the thumb at the new
        // position.
        if (progress >= 0) {
            super.setProgress(progress);
        } else {
            super.setProgress(0);
        }
        onSizeChanged(width, height, oldWidth, oldHeight);

        if (seekListener != null) {
            seekListener.onProgressChanged(this, getProgress(), false);
        }
    }
    // endregion
}
