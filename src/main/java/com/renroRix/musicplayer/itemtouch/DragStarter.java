package com.renroRix.musicplayer.itemtouch;

import android.support.v7.widget.RecyclerView;

/**
 * Item drag start listener.
 *
 */
public interface DragStarter {
    /**
     * Called with the holder whose drag should begin.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
