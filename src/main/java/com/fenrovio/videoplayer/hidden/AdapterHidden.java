/*
 * Binds hidden videos to rows and lets the user pick several to unhide. Two parallel lists arrive
 * from the caller: the row models and the matching video ids, which go to the player with the
 * tapped index. A long press starts an action mode whose callbacks turn selecting on and clear it.
 * Row taps then toggle selection through the view holder, and the Unhide action deletes each
 * chosen video from the hidden table and from both lists at the same index. When the last row
 * goes, the fragment is told to show its empty layout.
 */
package com.fenrovio.videoplayer.hidden;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenrovio.videoplayer.Activity_Player;
import com.fenrovio.videoplayer.Fragment_Hidden;
import com.fenrovio.videoplayer.R;
import com.fenrovio.videoplayer.helper.DatabaseClass;

import java.util.ArrayList;

/**
 * Lists hidden videos. A tap plays the video. A long press starts an action mode for selecting
 * several videos to unhide.
 */
public class AdapterHidden extends RecyclerView.Adapter<AdapterHidden.MyViewHolder> {

    ActionMode actionMode;
    /**
     * Index i in this list and in modelAllContentList describe the same video. Every removal has
     * to hit both lists to keep them aligned.
     */
    public ArrayList<ModelHidden> modelHiddenList = new ArrayList<>();
    public ArrayList<Integer> modelAllContentList = new ArrayList<>();
    RecyclerView recyclerView;

    private Context context;

    /**
     * True only between onCreateActionMode and onDestroyActionMode. It decides whether a tap plays
     * a video or toggles a selection.
     */
    private boolean multiSelect = false;
    /**
     * Holds the model objects themselves, which the Unhide action later finds again in
     * modelHiddenList with indexOf.
     */
    private ArrayList<ModelHidden> selectedItems = new ArrayList<>();

    DatabaseClass database;

    Fragment_Hidden fragment_hidden;
    int placeholderResId;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, imgView_check;
        TextView tv_title, tv_resolution, tv_duration;

        public MyViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.imgView_thumb);
            tv_title = v.findViewById(R.id.tv_title);
            tv_resolution = v.findViewById(R.id.tv_resolution);
            tv_duration = v.findViewById(R.id.tv_duration);
            imgView_check = v.findViewById(R.id.imgView_check);
        }

        /**
         * Toggles this row in selectedItems, matching by id. Removing the last selection ends the
         * action mode.
         */
        public void select(int position) {
            // Selection is checked by video id, not by object, so a row rebound to a new model
            // with the same id still counts as selected.
            boolean containsThis = false;

            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).getId() == modelHiddenList.get(position).getId()) {
                    containsThis = true;
                    break;
                }
            }

            if (containsThis == true) {
                // Removes by the list's equality, which for ModelHidden is the same object taken
                // from modelHiddenList when it was added.
                selectedItems.remove(modelHiddenList.get(position));
                imgView_check.setVisibility(View.GONE);
                if (selectedItems.size() == 0 && actionMode != null) {
                    actionMode.finish();
                }
            } else {
                selectedItems.add(modelHiddenList.get(position));
                imgView_check.setVisibility(View.VISIBLE);
            }

            // Title shows selected/total.
            actionMode.setTitle(selectedItems.size() + "/" + modelHiddenList.size());
        }
    }

    /**
     * The caller's lists are stored, not copied, so unhiding here also changes the lists the
     * fragment holds.
     */
    public AdapterHidden(
            ArrayList<ModelHidden> modelHiddenList,
            ArrayList<Integer> modelAllContentList,
            Context context,
            RecyclerView recyclerView,
            Fragment_Hidden fragment
    ) {
        this.context = context;
        this.modelHiddenList = modelHiddenList;
        this.modelAllContentList = modelAllContentList;
        this.recyclerView = recyclerView;
        database = new DatabaseClass(context);
        this.fragment_hidden = fragment;

        // Reads the drawable that the current theme sets for iconPlaceholder. getResourceId gives
        // 0 when the theme does not set it.
        TypedArray drawableArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.iconPlaceholder});
        // Used by Glide while a video frame is still loading.
        placeholderResId = drawableArray.getResourceId(0, 0);
        drawableArray.recycle();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.row_videos, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AdapterHidden.MyViewHolder holder, int position) {
        final ModelHidden m = modelHiddenList.get(position);

        holder.tv_title.setText(m.getTitle());
        holder.tv_duration.setText(m.getDuration());
        // The resolution text view shows the size string from the model.
        holder.tv_resolution.setText(m.getSize());

        // The thumbnail is a frame of the video file itself.
        Glide.with(context)
                .load(m.getData())
                .placeholder(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.imageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current adapter position is read at tap time, because rows can move after
                // binding.
                int adapterPosition = holder.getAdapterPosition();

                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // While selecting, a tap toggles the row instead of opening the player.
                    if (multiSelect) {
                        holder.select(adapterPosition);
                    } else {
                        // Sends the tapped index together with the whole id list, so the player
                        // receives the list the index refers to. SINGLE_TOP reuses a player that
                        // is already on top instead of stacking another.
                        Intent i = new Intent(v.getContext(), Activity_Player.class);
                        i.putExtra("video", adapterPosition);
                        i.putIntegerArrayListExtra("array", modelAllContentList);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        v.getContext().startActivity(i);
                    }
                }

            }
        });

        // Holders are recycled, so the check mark is set again from selectedItems on every bind.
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

        // Set on every bind, like the click listener, so a recycled holder always acts on its
        // current position.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int adapterPosition = holder.getAdapterPosition();

                // Starting the mode clears the selection and sets multiSelect, then the
                // long-pressed row becomes the first selected item.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallbacks);
                    if (multiSelect) {
                        holder.select(adapterPosition);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return modelHiddenList.size();
    }

    /**
     * Does nothing when no action mode has been started.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * One callback object is shared by every row. Whichever row starts the mode, the state is
     * reset the same way.
     */
    private ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so that select() can update the title and finishActionMode can close the mode
            // from outside.
            actionMode = mode;
            multiSelect = true;
            selectedItems.clear();
            actionMode.getMenuInflater().inflate(R.menu.frag_hidden_item_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes while the mode is open, so there is nothing to refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.options_unhide) {
                // Each video leaves the hidden table and both parallel lists at the same index.
                for (int i = 0; i < selectedItems.size(); i++) {
                    // The row leaves the hidden table first; the two in-memory lists follow.
                    database.deleteAHiddenData(selectedItems.get(i).getId());

                    // For example, with rows [A, B, C] and ids [10, 20, 30], unhiding B finds
                    // index 1 and leaves [A, C] and [10, 30].
                    int posToDel = modelHiddenList.indexOf(selectedItems.get(i));
                    modelHiddenList.remove(posToDel);
                    modelAllContentList.remove(posToDel);
                }
                notifyDataSetChanged();

                // Once no hidden videos remain, the fragment switches to its empty layout.
                if (modelHiddenList.size() == 0) {
                    fragment_hidden.showNullLayout();
                }

                // Finishing runs onDestroyActionMode, which clears the selection and rebinds the
                // rows.
                mode.finish();
                return true;
            } else {
                // Any other action item only closes the mode.
                mode.finish();
                return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Rebinding all rows clears every check mark.
            multiSelect = false;
            selectedItems.clear();
            notifyDataSetChanged();
        }
    };
}
