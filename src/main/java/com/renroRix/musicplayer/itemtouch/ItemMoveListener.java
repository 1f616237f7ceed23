package com.renroRix.musicplayer.itemtouch;

/**
 * Item move listener for recycler view item drag.
 *
 */
public interface ItemMoveListener {
    /**
     * The return value is ignored by SwipeDragCallback, which accepts the move anyway.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called with the same position for either swipe direction.
     */
    void onItemDismiss(int position);
}
