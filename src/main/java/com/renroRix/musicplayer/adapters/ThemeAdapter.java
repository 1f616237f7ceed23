/*
 * Shows the basic themes as swatch rows, marks the current one with a tick and some rows with a
 * badge, and applies a theme when its row is tapped. The current index is read from the
 * "theme_index" preference at construction. A tap writes the new index back to that preference and
 * repaints the hosting activity's window background, plus the navigation view when the host is
 * MainActivity. It then moves the tick by notifying the old and new rows, tells the ThemeListener,
 * and closes the dialog. The context is cast to ThemeListener at construction and to an activity
 * on every tap.
 */
package com.renroRix.musicplayer.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.activities.MainActivity;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter {

    /**
     * Background resource for each theme. Its length sets the item count, and drawers is read at
     * the same positions, so drawers needs at least as many entries.
     */
    private TypedArray themes;
    private TypedArray drawers;
    private Context context;
    private int selectedIndex;
    private ThemeListener listener;
    private Dialog dialog;
    /**
     * Positions 1 to 4 show a badge. The badge only changes the display: a tap on those rows
     * applies the theme the same way as on any other row.
     */
    private ArrayList<Integer> proBadgeIndexes;

    public ThemeAdapter(final Context context, Dialog dialog){
        this.context = context;
        listener = (ThemeListener) context;
        this.dialog = dialog;
        themes = context.getResources().obtainTypedArray(R.array.theme_array);
        drawers = context.getResources().obtainTypedArray(R.array.theme_drawer_back);
        selectedIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("theme_index", 0);

        proBadgeIndexes = new ArrayList<>();
        proBadgeIndexes.add(1);
        proBadgeIndexes.add(2);
        proBadgeIndexes.add(3);
        proBadgeIndexes.add(4);

    }

    public ThemeViewHolder createHolder(final ViewGroup viewGroup, int viewType){

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theme_row, null);
        final ThemeViewHolder holder = new ThemeViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = holder.getAdapterPosition();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The position is stored as it is. ThemeProAdapter reads the same key and offsets
                // it by this list's length plus one.
                preferences.edit().putInt("theme_index", position).apply();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).getWindow().getDecorView().setBackgroundResource(themes.getResourceId(position, 0));
                    ((MainActivity) context).getNavigationView().setBackgroundResource(drawers.getResourceId(position, 0));
                } else {
                    ((android.support.v7.app.AppCompatActivity) context).getWindow().getDecorView().setBackgroundResource(themes.getResourceId(position, 0));
                }

                // The previous index goes to notifyItemChanged() before it is replaced, and the new
                // position after.
                notifyItemChanged(selectedIndex);
                // Shows the tick on the tapped row at once. The rebind from
                // notifyItemChanged(position) then sets it again from selectedIndex.
                holder.tick.setVisibility(View.VISIBLE);
                selectedIndex = position;
                notifyItemChanged(position);
                // false marks a basic theme; ThemeProAdapter passes true.
                listener.onThemeChanged(false);

                // A null dialog is allowed, and then nothing is dismissed.
                if (dialog != null) dialog.dismiss();

            }
        });

        return holder;
    }

    @Override
    public int getItemCount() {
        return themes.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ThemeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public void bindItem(ThemeViewHolder holder, int position){

        holder.square.setBackgroundResource(themes.getResourceId(position, 0));
        // Tick and badge are set in both branches so that a recycled holder does not keep the
        // state of its previous row.
        if (selectedIndex == position)
            holder.tick.setVisibility(View.VISIBLE);
        else
            holder.tick.setVisibility(View.GONE);

        if (proBadgeIndexes.contains(position)){
            holder.badge.setVisibility(View.VISIBLE);
        }else {
            holder.badge.setVisibility(View.GONE);
        }

    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Changes only the stored index and notifies no rows, so the tick moves only when rows are
     * next bound. Returns this for chaining.
     */
    public ThemeAdapter setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        return this;
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder{

        public View square;
        public ImageView tick;
        TextView badge;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            square = itemView.findViewById(R.id.theme_row_square);
            tick = (ImageView) itemView.findViewById(R.id.tick_image);
            badge = (TextView) itemView.findViewById(R.id.txt_theme_stick);

        }
    }

    /**
     * onLockedThemeClicked is called by ThemeProAdapter for rows tagged LOCKED.
     */
    public interface ThemeListener {
        void onThemeChanged(boolean isPro);
        void onLockedThemeClicked(int position);
    }
}
