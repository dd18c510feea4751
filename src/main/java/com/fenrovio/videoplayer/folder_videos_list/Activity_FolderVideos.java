/*
 * Lists the videos stored directly in the folder given by the folderPath extra, leaving out ids
 * marked hidden in DatabaseClass. onCreate sets the theme, adapter and ad, then populateHiddenData
 * reads the hidden ids and calls askPermission, which starts LoadVideosTask at once or after the
 * storage permission is granted. The task queries MediaStore off the UI thread and posts every
 * change to modelVideosList and modelAllContentList to the UI thread: first a clear, then one row
 * at a time, then a refresh per row once its thumbnail is set. Column indexes found during the
 * scan are kept in shared preferences between runs.
 */
package com.fenrovio.videoplayer.folder_videos_list;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenrovio.videoplayer.Fragment_MyLibrary;
import com.fenrovio.videoplayer.R;
import com.fenrovio.videoplayer.helper.DatabaseClass;
import com.fenrovio.videoplayer.videos_list.ModelVideos;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Activity_FolderVideos extends AppCompatActivity {

    RecyclerView recyclerView_folderVideosList;

    /**
     * Opened, read and closed only inside LoadVideosTask, which sets it back to null after
     * closing.
     */
    Cursor mCursor;
    SharedPreferences sharedPreferences;

    public static String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA };
    /**
     * Saved column indexes assume this order, because getColumnIndex returns a stored index
     * without asking the cursor. Reordering these columns therefore leaves the map stored under
     * My_map pointing at the old positions.
     */
    String[] mProjection;

    AdView mAdView;
    String path;

    ArrayList<ModelVideos> modelVideosList = new ArrayList<>();
    /**
     * Holds the id of each entry in modelVideosList at the same index. Both lists are cleared
     * and filled together.
     */
    ArrayList<Integer> modelAllContentList = new ArrayList<>();
    AdapterFolderVideos adapterFolderVideos;
    /**
     * LoadVideosTask skips any row whose _ID is in this list.
     */
    ArrayList<Integer> hiddenIdList = new ArrayList<>();
    DatabaseClass database;

    public Activity_FolderVideos() {
        mProjection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATA
        };
    }

    /**
     * Maps a column name to its index in a cursor and asks the cursor only the first time a name
     * is seen. LoadVideosTask swaps in the map saved by an earlier run, so names found before are
     * not looked up again.
     */
    public class ColumnIndexCache {

        private ArrayMap<String, Integer> mMap = new ArrayMap<>();

        public int getColumnIndex(Cursor cursor, String columnName) {
            if (!mMap.containsKey(columnName))
                mMap.put(columnName, cursor.getColumnIndex(columnName));
            return mMap.get(columnName);
        }

        public void clear() {
            mMap.clear();
        }
    }

    private class LoadVideosTask extends AsyncTask<String, Void, String> {

        /**
         * Rows go into the local list videos and are also posted one by one to the UI thread, so
         * the adapter's lists change only there. Posts run in the order they are made, so the
         * clear lands before the first add and adapter position i holds videos.get(i).
         */
        @Override
        protected String doInBackground(String... params) {

            // The two LIKE patterns keep the paths directly in the folder, so subfolders and
            // folders whose path merely contains this one are left out. Rows come newest first by
            // DATE_TAKEN.
            mCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, MediaStore.Video.Media.DATA + " like? and " + MediaStore.Video.Media.DATA + " not like?", new String[] {path+"/%", path+"/%/%"}, MediaStore.Video.Media.DATE_TAKEN+" DESC");
            // The load reads and fills its own list; the adapter's lists are cleared and filled
            // on the UI thread only.
            final ArrayList<ModelVideos> videos = new ArrayList<>();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    modelVideosList.clear();
                    modelAllContentList.clear();
                    adapterFolderVideos.notifyDataSetChanged();
                }
            });

            if(mCursor!=null && mCursor.moveToFirst()){

                ColumnIndexCache cache = new ColumnIndexCache();

                cache.mMap = loadMap();
                Log.d("columnCache",cache.mMap.size()+"");

                do {

                    String title, dateTaken, mimeType, duration, videoPath;
                    long fileSize;
                    int videoId;

                    videoId = mCursor.getInt(cache.getColumnIndex(mCursor, MediaStore.Video.Media._ID));

                    if(!hiddenIdList.contains(videoId)) {
                        fileSize = mCursor.getLong(cache.getColumnIndex(mCursor, MediaStore.Video.Media.SIZE));
                        title = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.TITLE));

                        dateTaken = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.DATE_TAKEN));
                        mimeType = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.MIME_TYPE));
                        duration = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.DURATION));
                        videoPath = mCursor.getString(cache.getColumnIndex(mCursor, MediaStore.Video.Media.DATA));

                        // Maps the MIME type to an extension, e.g. video/mp4 gives mp4, which is
                        // appended to the title for display. An unknown type appends none.
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                        Log.d("videos",duration+"");

                        // A missing or blank duration counts as 0 ms and shows as 00:00:00.
                        if(duration==null||duration.trim().equals(""))
                            duration = "0";

                        // DURATION is in milliseconds; for example, 3725000 gives 3725 s, so
                        // seconds is 5, minutes is 62 % 60 = 2 and hours is 1, shown as 01:02:05.
                        int seconds = (Integer.parseInt(duration) / 1000) % 60;
                        int minutes = ((Integer.parseInt(duration) / (1000*60)) % 60);
                        int hours = ((Integer.parseInt(duration) / (1000*60*60)) % 24);

                        String second;
                        String minute;
                        String hour;

                        second = String.format("%02d", seconds);
                        minute = String.format("%02d", minutes);
                        hour = String.format("%02d", hours);

                        String durationText = hour+":"+minute+":"+second;
                        String size = bytesToHuman(fileSize);
                        // The same object goes into videos and, through the post below, into
                        // modelVideosList, so the thumbnail pass can update it in place and only
                        // notify its position.
                        final ModelVideos modelVideos = new ModelVideos(videoId, size, 0, 0, title + (extension == null ? "" : "." + extension), dateTaken, videoPath, null, durationText, 0xc8c8c8, "", mimeType);
                        videos.add(modelVideos);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                modelVideosList.add(modelVideos);
                                modelAllContentList.add(videoId);
                                adapterFolderVideos.notifyDataSetChanged();
                            }
                        });
                    }

                } while (mCursor.moveToNext());

                // Second pass, after every row has been posted. One Thumbnails query per video,
                // filtered by VIDEO_ID, finds the stored thumbnail path, or an empty path when
                // there is none.
                for(int i=0;i<videos.size();i++){


                    Cursor cursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + videos.get(i).getId(), null, null);
                    String imagePath;
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    } else {
                        imagePath = "";
                    }
                    if(cursor != null) {
                        cursor.close();
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // An inSampleSize of 4 decodes at a quarter of the width and height, a
                    // sixteenth of the pixels.
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                    videos.get(i).setBmpPath(imagePath);
                    videos.get(i).setBmp(bitmap);
                    videos.get(i).setCardColor(0xc8c8c8);

                    // notifyItemChanged redraws only position i, which matches because adapter
                    // positions follow the order of videos.
                    final int finalI = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapterFolderVideos.notifyItemChanged(finalI);
                        }
                    });
                }

                // Saves the indexes used in this run, so the next run's loadMap starts from them.
                saveMap(cache.mMap);
                cache.clear();
            }

            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            Log.d("videos",modelVideosList.size() +" ");
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Divides by the largest power of 1024 that is not above size and names that unit. For
     * example, 1572864 bytes is 1.5 × 1024 × 1024, so Fragment_MyLibrary.floatForm gets 1.5 and MB
     * is appended; sizes under 1024, including 0, pass unchanged with BYTE.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before theme(), which looks up the theme flag in these preferences.
        sharedPreferences = getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE);
        // setTheme has to run before setContentView so the inflated views and action bar use the
        // chosen style.
        theme();
        setContentView(R.layout.activity_folder_videos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both extras are read with no null check, so the activity must be started with folderPath
        // and folderName. With /sdcard/Movies, the task's patterns match /sdcard/Movies/a.mp4 but
        // not /sdcard/Movies/x/b.mp4.
        path = getIntent().getExtras().getString("folderPath");
        getSupportActionBar().setTitle(getIntent().getExtras().getString("folderName"));

        database = new DatabaseClass(this);

        recyclerView_folderVideosList = findViewById(R.id.recyclerView_folderVideosList);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        recyclerView_folderVideosList.setLayoutManager(lm);
        recyclerView_folderVideosList.setItemViewCacheSize(20);
        recyclerView_folderVideosList.setDrawingCacheEnabled(true);
        recyclerView_folderVideosList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The adapter gets the same list objects the task fills, so it sees every change made
        // through the posted runnables.
        adapterFolderVideos = new AdapterFolderVideos(modelVideosList,modelAllContentList,Activity_FolderVideos.this,recyclerView_folderVideosList);
        recyclerView_folderVideosList.setAdapter(adapterFolderVideos);

        populateHiddenData();

        mAdView = findViewById(R.id.adView_folderVideos);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The ad view is shown once an ad loads and hidden if loading fails.
        mAdView.setAdListener(new AdListener() {
              @Override
              public void onAdLoaded() {
                  mAdView.setVisibility(View.VISIBLE);
              }

              @Override
              public void onAdFailedToLoad(int errorCode) {
                  mAdView.setVisibility(View.GONE);
              }
          }
        );
    }

    public void populateHiddenData(){
        hiddenIdList.clear();

        Cursor cursor = database.getAllHiddenData();
        // The count check keeps the do-while from reading a row when the cursor is empty, since
        // the loop reads before testing moveToNext.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            do{
                int id = cursor.getInt(cursor.getColumnIndex("video_id"));
                hiddenIdList.add(id);
            }while (cursor.moveToNext());
        }
        cursor.close();
        // Called last, so the load never starts before hiddenIdList is complete.
        askPermission();
    }
    public void askPermission(){


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Only read access is checked, but both read and write are requested under code 567,
            // and the load then waits for onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 567);
                return;
            }
            else{
                new LoadVideosTask().execute("");
            }
        }
        else{
            // Below Android M storage permission is granted at install, so loading starts at once.
            new LoadVideosTask().execute("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // grantResults[0] is the read permission, the first one requested; the write result is
            // not checked.
            case 567: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Creates a new task each time, since an AsyncTask instance can run only once.
                    new LoadVideosTask().execute("");
                } else {

                    Toast.makeText(this, "Permission was not granted. :(", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    private void saveMap(ArrayMap<String, Integer> inputMap) {
        SharedPreferences pSharedPref = getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        if (pSharedPref != null) {
            // Stored as one JSON string, for example {"_id":0,"title":1}, under My_map in the
            // MyVariables preferences.
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            // The old entry is removed and committed before the new one is written and committed
            // again. Each commit is a synchronous write on the calling thread, here the task's
            // background thread.
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();
        }
    }

    private ArrayMap<String, Integer> loadMap() {
        ArrayMap<String, Integer> outputMap = new ArrayMap<>();
        SharedPreferences pSharedPref = getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        try {
            if (pSharedPref != null) {
                // With no saved map the default "{}" gives an empty map, so on the first run every
                // column is looked up from the cursor.
                String jsonString = pSharedPref.getString("My_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    // A value that is not an Integer makes the cast throw, and the catch then
                    // returns the entries read before it.
                    int value = (int) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void theme(){

        // The flag defaults to true, so the dark style applies until it is set to false.
        if(sharedPreferences.getBoolean("theme",true))
            this.setTheme(R.style.ActionBarThemedDark);
        else
            this.setTheme(R.style.ActionBarThemedLight);
    }
}
