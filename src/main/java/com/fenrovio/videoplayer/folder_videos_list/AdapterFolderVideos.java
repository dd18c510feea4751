/*
 * Binds a list of ModelVideos to rows of row_foldervideos, showing each video's title, its size
 * and duration, and a thumbnail. The constructor resolves the theme's iconPlaceholder once so
 * every bind can reuse it. onCreateViewHolder inflates a row and MyViewHolder caches its views,
 * then onBindViewHolder fills them from the item at that position. Tapping a row starts
 * Activity_Player with the row's position and the whole modelAllContentList.
 */
package com.fenrovio.videoplayer.folder_videos_list;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenrovio.videoplayer.Activity_Player;
import com.fenrovio.videoplayer.R;
import com.fenrovio.videoplayer.videos_list.ModelVideos;

import java.util.ArrayList;

public class AdapterFolderVideos extends RecyclerView.Adapter<AdapterFolderVideos.MyViewHolder> {
    public ArrayList<ModelVideos> modelVideosList = new ArrayList<>();
    /**
     * Integer list passed unchanged to the player on every click; it plays no part in display, and
     * getItemCount depends only on modelVideosList.
     */
    public ArrayList<Integer> modelAllContentList = new ArrayList<>();
    private Context context;
    RecyclerView recyclerView;
    int placeholderResId;

    public AdapterFolderVideos(ArrayList<ModelVideos> modelVideosList, ArrayList<Integer> modelAllContentList, Context context, RecyclerView recyclerView) {
        this.context = context;
        this.modelVideosList = modelVideosList;
        this.modelAllContentList = modelAllContentList;
        this.recyclerView = recyclerView;
        // Reads the theme's iconPlaceholder attribute; getResourceId yields 0 when the theme does
        // not define it, and the TypedArray is recycled at once because only the id is kept.
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{R.attr.iconPlaceholder});
        placeholderResId = array.getResourceId(0, 0);
        array.recycle();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_foldervideos, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ModelVideos vod = modelVideosList.get(position);

        holder.tv_title.setText(vod.getTitle());
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The position is read at click time rather than taken from bind, because rows can
                // shift after binding. NO_POSITION means the holder is being removed or the data
                // changed without a layout pass, so the tap is ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    Intent intent = new Intent(view.getContext(), Activity_Player.class);
                    // The row at index 2 sends video=2, together with the full integer list under
                    // "array".
                    intent.putExtra("video",adapterPosition);
                    intent.putIntegerArrayListExtra("array", modelAllContentList);
                    // SINGLE_TOP reuses the player if it is already on top of the task instead of
                    // stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    view.getContext().startActivity(intent);
                }
            }
        });
        // getSize and getDuration are joined with " | " into one label.
        holder.tv_sizedur.setText(vod.getSize() + " | " + vod.getDuration());
        // An empty path means the model carries a ready bitmap, which is set directly. Otherwise
        // Glide loads the path, shows the placeholder meanwhile, and caches the transformed result
        // on disk.
        if (vod.getBmpPath().equals("")) {
            holder.imageView.setImageBitmap(vod.getBmp());
        } else {
            Glide.with(context)
                    .load(vod.getBmpPath())
                    .placeholder(placeholderResId)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return modelVideosList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tv_title, tv_sizedur;
        CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.imgView_thumb);
            this.tv_title = view.findViewById(R.id.tv_title);
            this.tv_sizedur = view.findViewById(R.id.tv_sizedur);
            this.cardView = view.findViewById(R.id.cardView_itemFolderVideos);
        }
    }
}
