package com.renroRix.musicplayer.itemtouch;

/**
 * Item state listener for recycler view item reorder.
 *
 */
public interface ItemStateListener {
    /**
     * Called for every non-idle action state, drag or swipe alike.
     */
    void onItemSelected();
    /**
     * Called after the item view's alpha has been reset to 1.
     */
    void onItemClear();
}
