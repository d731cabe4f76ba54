/*
 * Adds a 14dp right gap after each item of a RecyclerView except the last, so items are spaced
 * apart with no trailing gap at the end.
 */
package com.example.changevoice;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.changevoice.util2.DensityUtil;
import com.example.changevoice.util2.LogUtil;

public final class UploadRecycleItemDecoration extends RecyclerView.ItemDecoration {
    private Context context;

    public UploadRecycleItemDecoration(Context context) {
        this.context = context;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        String tag = "UploadRecycleItemDecoration";
        LogUtil.info(tag + position);
        // The last adapter position gets no right offset. With five items, positions 0 to 3 get
        // 14dp and position 4 gets none.
        if (position != parent.getAdapter().getItemCount() - 1) {
            outRect.right = DensityUtil.dp2px(context, 14.0f);
        }
    }
}
