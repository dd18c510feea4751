/*
 * Lists videos in a RecyclerView with title, duration, size and a thumbnail, and tints a strip on
 * each row from the thumbnail's palette. A tap opens the player with the row index and the full
 * integer list, unless a contextual action mode is active, in which case taps toggle the row's
 * selection instead. A long press starts that action mode, and its callback owns the shared
 * multiSelect flag and selectedItems list, clearing both when the mode starts and when it ends and
 * then rebinding every row so the check marks reset. The menu actions share, hide or delete the
 * selection through the library fragment, the database and the home activity.
 */
package com.fenrovio.videoplayer.videos_list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenrovio.videoplayer.Activity_Home;
import com.fenrovio.videoplayer.Activity_Player;
import com.fenrovio.videoplayer.Fragment_MyLibrary;
import com.fenrovio.videoplayer.R;
import com.fenrovio.videoplayer.helper.DatabaseClass;

import java.util.ArrayList;

public class AdapterVideos extends RecyclerView.Adapter<AdapterVideos.MyViewHolder> {

    ActionMode actionMode;
    public ArrayList<ModelVideos> modelVideosList = new ArrayList<>();
    public ArrayList<Integer> modelVideosAllArray = new ArrayList<>();
    RecyclerView recyclerView;

    private Context context;

    /**
     * True only between the action mode's creation and its destruction, and decides whether a tap
     * plays the video or selects it.
     */
    private boolean multiSelect = false;
    /**
     * Membership is tested by comparing getId() values, and the list is emptied whenever an action
     * mode starts or ends.
     */
    private ArrayList<ModelVideos> selectedItems = new ArrayList<>();

    DatabaseClass database;

    Fragment_MyLibrary fragment_myLibrary;
    RequestManager glide;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, imgView_check;
        TextView tv_title, tv_resolution, tv_duration;
        LinearLayout linlay_color;
        CardView cardView;

