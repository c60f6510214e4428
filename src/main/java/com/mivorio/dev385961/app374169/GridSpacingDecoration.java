/*
 * Gives every grid cell an equal margin on all sides.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves the same gap, given in dp, around every cell of a grid. */
class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfGap;

    GridSpacingDecoration(Context context, float spacingDp) {
        // Half the gap goes on each side of every cell, so two neighbours end up a full gap apart.
        // Example: 8 dp at density 2.0 is 16 px, so halfGap is 8 px and the edges of the grid get
        // 8 px.
        halfGap = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfGap, halfGap, halfGap, halfGap);
    }
}
