/*
 * Tells ItemTouchHelper which gestures each row allows and forwards the results as adapter
 * positions: moves go to ItemMoveListener.onItemMove and swipes go to onItemDismiss. Holders that
 * implement ItemStateListener are told when a drag or swipe starts and when it ends. Grid layouts
 * get four-way dragging with no swiping, and other layouts get vertical dragging with horizontal
 * swiping.
 */
package com.renroRix.musicplayer.itemtouch;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * This {@link ItemTouchHelper.Callback} is responsible to provide
 * item move and swipe actions for the items in the recycler view.
 *
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {
    /**
     * Receives every accepted move and every completed swipe.
     */
    private final ItemMoveListener listener;

    /**
     * to enable drag on long press.
     */
    private final boolean longPressDragEnabled;

    public SwipeDragCallback(ItemMoveListener listener, boolean longPressDragEnabled) {
        this.listener = listener;
        this.longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        int swipeFlags = 0;
        // swipeFlags stays 0 for grids, so isItemViewSwipeEnabled returning true has no effect
        // there.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            // START and END follow the layout direction, so swiping works the same way in
            // right-to-left layouts.
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Holders that differ in getItemViewType() never swap. Otherwise the move is always accepted,
     * whatever the listener returns.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe is forwarded here. The end is reported through
        // clearView, because the idle call can carry a null holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemStateListener) {
                ItemStateListener itemViewHolder = (ItemStateListener) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity in case the row was faded during the gesture.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ItemStateListener) {
            ItemStateListener itemViewHolder = (ItemStateListener) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, float dX,
                                  float dY, int actionState,
                                  boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The row has already been swiped out of view, and the listener receives its position to
        // act on.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * When this is false, drags must be started another way, for example by calling
     * ItemTouchHelper.startDrag.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }
}
