/*
 * Robolectric tests that call SwipeDragCallback directly, with no ItemTouchHelper attached, on a
 * RecyclerView that list() builds and lays out so that real view holders exist. A recording
 * ItemMoveListener appends each call it receives to calls. movementFlags checks only return
 * values, and moveAndSwipeReachListener also compares that log. JUnit makes a new instance for
 * each test method, so the log always starts empty.
 */
package com.renroRix.musicplayer.itemtouch;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SwipeDragCallbackTest {

    /**
     * Holds listener calls in arrival order, such as "move 1>0" or "dismiss 2", and is compared as
     * a whole at the end of moveAndSwipeReachListener.
     */
    private final List<String> calls = new ArrayList<>();
    private final ItemMoveListener listener = new ItemMoveListener() {
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            calls.add("move " + fromPosition + ">" + toPosition);
            // Returning false lets the test show that onMove's true result comes from the callback
            // itself and not from the listener.
            return false;
        }

        @Override
        public void onItemDismiss(int position) {
            calls.add("dismiss " + position);
        }
    };

    private static RecyclerView list(RecyclerView.LayoutManager layout) {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        rv.setLayoutManager(layout);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemViewType(int position) {
                // Only row 2 has view type 1. That gives onMove one same-type pair (rows 1 and 0)
                // and one mixed pair (rows 1 and 2).
                return position == 2 ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                // Three one-line rows fit well inside the 2000-pixel height, so the layout binds a
                // holder for every position in both the linear and the grid case.
                return 3;
            }
        });
        // Without this measure and layout no children are attached, and
        // findViewHolderForAdapterPosition would return null in every test.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    // Rule: lists drag vertically and swipe sideways, grids drag every way and never swipe; long-press drag is as constructed.
    @Test
    public void movementFlags() {
        SwipeDragCallback callback = new SwipeDragCallback(listener, false);
        RecyclerView linear = list(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        int flags = callback.getMovementFlags(linear, linear.findViewHolderForAdapterPosition(0));
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END), flags);
        RecyclerView grid = list(new GridLayoutManager(RuntimeEnvironment.getApplication(), 2));
        flags = callback.getMovementFlags(grid, grid.findViewHolderForAdapterPosition(0));
        // The expected grid drag flags use absolute LEFT and RIGHT, while the linear swipe flags
        // use relative START and END, so the two expected values must keep that split.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0), flags);
        assertFalse(callback.isLongPressDragEnabled());
        assertTrue(new SwipeDragCallback(listener, true).isLongPressDragEnabled());
        // Swiping stays enabled overall; grids are kept from swiping only by their zero swipe
        // flags.
        assertTrue(callback.isItemViewSwipeEnabled());
    }

    // Rule: onMove hands same-type moves on (accepted whatever the listener says) and refuses mixed types; onSwiped dismisses.
    @Test
    public void moveAndSwipeReachListener() {
        SwipeDragCallback callback = new SwipeDragCallback(listener, true);
        RecyclerView rv = list(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        assertTrue(callback.onMove(rv, rv.findViewHolderForAdapterPosition(1), rv.findViewHolderForAdapterPosition(0)));
        // No listener call happens here, which the single move entry in the final log confirms.
        assertFalse(callback.onMove(rv, rv.findViewHolderForAdapterPosition(1), rv.findViewHolderForAdapterPosition(2)));
        // Both START and END lead to a dismiss of that adapter position.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        callback.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        assertEquals(Arrays.asList("move 1>0", "dismiss 2", "dismiss 0"), calls);
    }
}
