/*
 * Shows watch-history entries in a RecyclerView, each row holding a title and a thumbnail loaded
 * through one shared Glide request manager with a placeholder taken from the theme. Tapping a
 * row's card opens the player activity with that row's current index and the integer list handed
 * in at construction. The constructor stores the caller's lists by reference, so the row count is
 * read from whatever modelHistoryList holds at the time.
 */
package com.fenrovio.videoplayer.history;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenrovio.videoplayer.Activity_Player;
import com.fenrovio.videoplayer.R;

import java.util.ArrayList;

public class AdapterHistory extends RecyclerView.Adapter<AdapterHistory.MyViewHolder> {

    public ArrayList<ModelHistory> modelHistoryList = new ArrayList<>();
    /**
     * Integer list forwarded unchanged to the player as the "array" extra on every tap.
     */
    ArrayList<Integer> modelAllContentList = new ArrayList<>();
    RecyclerView recyclerView;

    private Context context;
    RequestManager glide;
    /**
     * Drawable resource id resolved once from the theme; it is 0 when the theme does not define
     * iconPlaceholder.
     */
    int placeholderResId;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imgView;
        TextView tv_title;
        CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            imgView = view.findViewById(R.id.imgView_thumb);
            tv_title = view.findViewById(R.id.tv_title);
            cardView = view.findViewById(R.id.cardView_itemHistory);
        }
    }

    public AdapterHistory(ArrayList<ModelHistory> modelHistoryList, ArrayList<Integer> modelAllContentList, Context context, RecyclerView recyclerView) {
        this.context = context;
        this.modelHistoryList = modelHistoryList;
        this.modelAllContentList = modelAllContentList;
        this.recyclerView = recyclerView;
        glide = Glide.with(context);

        // The attribute is read from the current theme so each theme can supply its own
        // placeholder, and the TypedArray has to be recycled once the id has been read.
        TypedArray drawableArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.iconPlaceholder});
        placeholderResId = drawableArray.getResourceId(0, 0);
        drawableArray.recycle();
    }

    @Override
    public AdapterHistory.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.row_history, parent, false);

        return new AdapterHistory.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AdapterHistory.MyViewHolder holder, int position) {
        final ModelHistory m = modelHistoryList.get(position);

        holder.tv_title.setText(m.getTitle());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read when the tap happens rather than captured at bind time,
                // because the row may have moved since binding; NO_POSITION means the holder is no
                // longer tied to an item, so the tap is ignored.
                int adapterPosition = holder.getAdapterPosition();

                if (adapterPosition != RecyclerView.NO_POSITION) {
                    Intent i = new Intent(v.getContext(), Activity_Player.class);
                    i.putExtra("video", adapterPosition);
                    i.putIntegerArrayListExtra("array", modelAllContentList);
                    // SINGLE_TOP reuses a player activity already at the top of the task instead
                    // of stacking a second one.
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    v.getContext().startActivity(i);
                }
            }
        });

        glide.load(m.getThumb())
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imgView);
    }

    @Override
    public int getItemCount() {
        return modelHistoryList.size();
    }
}
