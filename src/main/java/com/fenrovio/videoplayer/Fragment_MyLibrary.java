/*
 * Shows the device's videos in a grid, loading them from the media store on a background task, and
 * lets the user sort, search, hide, share and delete them. onCreateView calls populateHiddenData,
 * which then calls askPermission; once storage permission is held, askPermission starts the single
 * loader. The loader skips hidden ids and posts each row to the UI thread, where the row is added,
 * the list resorted and the adapter refreshed. modelVideosList and modelVideosArrayList are shared
 * with the adapter and must stay index-aligned, and search swaps in a second aligned pair with a
 * new adapter. Deletion either removes files directly or hands them to Service_DeleteFiles, then
 * updates the lists when a local delete broadcast arrives.
 */
package com.fenrovio.videoplayer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrovio.videoplayer.helper.DatabaseClass;
import com.fenrovio.videoplayer.videos_list.AdapterVideos;
import com.fenrovio.videoplayer.videos_list.ModelVideos;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Grid screen of the device's videos. The one preferences file named by SP_NAME_SORTINGPREFS holds
 * both the sort choice and the theme flag, and the loader, the sorting dialog and the menu all
 * read it.
 */
public class Fragment_MyLibrary extends Fragment {
    View rootView;
    RecyclerView recyclerView_videos;
    /**
     * currentGridLayoutManager is set to the default grid in onCreateView.
     */
    GridLayoutManager currentGridLayoutManager, mGridLayoutManagerDef, mGridLayoutManager1, mGridLayoutManager2, mGridLayoutManager3, mGridLayoutManager4;
    DatabaseClass database;

    FloatingActionButton fab_toTop;

    ArrayList<ModelVideos> modelVideosList = new ArrayList<>();
    /**
     * Kept parallel to modelVideosList: entry i is the id of video i. Every sort rebuilds it,
     * and every removal must drop the same index from both lists.
     */
    ArrayList<Integer> modelVideosArrayList = new ArrayList<>();

