package com.renroRix.musicplayer;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes each item takes exactly one column of a grid with spanCount columns.
        int column = position % spanCount; // item column
        if (includeEdge) {
            // With spanCount 3 and spacing 12, left/right come out as 12/4, 8/8 and 4/12. Each
            // inner gap sums to exactly spacing despite integer division, for example 4+8=12.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * (1f / spanCount) * spacing
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // Outer sides get 0 here. With spanCount 3 and spacing 12, left/right are 0/8, 4/4 and
            // 8/0, and the first row gets no top offset.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
