/*
 * Shows the videos listed in the app database's hidden table as a grid, and offers menu options to
 * change or remove the PIN lock kept in shared preferences. On each resume a background task reads
 * the hidden rows and looks up each video in the MediaStore by its id. For each one found, it
 * builds a ModelHidden with a formatted size, duration and name with extension, and appends it on
 * the UI thread to the two lists the adapter was given in onCreateView. When the table has no
 * rows, the empty-state layout replaces the grid.
 */
package com.fenrovio.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.helper.DatabaseClass;
import com.fenrovio.videoplayer.hidden.AdapterHidden;
import com.fenrovio.videoplayer.hidden.ModelHidden;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Fragment_Hidden extends Fragment {
    View rootView;
    /**
     * Models shown by the adapter, which holds this same list object, so it is cleared and filled
     * in place here.
     */
    ArrayList<ModelHidden> modelHiddenList = new ArrayList<>();
    /**
     * Video ids kept in step with modelHiddenList: one id is appended alongside each model.
     */
    ArrayList<Integer> modelAllContentList = new ArrayList<>();
    RecyclerView recyclerView_hidden;
    AdapterHidden adapterHidden;
    populateRecyclerView populateRecyclerView;
    DatabaseClass database;
    GridLayoutManager mGridLayoutManagerDef;
    LinearLayout linlay_null;

    public static final String SP_NAME_PREFS = "prefs";
    public static final String KEY_HIDDEN_ENABLE = "hid_pin_enable";

    /**
     * Columns read for each hidden video from the MediaStore, so every query here returns the same
     * column layout.
     */
    String[] mProjection = new String[]
            {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATA
            };

    /**
     * Memoizes cursor column positions by name, so each name is resolved with
     * Cursor.getColumnIndex once per cache. A cached index is only right for cursors with the same
     * columns, which holds here because every query uses mProjection.
     */
    public class ColumnIndexCache {

        private ArrayMap<String, Integer> mMap = new ArrayMap<String, Integer>();

        public int getColumnIndex(Cursor cursor, String columnName) {
            // A name the cursor lacks is cached as -1, the value getColumnIndex returns for it.
            if (!mMap.containsKey(columnName))
                mMap.put(columnName, cursor.getColumnIndex(columnName));

            return mMap.get(columnName);
        }

        public void clear() {
            mMap.clear();
        }
    }

    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DatabaseClass(getActivity());
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        populateRecyclerView = new populateRecyclerView();
        sharedPreferences = getActivity().getSharedPreferences(SP_NAME_PREFS, Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hidden, container, false);

        // The column count is computed by Fragment_MyLibrary's helper for the current activity.
        int mNoOfColumnsDef = Fragment_MyLibrary.calculateNoOfColumns(getActivity());
        mGridLayoutManagerDef = new GridLayoutManager(getActivity(), mNoOfColumnsDef);

        recyclerView_hidden = rootView.findViewById(R.id.recyclerView_hiddenList);

        // The same grid manager is kept in both layout-manager fields and set on the list.
        mCurrentLayoutManager = mGridLayoutManagerDef;
        currentGridLayoutManager = mGridLayoutManagerDef;
        recyclerView_hidden.setLayoutManager(mCurrentLayoutManager);
        recyclerView_hidden.setItemAnimator(new DefaultItemAnimator());
        recyclerView_hidden.setItemViewCacheSize(20);
        recyclerView_hidden.setDrawingCacheEnabled(true);
        recyclerView_hidden.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The adapter gets the same list objects and this fragment, so in-place edits to the lists
        // show after notifyDataSetChanged.
        adapterHidden = new AdapterHidden(modelHiddenList, modelAllContentList, getActivity(), recyclerView_hidden, this);
        recyclerView_hidden.setAdapter(adapterHidden);


        linlay_null = rootView.findViewById(R.id.linlay_null);

        return rootView;
    }

    /**
     * Stores the map as one JSON string under My_map in the MyVariables preferences. The first
     * commit writes the removal and the second writes the new value.
     */
    private void saveMap(ArrayMap<String, Integer> inputMap){
        SharedPreferences pSharedPref = getActivity().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();
        }
    }

    /**
     * Rebuilds the map from the stored JSON string. With nothing stored, the default is an empty
     * JSON object, giving an empty map. A parse failure, or a value that fails the Integer cast,
     * is printed, and the entries read so far are returned.
     */
    private ArrayMap<String,Integer> loadMap(){
        ArrayMap<String,Integer> outputMap = new ArrayMap<>();
        SharedPreferences pSharedPref = getActivity().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        try{
            if (pSharedPref != null){
                String jsonString = pSharedPref.getString("My_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    int value = (Integer) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputMap;
    }


    @Override
    public void onResume() {
        super.onResume();
        // An AsyncTask can run only once, so any earlier load is cancelled and a new task is
        // created on every resume. The old one stops after its current row because the loop checks
        // isCancelled.
        if (populateRecyclerView != null)
            populateRecyclerView.cancel(true);
        populateRecyclerView = new populateRecyclerView();
        populateRecyclerView.execute("");
    }

    @Override
    public void onDestroy() {
        // Cancels any running load so it stops posting rows before the fragment is torn down.
        if (populateRecyclerView != null)
            populateRecyclerView.cancel(true);
        adapterHidden.finishActionMode();
        super.onDestroy();
    }

    private RecyclerView.LayoutManager mCurrentLayoutManager;
    GridLayoutManager currentGridLayoutManager;

    private class populateRecyclerView extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... strings) {
            // The lists are shared with the adapter and are rebuilt from scratch on every load, on
            // the UI thread where the adapter reads them.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    modelHiddenList.clear();
                    modelAllContentList.clear();
                    adapterHidden.notifyDataSetChanged();
                }
            });

            // Queried on the background thread; each row gives a video id plus a stored title,
            // thumbnail and creation date.
            Cursor allHiddenData = database.getAllHiddenData();

            if(allHiddenData.getCount() != 0){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView_hidden.setVisibility(View.VISIBLE);
                        linlay_null.setVisibility(View.INVISIBLE);
                    }
                });




                allHiddenData.moveToFirst();
                // The body runs once per hidden row; the condition advances the cursor and also
                // ends the loop once the task is cancelled.
                do{

                    int hiddenVideoId = allHiddenData.getInt(allHiddenData.getColumnIndex("video_id"));
                    String storedTitle = allHiddenData.getString(allHiddenData.getColumnIndex("title"));
                    String storedThumb = allHiddenData.getString(allHiddenData.getColumnIndex("thumb"));
                    String createdDate = allHiddenData.getString(allHiddenData.getColumnIndex("created_date"));


                    // A new cache is made for each row and seeded with the map loadMap returns;
                    // names missing from it are resolved from the cursor on first use.
                    ColumnIndexCache cache = new ColumnIndexCache();
                    cache.mMap = loadMap();
                    // Looks up this single video by its MediaStore id; the id is an int from the
                    // database, joined into the selection string.
                    Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection,  MediaStore.Video.Media._ID + " = " +hiddenVideoId , null, null);

                    // A video no longer in the MediaStore is skipped. In a do-while, continue
                    // jumps to the loop condition, so the next row is still read.
                    if(cursor.getCount()==0){
                        cursor.close();
                        continue;
                    }
                    cursor.moveToFirst();
                    int vid_id = cursor.getInt(cache.getColumnIndex(cursor, MediaStore.Video.Media._ID));
                    long fileSize = cursor.getLong(cache.getColumnIndex(cursor, MediaStore.Video.Media.SIZE));
                    String dateTaken = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.Media.DATE_TAKEN));
                    String title = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.Media.TITLE));
                    String mimeType = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.Media.MIME_TYPE));
                    String duration = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.Media.DURATION));
                    String dataPath = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.Media.DATA));
                    cursor.close();

                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    // The extension comes from the MIME type, e.g. video/mp4 gives mp4. An unknown
                    // type gives null, and the name then gets no suffix.
                    String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);

                    Log.d("videos", ""+duration);

                    int durationMillis = 0;

                    // A null or blank duration is treated as 0 ms and formats as 00:00:00.
                    if (duration == null || duration.trim().equals(""))
                        duration = durationMillis + "";

                    durationMillis = Integer.parseInt(duration);
                    // Splits milliseconds into h:m:s, e.g. 3723000 gives dur 3723, second 3,
                    // minutes 62 % 60 = 2 and hour 1, so 01:02:03. Hours wrap at 24, so a 25-hour
                    // video shows 01.
                    int dur = durationMillis / 1000;
                    int second = dur % 60;
                    int minutes = (durationMillis / (1000 * 60)) % 60;
                    int hour = (durationMillis / (1000 * 60 * 60)) % 24;
                    duration = String.format("%02d",hour)+":"+String.format("%02d",minutes)+":"+String.format("%02d",second);

                    String size = bytesToHuman(fileSize);
                    // The name shown is the MediaStore title plus its extension, while the
                    // thumbnail is the one stored in the database row.
                    final ModelHidden model = new ModelHidden(vid_id, size, 0, 0,title+(extension == null ? "" : "."+extension), dateTaken, dataPath, duration, storedThumb);


                        // Each row is added and the adapter notified on the UI thread, so items
                        // appear while loading continues.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                modelHiddenList.add(model);
                                modelAllContentList.add(vid_id);
                                adapterHidden.notifyDataSetChanged();
                            }
                        });

                }while (allHiddenData.moveToNext() && !isCancelled());


            }else{

                // No hidden rows: the empty-state layout is shown in place of the grid.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView_hidden.setVisibility(View.INVISIBLE);
                        linlay_null.setVisibility(View.VISIBLE);
                    }
                });

            }
            // Closed on both branches, including when the loop ended early on cancel.
            allHiddenData.close();

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Lets any caller holding this fragment switch to the empty-state layout from any thread,
     * since the change is posted to the UI thread.
     */
    public void showNullLayout(){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView_hidden.setVisibility(View.INVISIBLE);
                linlay_null.setVisibility(View.VISIBLE);
            }
        });


    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.frag_hidden, menu);

        // The lock counts as enabled when the key is absent. When it is disabled, the change item
        // is relabeled Set PIN and the remove item is hidden.
        boolean hiddenLock_enable = sharedPreferences.getBoolean(KEY_HIDDEN_ENABLE, true);
        if (!hiddenLock_enable){
            menu.findItem(R.id.option_changePIN).setTitle("Set PIN");
            menu.findItem(R.id.option_removePIN).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.option_changePIN){
            ((Activity_Home) getActivity()).showHiddenChangePin();
            return  true;
        }else if(item.getItemId() == R.id.option_removePIN){
            // Overwrites the stored PIN and sets the enable flag false. invalidateOptionsMenu then
            // rebuilds the menu, so onCreateOptionsMenu shows the disabled-state items.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("hid_pin", "0000");
            editor.putBoolean(KEY_HIDDEN_ENABLE, false);
            editor.commit();


            Toast.makeText(getActivity(), "PIN Lock removed", Toast.LENGTH_SHORT).show();
            getActivity().invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the largest binary unit not above the size and divides by it. For example, 1536 bytes
     * gives 1536 / 1024 = 1.5, which is passed to floatForm and labeled KB. Sizes below 1024,
     * including zero and negatives, take the BYTE branch without division.
     */
    public static String bytesToHuman (long size)
    {
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size <  Kb)                 return Fragment_MyLibrary.floatForm(        size     ) + " BYTE";
        if (size >= Kb && size < Mb)    return Fragment_MyLibrary.floatForm((double)size / Kb) + " KB";
        if (size >= Mb && size < Gb)    return Fragment_MyLibrary.floatForm((double)size / Mb) + " MB";
        if (size >= Gb && size < Tb)    return Fragment_MyLibrary.floatForm((double)size / Gb) + " GB";
        if (size >= Tb && size < Pb)    return Fragment_MyLibrary.floatForm((double)size / Tb) + " TB";
        if (size >= Pb && size < Eb)    return Fragment_MyLibrary.floatForm((double)size / Pb) + " PB";
        if (size >= Eb)                 return Fragment_MyLibrary.floatForm((double)size / Eb) + " EB";

        return "???";
    }
}
