/*
 * Backs a horizontal list of picked images followed by one extra tile for adding another.
 * Positions below the bitmap count show an image with a delete icon, and the position equal to the
 * count shows the add tile. Taps on either are passed to the UploadActionListener. The list is
 * held by reference from the caller, which changes it and then notifies this adapter.
 */
package com.example.changevoice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.qwert.cn.R;

import java.util.List;

public final class UploadAdapter extends RecyclerView.Adapter {
    private List<Bitmap> bitmaps;
    private Context context;
    UploadActionListener listener;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        UploadViewHolder viewHolder = (UploadViewHolder) holder;
        // With three bitmaps the item count is four, so position 3 is the add tile and its delete
        // icon is hidden.
        if (position == bitmaps.size()) {
            viewHolder.uploadImage.setImageResource(R.drawable.upload1);
            viewHolder.deleteIcon.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (listener != null) {
                        listener.onAdd();
                    }
                }
            });
            return;
        }
        Bitmap bitmap = bitmaps.get(position);
        // A holder that showed the add tile keeps no add action.
        holder.itemView.setOnClickListener(null);
        viewHolder.deleteIcon.setVisibility(View.VISIBLE);
        viewHolder.uploadImage.setImageBitmap(bitmap);
        // Reports the position captured at bind time, so the list must be rebound after each
        // removal for the positions to stay correct.
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });
    }


    public UploadAdapter(Context context, List<Bitmap> bitmaps, UploadActionListener listener) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        // One more than the number of bitmaps, to make room for the trailing add tile. An empty
        // list still shows that tile alone.
        return bitmaps.size() + 1;
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_upload_layout, parent, false);
        return new UploadViewHolder(inflate);
    }

    final class UploadViewHolder extends RecyclerView.ViewHolder {
        public final ImageView uploadImage;
        public final ImageView deleteIcon;

        public UploadViewHolder(View itemView) {
            super(itemView);
            uploadImage = itemView.findViewById(R.id.iv_upload);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
        }
    }

    public interface UploadActionListener {
        void onDelete(int position);

        void onAdd();
    }
}
