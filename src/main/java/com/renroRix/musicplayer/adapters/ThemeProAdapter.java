/*
 * Shows the pro themes, each row in a lock, plain or tick state, and applies a tapped theme when
 * its row allows it. Pro themes share the "theme_index" preference with ThemeAdapter by being
 * stored after the basic themes: position p is saved as basic count + p + 1 and read back by
 * subtracting the same amount. The "LOCKED" preference holds a JSON list of positions, and rows
 * whose positions appear in it become selectable. bindItem records each row's state in the tick's
 * tag, and the click handler reads that tag to choose between applying the theme and calling
 * onLockedThemeClicked.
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

import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.activities.ThemeChooserActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ThemeProAdapter extends RecyclerView.Adapter {

    private static final String TAG = "c";
    private TypedArray proThemes;
    private TypedArray proDrawers;
    private int selectedIndex;
    private Context context;
    private ThemeAdapter.ThemeListener listener;
    private ArrayList<Integer> lockedThemes = new ArrayList<>();
    /**
     * Length of the basic theme array, used only to offset pro positions inside the shared
     * theme_index.
     */
    private int themeCount ;


    public ThemeProAdapter(Context context, Dialog dialog){

        this.context = context;
        listener = (ThemeAdapter.ThemeListener) context;
        proThemes = context.getResources().obtainTypedArray(R.array.theme_pro_array);
        proDrawers = context.getResources().obtainTypedArray(R.array.theme_pro_drawer);

        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.theme_array);
        themeCount = typedArray.length();
        typedArray.recycle();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // For example, with 5 basic themes a stored 8 gives 8 - 5 - 1 = 2. A basic index such as 0
        // gives -6, which matches no row, so no pro row shows a tick.
        selectedIndex = preferences.getInt("theme_index", 0) - themeCount - 1;

        Gson gson = new Gson();
        String json = preferences.getString("LOCKED", "");
        Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
        try {
            // A malformed value falls back to an empty list below. A null result is also replaced,
            // so lockedThemes is never null once construction ends.
            lockedThemes = gson.fromJson(json, type);
        }catch (JsonSyntaxException| NumberFormatException ed){
            ed.printStackTrace();
            lockedThemes = new ArrayList<>();
        }
        if (lockedThemes == null)
            lockedThemes = new ArrayList<>();

    }

    public ThemeAdapter.ThemeViewHolder createHolder(final ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theme_row, null);
        final ThemeAdapter.ThemeViewHolder holder = new ThemeAdapter.ThemeViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // Inverse of the constructor's mapping. With 5 basic themes, position 2 is saved
                // as 8.
                int currentPosition = themeCount + position + 1;

                // The tag is set on every bind, so it reflects the row's current state. A row
                // tagged SELECTED matches neither branch, so tapping it does nothing.
                if (holder.tick.getTag().equals("UNLOCKED")) {
                    //unlocked theme
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putInt("theme_index", currentPosition).apply();
                    // A ThemeChooserActivity gets only its window background changed. Any other
                    // context is cast to AppCompatActivity and also has its action bar background
                    // set to the same drawable.
                    if (context instanceof ThemeChooserActivity) {
                        ((ThemeChooserActivity) context).getWindow().getDecorView().setBackgroundResource(proThemes.getResourceId(position, 0));
                    }else {
                        ((android.support.v7.app.AppCompatActivity) context).getWindow().getDecorView().setBackgroundResource(proThemes.getResourceId(position, 0));
                        ((android.support.v7.app.AppCompatActivity) context).getSupportActionBar().setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(context, proThemes.getResourceId(position, 0)));
                    }

                    // The old index is passed to notifyItemChanged() before selectedIndex is
                    // overwritten, then the new one after.
                    notifyItemChanged(selectedIndex);
                    holder.tick.setImageResource(R.drawable.ic_done_white_24dp);
                    holder.tick.setVisibility(View.VISIBLE);
                    selectedIndex = position;
                    notifyItemChanged(position);
                    // true tells the listener that the applied theme is a pro one.
                    listener.onThemeChanged(true);

                }else if (holder.tick.getTag().equals("LOCKED")){
                    // The theme is not applied and the preference is left unchanged; only the
                    // position is handed to the listener.
                    listener.onLockedThemeClicked(position);
                }
            }
        });

        return holder;
    }

    @Override
    public int getItemCount() {
        return proThemes.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ThemeAdapter.ThemeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * The state is decided in three steps, each overriding the one before. Every row starts LOCKED
     * with a lock icon, rows listed in lockedThemes become UNLOCKED with the tick hidden, and the
     * selected row becomes SELECTED with a done icon. All three properties are reset on each bind
     * so that a recycled holder never shows its previous row's state.
     */
    public void bindItem(ThemeAdapter.ThemeViewHolder holder, int position){

        holder.square.setBackgroundResource(proThemes.getResourceId(position, 0));
        holder.tick.setVisibility(View.VISIBLE);
        holder.tick.setTag("LOCKED");
        holder.tick.setImageResource(R.drawable.ic_lock_outline_24dp);

        if (lockedThemes != null) {
            if (lockedThemes.contains(position)) {
                //this theme is unlocked
                holder.tick.setVisibility(View.GONE);
                holder.tick.setTag("UNLOCKED");
            }
        }

        if (selectedIndex == position){
            holder.tick.setVisibility(View.VISIBLE);
            holder.tick.setTag("SELECTED");
            holder.tick.setImageResource(R.drawable.ic_done_white_24dp);
        }
    }

    /**
     * Returns the live list, so changes made by the caller show up on the next bind.
     */
    public ArrayList<Integer> getLockedThemes() {
        return lockedThemes;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Expects a pro position, not a theme_index value. No rows are notified.
     */
    public ThemeProAdapter setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        return this;
    }
}
