package com.example.changevoice;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    //列数
    private int columnCount = 4;
    private int baseSpacing;
    private int availableWidth;
    //一倍间距
    private final int spacing;
    //实际间距
    private final int step;

    /**
     * availableWidth is the width left after the margins. With 120, spacing is 30 and step is 40,
     * so the left offsets by column are 0, 10, 20 and 30. Each column moves about availableWidth/12
     * further.
     */
    public GridSpacingItemDecoration(int baseSpacing, int availableWidth) {
        this.baseSpacing = baseSpacing;
        this.availableWidth = availableWidth;
        this.spacing = availableWidth / 4;
        this.step = availableWidth / 3;
    }


    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Positions wrap every columnCount items. A child with NO_POSITION (-1) gives remainder
        // -1, matches no branch, and leaves outRect as it was.
        if (position % columnCount == 0) {
            outRect.left = 0;
        } else if (position % columnCount == 1) {
            outRect.left = step - spacing;
        } else if (position % columnCount == 2) {
            outRect.left = (step - spacing) * 2;
        } else if (position % columnCount == 3) {
            outRect.left = spacing;
        }


    }

}