    /**
     * Opened and closed within one run of the loader's doInBackground.
     */
    Cursor mCursor;
    /**
     * Fixed column set for the media store query. The column positions that ColumnIndexCache saves
     * between runs are only valid while this array keeps the same columns in the same order.
     */
    String[]  mProjection = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.Media.DATA,
    };

    AdapterVideos adapterVideos;

    /**
     * One loader instance per view. askPermission and onRequestPermissionsResult both start this
     * same instance.
     */
    populateRecyclerView populateRecyclerView;

    /**
     * Ids from the hidden table. This list must be filled before the loader runs, because the
     * loader skips these ids.
     */
    ArrayList<Integer> hiddenIdList = new ArrayList<>();
    /**
     * Ids from the history table. It is used only to prune history rows whose video has left the
     * media store.
     */
    ArrayList<Integer> historyIdList = new ArrayList<>();
    /**
     * Every id the loader saw, hidden or not. onPostExecute uses it to find stale database rows.
     */
    ArrayList<Integer> allVideosIdList = new ArrayList<>();

    public static String[] thumbColumns = {
            MediaStore.Video.Thumbnails.DATA
    };

    public Fragment_MyLibrary() {
    }

    public void sayHello() {
        Toast.makeText(getActivity(), "Helloo", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports the top when no child is laid out, or when the first attached child's top edge sits
     * exactly at the list's top edge.
     */
    private boolean isRecyclerViewAtTop() {
        if (recyclerView_videos.getChildCount() == 0) return true;
        return recyclerView_videos.getChildAt(0).getTop() == 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database helper supplies the hidden and history tables read by populateHiddenData.
        database = new DatabaseClass(getActivity());
        // This must be set here, before onCreateView starts the loader, because sortVideos() reads
        // it from the background task.
        sharedPreferences = getActivity().getSharedPreferences(SP_NAME_SORTINGPREFS, Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mylibrary, container, false);

        // Column count comes from the screen width in dp. See calculateNoOfColumns.
        int mNoOfColumns = calculateNoOfColumns(getActivity());
        mGridLayoutManagerDef = new GridLayoutManager(getActivity(), mNoOfColumns);

        recyclerView_videos = rootView.findViewById(R.id.recyclerView_videosList);
        currentGridLayoutManager = mGridLayoutManagerDef;
        recyclerView_videos.setLayoutManager(currentGridLayoutManager);
        recyclerView_videos.setItemAnimator(new DefaultItemAnimator());
        recyclerView_videos.setItemViewCacheSize(20);
        recyclerView_videos.setDrawingCacheEnabled(true);
        recyclerView_videos.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The adapter gets the live lists themselves, so any change to them must be followed by a
        // notify call on the UI thread.
        adapterVideos = new AdapterVideos(modelVideosList, modelVideosArrayList, getActivity(), recyclerView_videos, Fragment_MyLibrary.this);
        recyclerView_videos.setAdapter(adapterVideos);

        populateRecyclerView = new populateRecyclerView();

        fab_toTop = rootView.findViewById(R.id.fab_toTop);
        fab_toTop.hide();

        // The fab is updated only when the scroll state changes, not on every scrolled pixel.
        recyclerView_videos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!isRecyclerViewAtTop()) {
                    fab_toTop.show();
                } else {
                    fab_toTop.hide();
                }
            }
        });

        // Scrolls back to the first item and also expands the host activity's toolbar.
        fab_toTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView_videos.smoothScrollToPosition(0);
                ((Activity_Home) getActivity()).expandToolbar();
            }
        });

        // Reads the database tables and then starts loading, so it must run after the adapter and
        // loader above exist.
        populateHiddenData();

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) fab_toTop.getLayoutParams();
        p.setMargins(0, 0, 0, Activity_Home.dipToPixels(getActivity(), 16));
        fab_toTop.requestLayout();

        // The final bottom margin of the fab is the host activity's fab_to_top_padding, which
        // replaces the 16 dp margin set just above.
        shiftFabUp();
        return rootView;
    }

    /**
     * Reapplies the bottom margin from Activity_Home.fab_to_top_padding, then requests a new
     * layout so the change shows.
     */
    public void shiftFabUp() {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) fab_toTop.getLayoutParams();
        p.setMargins(0, 0, 0, Activity_Home.fab_to_top_padding);
        fab_toTop.requestLayout();
    }

    /**
     * Refreshes both id lists from the database, then calls askPermission, which starts the loader
     * once permission is granted.
     */
    public void populateHiddenData() {
        hiddenIdList.clear();
        Cursor hiddenCursor = database.getAllHiddenData();
        // The do-while reads a row before it tests for the next one, so an empty cursor must be
        // caught first.
        if (hiddenCursor.getCount() != 0) {
            hiddenCursor.moveToFirst();
            do {
                int videoID = hiddenCursor.getInt(hiddenCursor.getColumnIndex("video_id"));
                hiddenIdList.add(videoID);
            } while (hiddenCursor.moveToNext());
        }
        hiddenCursor.close();

        historyIdList.clear();
        Cursor historyCursor = database.getAllHistoryData();
        if (historyCursor.getCount() != 0) {
            historyCursor.moveToFirst();
            do {
                int historyVideoID = historyCursor.getInt(historyCursor.getColumnIndex("video_id"));
                historyIdList.add(historyVideoID);
            } while (historyCursor.moveToNext());
        }
        historyCursor.close();

        // Loading starts only after hiddenIdList is filled, so hidden videos are filtered out from
        // the first row on.
        askPermission();
    }

    /*
    Loads all non-hidden videos from the media store into the list.
     */
    private class populateRecyclerView extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on a background thread. It queries every external video, newest DATE_TAKEN first,
         * and turns each row that is not hidden into a ModelVideos.
         */
        @Override
        protected String doInBackground(String... params) {
            // Only the columns in mProjection are fetched. A null cursor falls through to the
            // close check below.
            mCursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");

            // The lists are shared with the adapter, so they are cleared, filled and sorted on the
            // UI thread only.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This clear is posted before any row's runnable, so the order of the UI queue
                    // makes it run before the first add.
                    modelVideosList.clear();
                    modelVideosArrayList.clear();
                    adapterVideos.notifyDataSetChanged();
                }
            });

            // When the query returns no rows, the loop is skipped and the lists stay empty.
            if (mCursor != null && mCursor.moveToFirst()) {
                ColumnIndexCache cache = new ColumnIndexCache();

                // Column positions saved by the previous completed run are reused without asking
                // the cursor again. Any missing name is looked up and added to the map.
                cache.mMap = loadMap();
                Log.d("columnCache", "" + cache.mMap.size());

                do {
                    // Every id is recorded, hidden or not, for the cleanup in onPostExecute.
                    int id = mCursor.getInt(cache.getColumnIndex(mCursor, MediaStore.Video.Media._ID));
                    allVideosIdList.add(id);

                    // contains is a linear scan of the hidden list for each row.
                    if (!hiddenIdList.contains(id)) {
                        int timeTaken = 0;

                        long size = mCursor.getLong(cache.getColumnIndex(mCursor, MediaStore.Video.VideoColumns.SIZE));
                        String date = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.DATE_TAKEN));
                        String title = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.TITLE));
                        String mime = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.VideoColumns.MIME_TYPE));
                        String dur = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.DURATION));
                        String data = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.DATA));

                        String mStringType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);

                        Log.d("videos", "" + dur);
                        // A null or blank duration counts as 0 ms, so parseInt gets a number and
                        // the video shows as "0:00".
                        dur = (dur == null || dur.trim().equals("")) ? "0" : dur;

                        int duration = Integer.parseInt(dur);

                        // Worked example: 3725000 ms gives s = 3725 % 60 = 5, m = 62 % 60 = 2 and
                        // h = 1, which the branch below turns into "1:02:05". 65000 ms gives
                        // "1:05".
                        int s = duration / 1000 % 60;
                        int m = (duration / (1000 * 60)) % 60;
                        int h = (duration / (1000 * 60 * 60)) % 24;

                        String mDuration;

                        // The hour part is shown only when it is not zero. Minutes and seconds are
                        // padded to two digits only when they follow another field.
                        if (h != 0) {
                            mDuration = "" + h + ":" + String.format("%02d", m) + ":" + String.format("%02d", s);
                        } else {
                            mDuration = "" + m + ":" + String.format("%02d", s);
                        }

                        // Human-readable size, for example 2048 bytes becomes "2 KB".
                        String mSize = bytesToHuman(size);

                        // The file extension mapped from the MIME type is appended to the title,
                        // for example "clip" with "video/mp4" becomes "clip.mp4". When no
                        // extension is known, the bare title is kept.
                        final ModelVideos videos = new ModelVideos(id, mSize, 0, timeTaken, (title + (mStringType == null ? "" : "." + mStringType)), date, data, null, mDuration, 13158600, "", mime);
                        // The list is resorted, and the id list rebuilt, after every row, so it
                        // stays in the chosen order while loading. The row, the sort and the
                        // adapter refresh are posted to the UI thread because this runs on the
                        // background thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                modelVideosList.add(videos);
                                sortVideos();
                                adapterVideos.notifyDataSetChanged();
                            }
                        });
                    } else {
                        Log.d("videos", "hidden, skipped");
                    }

                } while (mCursor.moveToNext() && !isCancelled());

                // Column positions are saved only after a full, uncancelled pass over the cursor.
                if (!isCancelled())
                    saveMap(cache.mMap);
                cache.clear();
            }
            // The cursor is closed whether or not the loop ran.
            if (mCursor != null)
                mCursor.close();

            Log.d("videos", "" + modelVideosList.size());
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Runs on the UI thread after doInBackground returns, so allVideosIdList holds every id
         * from this query.
         */
        @Override
        protected void onPostExecute(String result) {
            // After removeAll, hiddenIdList and historyIdList hold only ids the media store no
            // longer has, and those rows are then deleted from the database.
            hiddenIdList.removeAll(allVideosIdList);
            historyIdList.removeAll(allVideosIdList);

            // Each remaining id no longer exists in the media store, so its hidden row is deleted,
            // and the loop below does the same for history rows.
            for (int i = 0; i < hiddenIdList.size(); i++) {
                database.deleteAHiddenData(hiddenIdList.get(i));
            }
            for (int i = 0; i < historyIdList.size(); i++) {
                database.deleteAHistoryData(historyIdList.get(i));
            }
        }
    }

    /**
     * Memoizes cursor column positions by column name. Its map can be preloaded from preferences
     * so that later runs skip the lookups.
     */
    public class ColumnIndexCache {
        private ArrayMap<String, Integer> mMap = new ArrayMap<>();

        /**
         * On the first request for a name, the position is fetched from the cursor and stored.
         * Every later request returns the stored value, even when it comes from an older run.
         */
        public int getColumnIndex(Cursor cursor, String columnName) {
            if (!mMap.containsKey(columnName)) mMap.put(columnName, cursor.getColumnIndex(columnName));
            return mMap.get(columnName);
        }

        public void clear() {
            mMap.clear();
        }
    }

    /**
     * DecimalFormat "#" prints no decimals and rounds half-even, so 1.46 gives "1", 2.5 gives "2"
     * and 3.5 gives "4".
     */
    public static String floatForm(double d) {
        return new DecimalFormat("#").format(d);
    }

    /**
     * Picks the largest binary unit that the size reaches and prints the whole rounded count. For
     * example, 1536000 bytes is at least 1048576, so it becomes 1536000 / 1048576 ≈ 1.46, printed
     * as "1 MB".
     */
    public static String bytesToHuman(long size) {
        long Kb = 1 * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        // Any size below 1024, including a negative one, is printed in bytes.
        if (size < Kb) return floatForm(size) + " BYTE";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " MB";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " GB";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " TB";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " PB";
        if (size >= Eb) return floatForm((double) size / Eb) + " EB";

        return "???";
    }

    /**
     * Allows one column per 135 dp of width. A 1080 px screen at density 3.0 is 360 dp wide, and
     * 360 / 135 = 2.67 truncates to 2 columns.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (dpWidth / 135);
    }

    /**
     * Stores the column-position map as a JSON string under "My_map" in the "MyVariables"
     * preferences file, where loadMap reads it back.
     */
    private void saveMap(ArrayMap<String, Integer> inputMap){
        SharedPreferences pSharedPref = getActivity().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            // The old key is removed and committed before the new string is written, and both
            // commits are synchronous.
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();
        }
    }

    /**
     * Rebuilds the column-position map that saveMap wrote. A missing key reads as "{}", which
     * gives an empty map.
     */
    private ArrayMap<String,Integer> loadMap(){
        ArrayMap<String,Integer> outputMap = new ArrayMap<String,Integer>();
        SharedPreferences pSharedPref = getActivity().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        try{
            if (pSharedPref != null){
                // The default "{}" is an empty JSON object, so the first run starts with no cached
                // positions.
                String jsonString = pSharedPref.getString("My_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // JSONObject parses whole numbers of int range back as Integer, which this
                    // cast relies on.
                    Integer value = (Integer) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            // Any parse or cast failure is logged, and the entries read before the failure are
            // still returned.
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Rotation changes the width in dp, so the column count is recomputed and a new grid manager
     * is installed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int mNoOfColumns = calculateNoOfColumns(getActivity());
        // currentGridLayoutManager keeps pointing at the manager from onCreateView.
        recyclerView_videos.setLayoutManager(new GridLayoutManager(getActivity(), mNoOfColumns));
        if (adapterVideos != null) {
            adapterVideos.notifyDataSetChanged();
        }
    }

    /**
     * Handles the answer to askPermission's request, which uses code 597.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 597: {
                // Only the first result, the read permission, decides whether loading starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The loader is not started a second time while it is still running.
                    if (!(populateRecyclerView.getStatus() == AsyncTask.Status.RUNNING)) {
                        populateRecyclerView.execute("");
                    }
                    Log.d("execute", "granted on request");
                } else {
                    Toast.makeText(getActivity(), "Permission was not granted. :(", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * On API 23 and up, loading needs both read and write external storage permission. Without
     * them, it asks and continues in onRequestPermissionsResult.
     */
    public void askPermission() {
        Log.d("execute", "askPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions must already be granted for the loader to start right away.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                populateRecyclerView.execute("");
                Log.d("execute", "granted already");
            } else {
                // Request code 597 routes the answer to onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 597);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            populateRecyclerView.execute("");
            Log.d("execute", "no runtime permission");
        }
    }

    /**
     * "deletedIDs" lists the ids that were actually deleted. Comparing its size with selToDelete
     * picks the toast. Items are matched to selToDelete by id and then removed from both parallel
     * lists and from the search results.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list of ids that were actually deleted comes from the broadcast extra.
            final ArrayList<Integer> deletedFileIds = intent.getIntegerArrayListExtra("deletedIDs");

            if(deletedFileIds.size() == 0){
                Toast.makeText(context, "No files were deleted.", Toast.LENGTH_SHORT).show();
            } else if(deletedFileIds.size() == selToDelete.size()) {
                Toast.makeText(context, "Successfully deleted.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Some files could not be deleted.", Toast.LENGTH_SHORT).show();
            }

            Log.d("deleting..", "" + selToDelete.size() + ", " + deletedFileIds.size());

            for (int i = 0; i < selToDelete.size(); i++) {
                for (int j = 0; j < deletedFileIds.size(); j++) {
                    // A video is removed only when its id appears in deletedFileIds, so videos
                    // that failed to delete stay in the lists.
                    if (selToDelete.get(i).getId() == deletedFileIds.get(j)) {
                        // The index is read before the item is removed, so the same position can
                        // be dropped from the parallel id list.
                        int posToDel = modelVideosList.indexOf(selToDelete.get(i));
                        modelVideosList.remove(selToDelete.get(i));
                        modelVideosArrayList.remove(posToDel);
                        modelVideosSearch.remove(selToDelete.get(i));
                        // deletedFileIds.get(j) is an Integer, so this call removes that id by
                        // value, not by index.
                        modelVideosSearchAllArray.remove(deletedFileIds.get(j));
                        // LocalBroadcastManager delivers on the main thread, so this post runs at
                        // once or right after this handler returns.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapterVideos.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only while the fragment is resumed, so delete broadcasts sent
        // while it is paused are not seen here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteReceiver, new IntentFilter("com.broadcast.delete"));
    }

    @Override
    public void onPause() {
        // Unregistering mirrors the register call in onResume, so the receiver is never registered
        // twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A loader still running stops iterating the cursor at its next row.
        populateRecyclerView.cancel(true);
        // Ends the adapter's selection mode so it does not outlive the fragment.
        adapterVideos.finishActionMode();
        super.onDestroy();
    }

    /**
     * Builds a share chooser with file URIs. When isMultiple is false, only the first video in
     * vidList is shared.
     */
    public void shareFile(boolean isMultiple, ArrayList<ModelVideos> vidList) {
        Intent shareIntent = new Intent();

        if (isMultiple) {
            ArrayList<Uri> uris = new ArrayList<Uri>();

            for (int i = 0; i < vidList.size(); i++) {
                Uri uri = Uri.fromFile(new File(vidList.get(i).getData()));
                uris.add(uri);
            }

            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            shareIntent.setType("video/*");

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(Intent.createChooser(shareIntent, "Share"));
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);

            shareIntent.setType(vidList.get(0).getMimeType());

            Uri uri = Uri.fromFile(new File(vidList.get(0).getData()));

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }

    /**
     * Removes the video from both parallel lists at the same position, and from the search
     * results, which may be the lists on screen.
     */
    public void justHidden(ModelVideos hiddenVid) {
        // The index is taken before the video is removed, and the same position is then dropped
        // from modelVideosArrayList.
        int posToDel = modelVideosList.indexOf(hiddenVid);
        modelVideosList.remove(hiddenVid);
        modelVideosArrayList.remove(posToDel);
        modelVideosSearch.remove(hiddenVid);
        // The cast chooses remove(Object), so the id is removed by value and not treated as an
        // index.
        modelVideosSearchAllArray.remove((Integer) hiddenVid.getId());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterVideos.notifyDataSetChanged();
            }
        });
    }


    /*
    Options Menu Functionality
     */
    public static final String SP_NAME_SORTINGPREFS = "sortingPrefs";
    /**
     * Sort index from 0 to 3, matching the options order in showSortingDialog. 3, newest first, is
     * the default wherever it is read.
     */
    public static final String KEY_SORTING = "sortBy";
    public static final String KEY_THEME = "theme";
    /**
     * Kept as a field so the choice listener can dismiss the dialog. It is assigned before show,
     * so it is set by the time any click arrives.
     */
    AlertDialog alertDialog;
    /**
     * Set in onCreate, and used by the loader, the sort, the dialog and the menu.
     */
    SharedPreferences sharedPreferences;

    /**
     * Single-choice dialog with the current sort preselected.
     */
    public void showSortingDialog() {
        // The positions 0 to 3 must match the sortBy branches in sortVideos.
        CharSequence[] options = {"Title", "Length", "Date added(Ascending)", "Date added(Descending)"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Sort by");
        // The checked item is the saved sort, or 3 when none has been saved.
        builder.setSingleChoiceItems(options, sharedPreferences.getInt(KEY_SORTING, 3), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int prevSort = sharedPreferences.getInt(KEY_SORTING, 3);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(KEY_SORTING, i);
                editor.commit();

                // The choice is saved every time, but the list is resorted only when the choice
                // has changed.
                if (i != prevSort) {
                    sortVideos();
                }

                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sorts modelVideosList in place by the saved choice, rebuilds the id list and refreshes the
     * adapter. An empty list is left untouched.
     */
    public void sortVideos(){
        if(modelVideosList.size() != 0){
            // Choices: 0 is title, 1 is length with the longest first, 2 is date oldest first and
            // 3 is date newest first.
            int sortBy = sharedPreferences.getInt(KEY_SORTING, 3);

            if(sortBy == 0)
                Collections.sort(modelVideosList, new Comparator<ModelVideos>() {
                    @Override
                    public int compare(ModelVideos o1, ModelVideos o2) {
                        // String.compareTo orders by character code, so capital letters sort
                        // before lowercase ones.
                        return o1.getTitle().compareTo(o2.getTitle());
                    }
                });
            else if(sortBy == 1)
                Collections.sort(modelVideosList, new Comparator<ModelVideos>() {
                    @Override
                    public int compare(ModelVideos o1, ModelVideos o2) {
                        // The texts are "m:ss" or "h:mm:ss", so a longer text is a longer video.
                        if (o1.getDuration().length() != o2.getDuration().length())
                            return o2.getDuration().length() - o1.getDuration().length();
                        // For texts of equal length, such as "9:30" and "4:05", the one greater in
                        // text order comes first, so "9:30" leads.
                        return o2.getDuration().compareTo(o1.getDuration());
                    }
                });
            else if(sortBy == 2)
                Collections.sort(modelVideosList, new Comparator<ModelVideos>() {
                    @Override
                    public int compare(ModelVideos o1, ModelVideos o2) {
                        // Videos with no date go last.
                        if(o2.getDateTaken() == null || o1.getDateTaken() == null) return Boolean.compare(o1.getDateTaken() == null, o2.getDateTaken() == null);
                        // DATE_TAKEN is held as text, so the dates are compared as strings.
                        return o1.getDateTaken().compareTo(o2.getDateTaken());
                    }
                });
            else if(sortBy == 3)
                Collections.sort(modelVideosList, new Comparator<ModelVideos>() {
                    @Override
                    public int compare(ModelVideos o1, ModelVideos o2) {
                        // Videos with no date go last.
                        if(o2.getDateTaken() == null || o1.getDateTaken() == null) return Boolean.compare(o1.getDateTaken() == null, o2.getDateTaken() == null);
                        return o2.getDateTaken().compareTo(o1.getDateTaken());
                    }
                });

            // The id list is rebuilt in the new order so it stays parallel to modelVideosList.
            modelVideosArrayList.clear();

            for(int i = 0; i < modelVideosList.size(); i++){
                modelVideosArrayList.add(modelVideosList.get(i).getId());
            }

            // When called from the UI thread, runOnUiThread runs this refresh at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapterVideos.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * selToDelete keeps a copy of the selection so that deleteReceiver and onActivityResult can
     * act on it later. On API 18 and below, files are deleted directly here. On API 21 and up,
     * deletion goes to Service_DeleteFiles once a storage tree URI has been saved.
     */
    public void deleteVidFiles(ArrayList<ModelVideos> videosToDelete){
        selToDelete = new ArrayList<>(videosToDelete);

        // The direct File.delete path is used only on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int deletedCount = 0;

            for (int i = 0; i < selToDelete.size(); i++) {
                File tempFile = new File(selToDelete.get(i).getData());

                if (tempFile.exists()) {
                    boolean deleted = tempFile.delete();

                    if (deleted) {
                        deletedCount++;

                        Log.d("deleting..", "deleted");

                        // The index is found before the item is removed, so both parallel lists
                        // lose the same position.
                        int posToDel = modelVideosList.indexOf(selToDelete.get(i));
                        modelVideosList.remove(selToDelete.get(i));
                        modelVideosArrayList.remove(posToDel);

                        // remove the entry from the media store
                        Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selToDelete.get(i).getId());
                        getActivity().getContentResolver().delete(contentUri, null, null);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapterVideos.notifyDataSetChanged();
                            }
                        });
                    } else {
                        Log.d("deleting..", "not deleted");
                    }
                } else {
                    Log.d("deleting..", "does not exist");
                }
            }

            // Same toast rules as deleteReceiver, counting only the files deleted here.
            if(deletedCount == 0){
                Toast.makeText(getActivity(), "No files were deleted.", Toast.LENGTH_SHORT).show();
            } else if(deletedCount == selToDelete.size()) {
                Toast.makeText(getActivity(), "Successfully deleted.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Some files could not be deleted.", Toast.LENGTH_SHORT).show();
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // A saved document tree URI in "sdPermissionURI" means the user already picked the
            // storage root.
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("sdPermissionURI", Context.MODE_PRIVATE);
            String rootUri = sharedPrefs.getString("uri", "");

            // With no saved root, the user is asked to pick one. Deletion then continues in
            // onActivityResult under request code 42.
            if(rootUri.length() == 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please choose the root directory of your external storage (e.g: usbcard1) on the following screen to grand the app write permission.").setMessage("Beginning with Android 5.0 Lollipop, it may not be possible to remove or rename files on external storage without granting write permission to the app due to change of Android security policy.")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Request code 42 is what onActivityResult checks before saving the tree
                        // URI.
                        startActivityForResult(i, 42);
                    }
                });

                final AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Here the lists are not touched. Removal from the lists happens only when
                // deleteReceiver gets the "deletedIDs" broadcast.
                Toast.makeText(getActivity(), "Deleting... Please wait.", Toast.LENGTH_SHORT).show();

                Intent i = new Intent(getActivity(), Service_DeleteFiles.class);

                ArrayList<Integer> selIds = new ArrayList<>();
                ArrayList<String> selDatas = new ArrayList<>();

                for(int j = 0; j < selToDelete.size(); j++){
                    // Adding at index j is an append, so selIds and selDatas stay aligned by
                    // position.
                    selIds.add(j, selToDelete.get(j).getId());
                    selDatas.add(selToDelete.get(j).getData());
                }

                i.putIntegerArrayListExtra("ids", selIds);
                i.putStringArrayListExtra("datas", selDatas);
                // The service gets parallel "ids" and "datas" lists, each in selection order.
                getActivity().startService(i);


            }
        }
    }

    /**
     * Replaced, not cleared, on every delete request, so it holds the most recent selection until
     * the next one.
     */
    ArrayList<ModelVideos> selToDelete = new ArrayList<>();

    /**
     * Handles the document tree picker started from deleteVidFiles. It saves the chosen root and
     * then starts the same deletion as the saved-URI branch.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results with other request codes, and cancelled pickers, do nothing, and the selection
        // stays in selToDelete.
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen tree URI is stored as a string under "uri", where deleteVidFiles
                // looks for it the next time.
                Uri rootUri = resultData.getData();

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("sdPermissionURI", Context.MODE_PRIVATE).edit();
                editor.putString("uri", rootUri.toString());
                editor.commit();

                //have root uri, start file deletion

                Toast.makeText(getActivity(), "Deleting... Please wait.", Toast.LENGTH_SHORT).show();

                Intent i = new Intent(getActivity(), Service_DeleteFiles.class);

                ArrayList<Integer> selIds = new ArrayList<>();
                ArrayList<String> selDatas = new ArrayList<>();

                for(int j = 0; j < selToDelete.size(); j++){
                    selIds.add(j, selToDelete.get(j).getId());
                    selDatas.add(selToDelete.get(j).getData());
                }

                i.putIntegerArrayListExtra("ids", selIds);
                i.putStringArrayListExtra("datas", selDatas);
                getActivity().startService(i);
            }
        }
    }


    /*
    Options menu search implementation
     */
    ArrayList<ModelVideos> modelVideosSearch = new ArrayList<>();
    /**
     * The ids of the search results, kept parallel to modelVideosSearch in the same way the id
     * list follows modelVideosList.
     */
    ArrayList<Integer> modelVideosSearchAllArray = new ArrayList<>();

    /**
     * Inflates the home menu and sets the theme item's label from the saved preference.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_home, menu);

        // The theme item must exist in the inflated menu before its title and icon are set.
        updateThemeMenu(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void updateThemeMenu(Menu menu) {
        // A missing preference counts as dark theme on.
        boolean enabled = sharedPreferences.getBoolean(KEY_THEME, true);
        MenuItem item = menu.findItem(R.id.action_theme);
        if (enabled) {
            item.setTitle("Dark Theme: On");
            item.setIcon(R.drawable.ic_dark);
        } else {
            item.setTitle("Dark Theme: Off");
            item.setIcon(R.drawable.ic_light);
        }
    }

    /**
     * Sort opens the dialog. Theme flips the saved flag and relaunches the app so the new theme
     * applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            showSortingDialog();

            return true;
        } else if (id == R.id.action_search) {
            // Search returns true with no action of its own, because the SearchView listeners set
            // in onPrepareOptionsMenu do the work.
            return true;
        } else if (id == R.id.action_theme) {
            // The flag is flipped and committed before the relaunch, so the new activity reads the
            // new value.
            boolean enabled = sharedPreferences.getBoolean(KEY_THEME, true);
            enabled = !enabled;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_THEME, enabled);
            editor.commit();

            // Finishes this activity, then starts the package's launch intent with CLEAR_TOP and
            // NEW_TASK flags.
            Activity context = getActivity();
            Intent mStartActivity = context.getBaseContext().getPackageManager().getLaunchIntentForPackage(context.getBaseContext().getPackageName());

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivity().finish();
            startActivity(mStartActivity);
        }

        // The theme branch also reaches this line, because it does not return early.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the search listeners each time the menu is prepared, and each setter replaces the
     * earlier listener.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        // Both submitting and each keystroke rerun the filter, so results follow the text live.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchItems(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchItems(newText);
                return false;
            }
        });

        // Expanding hides every other menu item and collapses the toolbar, and collapsing undoes
        // both.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ((Activity_Home) getActivity()).collapseToolbar();
                ((Activity_Home) getActivity()).stopCoverSlide();
                // Every item except the search item is hidden while searching.
                setItemsVisibility(menu, searchItem, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ((Activity_Home) getActivity()).expandToolbar();
                ((Activity_Home) getActivity()).runCoverSlide();
                setItemsVisibility(menu, searchItem, true);
                // On collapse, a new adapter over the full lists replaces the search-results
                // adapter. The query is cleared first, so SearchView's own clearing after this
                // finds it empty and does not search again.
                searchView.setQuery("", false);
                adapterVideos = new AdapterVideos(modelVideosList, modelVideosArrayList, getActivity(), recyclerView_videos, Fragment_MyLibrary.this);
                recyclerView_videos.setAdapter(adapterVideos);
                return true;
            }
        });
    }

    /**
     * Filters modelVideosList by a case-insensitive substring of the title and keeps the current
     * sort order. An empty query matches every video.
     */
    void searchItems(String query) {
        modelVideosSearch.clear();
        modelVideosSearchAllArray.clear();
        for (int i = 0; i < modelVideosList.size(); i++) {
            // Both sides are lowercased, so "Clip" matches "my clip.mp4".
            if (modelVideosList.get(i).getTitle().toLowerCase().contains(query.toLowerCase())) {
                modelVideosSearch.add(modelVideosList.get(i));
                modelVideosSearchAllArray.add(modelVideosList.get(i).getId());
            }
        }
        // A new adapter is built over the filtered pair for each query, so hide and delete calls
        // must also update these search lists.
        adapterVideos = new AdapterVideos(modelVideosSearch, modelVideosSearchAllArray, getActivity(), recyclerView_videos, Fragment_MyLibrary.this);
        recyclerView_videos.setAdapter(adapterVideos);
    }

    /**
     * Toggles every item except exception, which is compared by identity.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
        }
    }
}
