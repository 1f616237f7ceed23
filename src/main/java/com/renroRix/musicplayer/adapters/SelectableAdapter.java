/*
 * Keeps the set of selected adapter positions for a RecyclerView adapter and refreshes the
 * affected rows whenever that set changes. Subclasses call toggleSelection on clicks and read
 * isSelected when binding.
 */
package com.renroRix.musicplayer.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = "d";

    /**
     * Holds only selected positions. A deselected key is deleted rather than set to false, so
     * size() equals the number of selected items.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * The keys are copied before clearing so that notifyItemChanged() can still be called for each
     * formerly selected position.
     */
    public void clearSelection() {
        List<Integer> selection = getSelectedItems();
        selectedItems.clear();
        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        // Keys come out in ascending order because SparseBooleanArray keeps them sorted. For
        // example, toggling 5 and then 2 yields [2, 5].
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public boolean isSelected(int position){
        return getSelectedItems().contains(position);
    }
}
