/*
 * A side strip that keeps a draggable handle in step with a RecyclerView's scroll position and
 * scrolls the list when the handle is dragged. setRecyclerView adds a scroll listener and a
 * one-shot pre-draw listener, both of which map the scroll offset to a handle position.
 * inflateHandle must supply the handle before either fires, because both read it without a check.
 * While the handle is selected, a drag is in progress and scroll callbacks leave it alone; height,
 * taken from onSizeChanged, scales every mapping.
 */
package com.renroRix.musicplayer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class RecyclerViewFastScroller extends LinearLayout {
    private boolean initialized = false;
    private int height;
    private ObjectAnimator animator = null;

    private View handle;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (handle.isSelected())
                return; // Do not set the position of thumb and bubble if the user is dragging the handle manually

            int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
            int verticalScrollRange = recyclerView.computeVerticalScrollRange();
            // The offset is divided by the range minus the strip height. For example, offset 500,
            // range 2000 and height 1000 give 0.5, which asks for the handle centre at 500.
            float proportion = (float) verticalScrollOffset / ((float) verticalScrollRange - height);

            setBubbleAndHandlePosition(height * proportion);
        }
    };

    public RecyclerViewFastScroller(Context context) {
        super(context);
        init(context);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        // safeguard to prevent double initialization
        if (initialized)
            return;

        initialized = true;
        setOrientation(LinearLayout.HORIZONTAL);
        // With clipping off, child views such as the handle can draw beyond this strip's bounds.
        setClipChildren(false);
    }

    /**
     * Inflates the handle layout as a child of this strip and keeps the view with handleId. It
     * must run before any touch, scroll or draw callback, since they use handle without a null
     * check.
     */
    public void inflateHandle(int layoutRes, int handleId) {
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);

        handle = findViewById(handleId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every proportion in this class depends on height, which stays 0 until the first layout.
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle's x, offset by ViewCompat.getPaddingStart(handle), are
                // not consumed, so they can reach other views.
                if (event.getX() < handle.getX() - ViewCompat.getPaddingStart(handle)) {
                    return false;
                }
                if (animator != null) {
                    animator.cancel();
                }
                handle.setSelected(true);
            // ACTION_DOWN has no break and falls through to here, so the first touch also places
            // the handle and scrolls the list.
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                setBubbleAndHandlePosition(y);
                setRecyclerViewPosition(y);
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the selected state lets scroll callbacks move the handle again.
                handle.setSelected(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRecyclerView(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        // The listener removes itself on its first call, so it sets the initial handle position
        // once, after layout has produced a scroll range. Returning true lets that draw go ahead.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                if (handle.isSelected())
                    return true; // Do not set the position of thumb and bubble if the user is dragging the handle manually

                int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                int verticalScrollRange = recyclerView.computeVerticalScrollRange();
                float proportion = (float) verticalScrollOffset / ((float) verticalScrollRange - height);

                setBubbleAndHandlePosition(height * proportion);

                return true;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (recyclerView != null)
            recyclerView.removeOnScrollListener(scrollListener);
    }

    private void setRecyclerViewPosition(float y) {
        if (recyclerView != null) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            float proportion;
            // Snaps to the first item when the handle is at the top, and to the last when its
            // bottom is within 5 px of the strip's bottom; otherwise the touch y sets the
            // proportion.
            if (handle.getY() == 0)
                proportion = 0f;
            else if (handle.getY() + handle.getHeight() >= height - 5)
                proportion = 1f;
            else
                proportion = y / (float) height;
            // For example, 40 items, height 1000 and y 250 give proportion 0.25 and item 10, while
            // proportion 1 gives 40, clamped to 39. The cast accepts LinearLayoutManager and
            // GridLayoutManager, which extends it.
            int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
        }
    }

    /**
     * The lower bound is applied first, so when min exceeds max the result is max.
     */
    private int clamp(int min, int max, int value) {
        return Math.min(Math.max(min, value), max);
    }

    private void setBubbleAndHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        // Centres the handle on y and keeps it fully inside the strip; for example, height 1000,
        // handle 100 and y 980 give 930, clamped to 900.
        handle.setY(clamp(0, height - handleHeight, (int) (y - handleHeight / 2)));
    }
}
