/*
 * Shows the play queue and tracks which entry is current, both as an index and as the Song itself,
 * so the index can be found again after the list changes. Taps, overflow menu choices, removals
 * and reorders are reported to the QueueListener passed in. A touch on a row's drag handle asks
 * the DragStarter to begin a drag. Removals and moves only change the list when
 * listener.isQueueEditable() is true. After each change the adapter recomputes the current index
 * and reports it through playPosition, passing true only when the current song itself was removed.
 */
package com.renroRix.musicplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroRix.musicplayer.itemtouch.DragStarter;
import com.renroRix.musicplayer.itemtouch.ItemMoveListener;
import com.renroRix.musicplayer.itemtouch.ItemStateListener;
import com.renroRix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;

public class QueueAdapter extends RecyclerView.Adapter implements ItemMoveListener {
    private static final String TAG = QueueAdapter.class.getSimpleName() + "wav9";
    private Context context;
    private QueueListener listener;
    private ArrayList<Song> songs;
    private int currentPosition;
    private Song currentSong;

    private final DragStarter dragStarter;

    /**
     * Its ItemStateListener callbacks tint the row light grey and then reset it to transparent.
     */
    public static class QueueViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {
        public TextView titleText, artistText, durationText;
        public ImageView handleImage;
        ImageButton overflowButton;

        public QueueViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            artistText = (TextView) itemView.findViewById(R.id.txt_artist);
            durationText = (TextView) itemView.findViewById(R.id.txt_duration);
            handleImage = (ImageView) itemView.findViewById(R.id.handle);
            overflowButton = (ImageButton) itemView.findViewById(R.id.imageButton_overflow_queue);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Both values must describe the same entry, since later removals and moves find the index
     * again from the song.
     */
    public void setCurrent(int position, Song currentSong) {
        this.currentPosition = position;
        this.currentSong = currentSong;
    }

    /**
     * position must be a valid index into songs, unless the list is empty: then no song is current.
     */
    public QueueAdapter(Context context, ArrayList<Song> songs, DragStarter dragStarter, int position, QueueListener listener) {
        this.context = context;
        this.songs = songs;
        this.dragStarter = dragStarter;
        currentPosition = position;
        this.listener = listener;
        this.currentSong = songs.isEmpty() ? null : songs.get(position);
    }

    public interface QueueListener {
        void onSongSelected(int position);
        void playPosition(int position, boolean play);
        void onSongRemoved(Song removed);
        boolean isQueueEditable();
        void onQueueEmpty();
        void onOverflowAction(Song song, MenuItem item, View view, int position);
    }

    @SuppressLint("ClickableViewAccessibility")
    public QueueViewHolder createQueueViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_row, parent, false);
        final QueueViewHolder holder = new QueueViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The listener is told first, then the adapter records the tapped row and its song
                // as current.
                listener.onSongSelected(position);
                currentPosition = position;
                currentSong = songs.get(position);
            }
        });

        holder.handleImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Finger down on the handle starts the drag; returning false leaves the event to
                // the view's other handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    dragStarter.startDrag(holder);
                }
                return false;
            }
        });
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(wrapper, holder.overflowButton);
                popupMenu.getMenuInflater().inflate(R.menu.overflow_queue, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The position was read when the menu opened, so the song handed over is
                        // the one shown at that moment.
                        listener.onOverflowAction(songs.get(position), item, holder.overflowButton, position);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        return holder;
    }

    /**
     * Only title and artist are set; the duration view keeps whatever the layout gives it.
     */
    public void bindQueueViewHolder(QueueViewHolder holder, final int position) {
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
    }

    public void removeItem(int position) {
        if (listener.isQueueEditable()) {
            Song removed = songs.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one are rebound, since each of their positions dropped by
            // one.
            notifyItemRangeChanged(position, songs.size());
            listener.onSongRemoved(removed);
            if (!songs.isEmpty()) {
                // When the current song itself is removed, the next song slides into the same
                // index and is played; if the removed song was last, playback wraps to index 0.
                // Example: with five songs and current 4, removing 4 leaves four songs, and since
                // 4 > 3, position 0 is played.
                if (position == currentPosition) {
                    if (currentPosition <= songs.size() - 1) {
                        listener.playPosition(currentPosition ,true);
                    } else {
                        listener.playPosition(0 ,true);
                        currentPosition = 0;
                    }
                    currentSong = songs.get(currentPosition);
                } else {
                    // Otherwise the current song is found again through Song.equals: removing
                    // index 1 while current is 3 moves it to 2, which is passed with play set to
                    // false.
                    currentPosition = songs.indexOf(currentSong);
                    listener.playPosition(currentPosition, false);
                }
            } else {
                // When the last song is removed, the listener is told through onQueueEmpty instead
                // of playPosition.
                listener.onQueueEmpty();
            }
        } else {
            // When the queue cannot be edited, rebinding brings a swiped row back into place.
            notifyItemChanged(position);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (listener.isQueueEditable()) {
            // The two entries are exchanged. Example: moving 2 to 3 swaps them, and if the current
            // song was at 2, indexOf then finds it at 3.
            Collections.swap(songs, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            currentPosition = songs.indexOf(currentSong);
            listener.playPosition(currentPosition, false);
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Replaces the list without a notify call and keeps currentPosition and currentSong as they
     * were.
     */
    public QueueAdapter setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        return QueueAdapter.this;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        QueueViewHolder holder = (QueueViewHolder) viewHolder;
        bindQueueViewHolder(holder, position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQueueViewHolder(parent, viewType);
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    /**
     * Rebinds one row so it shows the song now held at that position.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * A swipe goes through removeItem, so it gets the same editable check and current-song
     * handling.
     */
    @Override
    public void onItemDismiss(int position) {
        removeItem(position);
    }
}
