/*
 * Lists sound types in a RecyclerView, with each row showing an icon, a name and a selection mark,
 * and reports taps to the listener it was given. The selection is tracked through four public
 * fields: the last and current holder and item. resetSelection uses these fields to hide the old
 * mark, show the new one, and update each item's checked flag. When position 0 is bound while no
 * current item is set, it becomes the selection.
 */
package com.example.changevoice.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.changevoice.model.AudioItem;
import com.qwert.cn.R;

import java.util.List;

public final class SoundTypeAdapter extends RecyclerView.Adapter {
    private List<AudioItem> types;
    private Context context;
    /**
     * resetSelection reads these four fields, and each may be null until it is set. The current
     * pair is first set when position 0 is bound.
     */
    public ViewHolder lastHolder;
    public AudioItem lastType;
    public ViewHolder currentHolder;
    public AudioItem currentType;
    OnItemClickListener listener;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only this ViewHolder type.
        final ViewHolder viewHolder = (ViewHolder) holder;

        Log.d("SoundTypeRecycleAdapter", "onBindViewHolder: " + holder + ", " + position);

        final AudioItem audioItem = types.get(position);
        viewHolder.icon.setImageResource(audioItem.iconRes);
        viewHolder.nameText.setText(audioItem.name);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // This handler changes no selection state itself. It only forwards the holder and
                // the item.
                listener.onItemClick(viewHolder, audioItem);
            }
        });
        // Position 0 is the current item, held by the holder that shows it now. Only its first
        // bind marks it; later binds keep the user's pick.
        if (position == 0) {
            boolean firstBind = currentType == null;
            currentHolder = viewHolder;
            currentType = audioItem;
            if (firstBind) {
                resetSelection();
            }
        }
        // The mark follows the item, so a recycled row shows its own item's state.
        viewHolder.selectIcon.setVisibility(audioItem.checked ? View.VISIBLE : View.INVISIBLE);
    }

    public SoundTypeAdapter(List<AudioItem> types, Context context, OnItemClickListener listener) {
        Log.d("SoundTypeRecycleAdapter", "SoundTypeRecycleAdapter: ");
        this.types = types;
        this.context = context;
        this.listener = listener;
    }

    public final void resetSelection() {
        Log.d("SoundTypeRecycleAdapter", "resetNormalRecord: ");
        // A pair takes part only when both its holder and its item are set. With only the current
        // pair set, just the new mark is shown.
        if (lastHolder != null && lastType != null) {
            lastHolder.selectIcon.setVisibility(View.INVISIBLE);
            lastType.checked = false;
        }
        if (currentHolder != null && currentType != null) {
            currentHolder.selectIcon.setVisibility(View.VISIBLE);
            currentType.checked = true;
        }
    }

    @Override
    public final int getItemCount() {
        return types.size();
    }


    /**
     * Every row uses the same layout, and viewType is not consulted.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_sound_type, parent, false);
        ViewHolder holder = new ViewHolder(inflate);
        Log.d("SoundTypeRecycleAdapter", "onCreateViewHolder: " + holder + ", " + 0);
        return holder;
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        public ImageView selectIcon;
        TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_type);
            selectIcon = itemView.findViewById(R.id.iv_select);
            nameText = itemView.findViewById(R.id.tv_sound_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ViewHolder holder, AudioItem item);
    }
}