        public MyViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.imgView_thumb);
            tv_title = v.findViewById(R.id.tv_title);
            tv_resolution = v.findViewById(R.id.tv_resolution);
            tv_duration = v.findViewById(R.id.tv_duration);
            cardView = v.findViewById(R.id.cardView_itemVideo);
            imgView_check = v.findViewById(R.id.imgView_check);
            linlay_color = v.findViewById(R.id.linlay1);
        }

        /**
         * Toggles the item at the given adapter position, updates this holder's check mark and
         * writes the mode title as selected count over total, for example "3/12" after a third
         * pick among twelve rows. actionMode must already be set, because the title is written
         * unconditionally.
         */
        public void select(final int position) {
            Log.d("select", "" + position);
            boolean containsThis = false;

            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).getId() == modelVideosList.get(position).getId()) {
                    containsThis = true;
                    break;
                }
            }

            if (containsThis == true) {
                Log.d("select", position + " deselected");
                selectedItems.remove(modelVideosList.get(position));
                imgView_check.setVisibility(View.GONE);
                // Removing the last selected item finishes the mode, which runs
                // onDestroyActionMode and resets selection state for the whole list.
                if (selectedItems.size() == 0 && actionMode != null) {
                    actionMode.finish();
                }
            } else {
                selectedItems.add(modelVideosList.get(position));
                imgView_check.setVisibility(View.VISIBLE);
                Log.d("select", position + " selected");
            }

            actionMode.setTitle(selectedItems.size() + "/" + modelVideosList.size());
        }

    }

    public AdapterVideos(
            ArrayList<ModelVideos> modelVideosList,
            ArrayList<Integer> modelVideosAllArray,
            Context context,
            RecyclerView recyclerView,
            Fragment_MyLibrary fragment
    ) {
        this.context = context;
        this.modelVideosList = modelVideosList;
        this.modelVideosAllArray = modelVideosAllArray;
        this.recyclerView = recyclerView;
        // Database helper used by the hide action to record hidden videos and drop their history
        // entries.
        database = new DatabaseClass(context);
        this.fragment_myLibrary = fragment;
        glide = Glide.with(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.row_videos, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AdapterVideos.MyViewHolder holder, int position) {
        final ModelVideos m = modelVideosList.get(position);

        holder.tv_title.setText(m.getTitle());
        holder.tv_duration.setText(m.getDuration());
        holder.tv_resolution.setText(m.getSize());

        // The video's data path is loaded as a bitmap so the listener receives a Bitmap that
        // Palette can analyse.
        Glide.with(context)
                .load(m.getData())
                .asBitmap()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .listener(new RequestListener<String, Bitmap>() {

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFirstResource, boolean isMemoryCache) {
                        // This colour is kept only when Glide hands over a null or recycled
                        // bitmap; otherwise it is replaced below.
                        int bgColor = 13158600;
                        if (resource != null && !resource.isRecycled()) {
                            Palette palette = Palette.from(resource).generate();
                            int defaultColor = ContextCompat.getColor(context, R.color.colorPrimary);
                            bgColor = defaultColor;

                            int vibrant = palette.getVibrantColor(defaultColor);
                            int lightVibrant = palette.getLightVibrantColor(defaultColor);
                            int darkVibrant = palette.getDarkVibrantColor(defaultColor);
                            int muted = palette.getMutedColor(defaultColor);
                            int lightMuted = palette.getLightMutedColor(defaultColor);
                            int darkMuted = palette.getDarkMutedColor(defaultColor);

                            // Each palette getter returns the default when that swatch is missing,
                            // so a swatch counts as found only if its colour differs from
                            // colorPrimary. The preference order is dark vibrant, dark muted,
                            // muted, light vibrant, vibrant, light muted. For example, if only a
                            // muted swatch exists, darkVibrant and darkMuted both equal the
                            // default, so muted is chosen; if no swatch exists, the strip stays
                            // colorPrimary.
                            if (darkVibrant != defaultColor) {
                                bgColor = darkVibrant;
                            } else if (darkMuted != defaultColor) {
                                bgColor = darkMuted;
                            } else if (muted != defaultColor) {
                                bgColor = muted;
                            } else if (lightVibrant != defaultColor) {
                                bgColor = lightVibrant;
                            } else if (vibrant != defaultColor) {
                                bgColor = vibrant;
                            } else if (lightMuted != defaultColor) {
                                bgColor = lightMuted;
                            }
                        }
                        holder.linlay_color.setBackgroundColor(bgColor);
                        // 204 out of 255 makes the strip about 80% opaque.
                        holder.linlay_color.getBackground().setAlpha(204);
                        // Returning false lets Glide go on and place the bitmap into imageView.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide, and the strip is not
                        // recoloured here.
                        return false;
                    }
                })
                .into(holder.imageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int adapterPosition = holder.getAdapterPosition();

                // NO_POSITION means the holder is no longer bound to an item, so the tap is
                // dropped; the position is read now because the row may have moved since binding.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (multiSelect) {
                        holder.select(adapterPosition);
                    } else {
                        Intent i = new Intent(v.getContext(), Activity_Player.class);
                        i.putExtra("video", adapterPosition);
                        i.putIntegerArrayListExtra("array", modelVideosAllArray);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        v.getContext().startActivity(i);
                    }
                }

            }
        });

        // The check mark is recomputed on every bind because holders are recycled, so without this
        // step a reused row could show the check of a different item.
        boolean containsThis = false;
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).getId() == m.getId()) {
                containsThis = true;
                break;
            }
        }

        if (containsThis == false) {
            holder.imgView_check.setVisibility(View.GONE);
        } else {
            holder.imgView_check.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int adapterPosition = holder.getAdapterPosition();

                // Starting the mode runs onCreateActionMode, which turns multiSelect on; when it
                // is on, the long-pressed row becomes the first selection, and returning true
                // consumes the press so no ordinary click follows.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallbacks);
                    if (multiSelect) {
                        holder.select(adapterPosition);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return modelVideosList.size();
    }

    /**
     * Does nothing when no action mode has been started.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            multiSelect = true;
            // Every new mode begins with an empty selection, so picks from an earlier mode never
            // carry over.
            selectedItems.clear();
            actionMode.getMenuInflater().inflate(R.menu.frag_lib_item_options, menu);

            // The share group is hidden on API 24 and above, and the delete group is hidden on API
            // 19 and 20 (KITKAT and KITKAT_WATCH).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                menu.setGroupVisible(R.id.shareGroup, false);
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
                menu.setGroupVisible(R.id.deleteGroup, false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.options_share) {
                // Zero or one selected item passes false and two or more pass true, together with
                // the selection list.
                if (selectedItems.size() <= 1) {
                    fragment_myLibrary.shareFile(false, selectedItems);
                } else {
                    fragment_myLibrary.shareFile(true, selectedItems);
                }
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.options_hide) {

                ((Activity_Home) context).showHiddenMessage();

                // For each selected item, the fragment is told it was hidden, its id, title,
                // bitmap path and date are stored as hidden data and its history entry is deleted;
                // the cover slide is then stopped, history is repopulated and the slide is
                // restarted, so that refresh runs once per item.
                for (int i = 0; i < selectedItems.size(); i++) {
                    fragment_myLibrary.justHidden(selectedItems.get(i));
                    database.insertHiddenData(
                            selectedItems.get(i).getId(),
                            selectedItems.get(i).getTitle(),
                            selectedItems.get(i).getBmpPath(),
                            selectedItems.get(i).getDateTaken()
                    );
                    database.deleteAHistoryData(selectedItems.get(i).getId());
                    ((Activity_Home) context).stopCoverSlide();
                    ((Activity_Home) context).populateHistoryData();
                    ((Activity_Home) context).runCoverSlide();
                }

                // Every branch uses selectedItems before calling finish, because finishing runs
                // onDestroyActionMode, which clears the list.
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.options_delete) {
                fragment_myLibrary.deleteVidFiles(selectedItems);
                mode.finish();
                return true;
            } else {
                mode.finish();
                return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // notifyDataSetChanged rebinds every row, so each check mark is recomputed against the
            // now empty selection and hidden.
            multiSelect = false;
            selectedItems.clear();
            notifyDataSetChanged();
        }
    };
}
