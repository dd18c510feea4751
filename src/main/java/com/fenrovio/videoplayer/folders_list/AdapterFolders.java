/*
 * Shows folders as cards, each with its name, an item count and four thumbnails loaded from the
 * strings in ModelFolders. The constructor resolves the theme's placeholder drawable once.
 * onBindViewHolder reads the folder at the bound position and starts four separate Glide loads,
 * which share that placeholder and disk cache strategy. Tapping a card opens Activity_FolderVideos
 * with the folder's path and name as extras.
 */
package com.fenrovio.videoplayer.folders_list;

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
import com.fenrovio.videoplayer.R;
import com.fenrovio.videoplayer.folder_videos_list.Activity_FolderVideos;

import java.util.ArrayList;

public class AdapterFolders extends RecyclerView.Adapter<AdapterFolders.MyViewHolder> {
    private Context context;
    RecyclerView recyclerView;

    public ArrayList<ModelFolders> modelFoldersList = new ArrayList<>();
    int placeholderResId;

    @NonNull
    @Override
    public AdapterFolders.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_folders, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ModelFolders folder = modelFoldersList.get(position);
        holder.tv_title.setText(folder.getName());
        // getTotal is appended to a fixed label, so a total of 7 shows as "7 items".
        holder.tv_total.setText(folder.getTotal() + " items");

        // Each slot gets its own request. Glide replaces an earlier request on the same ImageView,
        // so a recycled row stops loading the previous folder's thumbnails.
        Glide.with(context)
                .load(folder.getBmp1())
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imgView1);
        Glide.with(context)
                .load(folder.getBmp2())
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imgView2);
        Glide.with(context)
                .load(folder.getBmp3())
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imgView3);
        Glide.with(context)
                .load(folder.getBmp4())
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imgView4);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The position is only checked here and is not used for lookup: the extras come
                // from the folder captured when this row was bound. NO_POSITION occurs while the
                // holder is being removed, and then the tap does nothing.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    Intent intent = new Intent(view.getContext(), Activity_FolderVideos.class);
                    // The receiving screen must read the same key strings, "folderPath" and
                    // "folderName".
                    intent.putExtra("folderPath", folder.getPath());
                    intent.putExtra("folderName", folder.getName());
                    // SINGLE_TOP reuses Activity_FolderVideos if it is already on top rather than
                    // pushing another instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    view.getContext().startActivity(intent);

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return modelFoldersList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imgView1, imgView2, imgView3, imgView4;
        TextView tv_title, tv_total;
        CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            this.imgView1 = view.findViewById(R.id.imgView_thumb1);
            this.imgView2 = view.findViewById(R.id.imgView_thumb2);
            this.imgView3 = view.findViewById(R.id.imgView_thumb3);
            this.imgView4 = view.findViewById(R.id.imgView_thumb4);
            this.tv_title = view.findViewById(R.id.tv_title);
            this.tv_total = view.findViewById(R.id.tv_noOfItems);
            this.cardView = view.findViewById(R.id.cardView_itemFolder);
        }
    }

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to that list appear
     * once the adapter is notified.
     */
    public AdapterFolders(ArrayList<ModelFolders> modelFoldersList, Context context, RecyclerView recyclerView) {
        this.context = context;
        this.modelFoldersList = modelFoldersList;
        this.recyclerView = recyclerView;
        // Same theme lookup as the video adapter; the id is 0 if iconPlaceholder is undefined.
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{R.attr.iconPlaceholder});
        placeholderResId = array.getResourceId(0, 0);
        array.recycle();
    }
}
