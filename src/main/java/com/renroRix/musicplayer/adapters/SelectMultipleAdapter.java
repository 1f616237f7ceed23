/*
 * Lists songs by title with a checkbox on each row, and tapping a row flips its selection.
 * Selection state lives in SelectableAdapter and is keyed by position. A click calls
 * toggleSelection, which records the change and notifies the adapter, and the rebind that follows
 * sets the checkbox from isSelected. The song list is kept by reference, so getItems returns the
 * same list the caller passed in.
 */
package com.renroRix.musicplayer.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.model.Song;

import java.util.ArrayList;

public class SelectMultipleAdapter extends SelectableAdapter{

    private static final String TAG = "a";
    /**
     * Row i shows items.get(i), and the list's size is the item count.
     */
    private ArrayList<Song> items;

    public SelectMultipleAdapter(ArrayList<Song> items){
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public ArrayList<Song> getItems() {
        return items;
    }

    public static class SelectViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        CheckBox checkBox;

        public SelectViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txt_select);
            checkBox = (CheckBox) itemView.findViewById(R.id.select_checkBox);
        }
    }

    public SelectMultipleAdapter.SelectViewHolder createHolder(final ViewGroup parent, int viewType){

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_multiple, parent, false);
        final SelectMultipleAdapter.SelectViewHolder holder = new SelectMultipleAdapter.SelectViewHolder(view);
        // The listener is attached once per holder, when it is created. It reads the position at
        // click time, so it stays correct as the holder is recycled to other rows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored when getLayoutPosition() gives -1, so a stale holder never
                // toggles a selection.
                int position = holder.getLayoutPosition();
                if (position != RecyclerView.NO_POSITION)
                    toggleSelection(position);
            }
        });
        return holder;
    }

    public void bindItem(SelectMultipleAdapter.SelectViewHolder holder, int position){

        holder.title.setText(items.get(position).getTitle());
        // Set on every bind, because a recycled holder may still carry the checked state of the
        // row it showed before.
        holder.checkBox.setChecked(isSelected(position));

    }

}
