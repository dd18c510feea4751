package com.fenrovio.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.folders_list.AdapterFolders;
import com.fenrovio.videoplayer.folders_list.ModelFolders;
import com.fenrovio.videoplayer.helper.DatabaseClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Fragment_Folder extends Fragment {

    populateFolderRecyclerView populateFolderRecyclerView;

    LinearLayout linlay_null;
    DatabaseClass database;


    ArrayList<ModelFolders> modelFoldersList = new ArrayList<>();
    ArrayList<Integer> hiddenIdList = new ArrayList<>();

    AdapterFolders adapterFolders;

    View rootView;
    RecyclerView recyclerView_folders;


    // Columns requered to Select in SQL query
    String[] projection = {MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns._ID
    };

    // Thumbnail file path column
    public static String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA};



    // --------- Class on Create Functions Start ----------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        populateFolderRecyclerView = new populateFolderRecyclerView();

        database = new DatabaseClass(getActivity());
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_folder, parent, false);


        recyclerView_folders = rootView.findViewById(R.id.recyclerView_foldersList);

        // New Layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView_folders.setLayoutManager(layoutManager);
        recyclerView_folders.setItemViewCacheSize(20);
        recyclerView_folders.setDrawingCacheEnabled(true);
        recyclerView_folders.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        adapterFolders = new AdapterFolders(modelFoldersList, getActivity(), recyclerView_folders);
        recyclerView_folders.setAdapter(adapterFolders);


        linlay_null = rootView.findViewById(R.id.linlay_null);  // Show this when no folder in list




        populateHiddenData();
        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();
    }


    public void populateHiddenData(){
        hiddenIdList.clear();
        Cursor cursor = database.getAllHiddenData();
        if (cursor.getCount() != 0){
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(cursor.getColumnIndex("video_id"));
                hiddenIdList.add(id);
            }while (cursor.moveToNext());
        }

        if (cursor != null){
            cursor.close();
        }

        askPermission();
    }


    public void askPermission(){
        // A task runs only once, so a recreated view scans with a new one; a scan still running
        // for the old view is stopped.
        populateFolderRecyclerView.cancel(true);
        populateFolderRecyclerView = new populateFolderRecyclerView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // If Permission in not granted
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {

                requestPermissions( new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        568);
            }

            // If Permission is Granted
            else {
                populateFolderRecyclerView.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }

        }// Permission Aasking end


        // Start if SDK version is below 23 then no permission required
        else {
            populateFolderRecyclerView.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        switch (requestCode){

            case 568: {

                // If request granted
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    populateFolderRecyclerView.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }

                // If not granted
                else {
                    Toast.makeText(getActivity(),"Permission was not granted. :(", Toast.LENGTH_SHORT).show();
                }


                return;
            }
        }

    }


    // Set RecyclerView Padding
    public void setRecyclerViewPadding(int padding){
        recyclerView_folders.setPadding(0, 0, 0, padding);
        recyclerView_folders.setClipToPadding (false);
    }




    // --------- Main Fetching and setting data into RecyclerView ---------
    private class populateFolderRecyclerView extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            Log.d("folders", "starting");
        }


        @Override
        protected String doInBackground(String... strings) {
            Log.d("folders", "scanning");

            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);

            // The scan reads and fills its own list; the adapter's list is cleared and filled
            // on the UI thread only.
            final ArrayList<ModelFolders> folders = new ArrayList<>();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    modelFoldersList.clear();
                    adapterFolders.notifyDataSetChanged();
                }
            });


            if (cursor != null) {

                if (cursor.getCount() != 0){

                    // Show Recycler View
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView_folders.setVisibility(View.VISIBLE);
                            linlay_null.setVisibility(View.INVISIBLE);
                        }
                    });


                    // ColumnIndex Cache generate here
                    ColumnIndexCache cache =  new ColumnIndexCache();
                    cache.mMap = loadMap();


                    Log.d("columnCache", "" + cache.mMap.size() );



                    while (cursor.moveToNext() && !isCancelled()) {

                        // direct path of video file
                        String path = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.VideoColumns.DATA));
                        String folderPath = new File(path).getParent();


                        // Checking is this folder is already added to list or not
                        boolean folderAlreadyPresent = false;
                        for (int i = 0; i < folders.size(); i++) {
                            if (folderPath.equals(folders.get(i).getPath())) {
                                folderAlreadyPresent = true;
                                break;
                            }
                        }


                        // If folder is not yet added to the list
                        if (folderAlreadyPresent == false) {

                            String bucketName = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.Media.BUCKET_DISPLAY_NAME));


                            // Get number of videos in the folder
                            final Cursor countCursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    null,
                                    MediaStore.Video.Media.DATA + " like? and " + MediaStore.Video.Media.DATA + " not like?",
                                    new String[]{folderPath + "/%", folderPath + "/%/%"},
                                    null);

                            Log.d("folders", folderPath + " " + bucketName + "     " + countCursor.getCount());

                            // Adding folder path to the model
                            final ModelFolders modelFolder = new ModelFolders(folderPath, bucketName, "", "", "", "", countCursor.getCount());
                            folders.add(modelFolder);
                            countCursor.close();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    modelFoldersList.add(modelFolder);
                                    adapterFolders.notifyDataSetChanged();
                                }
                            }); // End Runnable

                        }
                    } // End while loop


                    // Generate thumbnails of Folder;
                    // Looping through every folder and taking thumbnails of up to four visible videos in it
                    for (int k = 0; k < folders.size() && !isCancelled(); k++){
                        String folderPath = folders.get(k).getPath();
                        cursor.moveToPosition(-1);


                        String img1 = "";
                        String img2 = "";
                        String img3 = "";
                        String img4 = "";

                        while (cursor.moveToNext() && !isCancelled()){
                            String videoPath = cursor.getString(cache.getColumnIndex(cursor, MediaStore.Video.VideoColumns.DATA));

                            // Check if video is in same folder or not
                            if (new File(videoPath).getParent().equals(folderPath)){
                                int video_id = cursor.getInt(cache.getColumnIndex(cursor, MediaStore.Video.VideoColumns._ID));

                                // Check video is hidden or not
                                if (!hiddenIdList.contains(video_id)){

                                    Cursor thumbCursor = null;
                                    if (img1.equals("")) {
                                        thumbCursor = getActivity().getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                                thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + video_id, null, null);

                                        if (thumbCursor.moveToFirst()){
                                            img1 = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                        }
                                    }
                                    else if (img2.equals("")) {
                                        thumbCursor = getActivity().getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                                thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + video_id, null, null);

                                        if (thumbCursor.moveToFirst()){
                                            img2 = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                        }
                                    }
                                    else if (img3.equals("")) {
                                        thumbCursor = getActivity().getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                                thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + video_id, null, null);

                                        if (thumbCursor.moveToFirst()){
                                            img3 = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                        }
                                    }
                                    else if (img4.equals("")) {
                                        thumbCursor = getActivity().getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                                thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + video_id, null, null);

                                        if (thumbCursor.moveToFirst()){
                                            img4 = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                        }
                                    }


                                    // Save thumbnail paths in the model
                                    folders.get(k).setBmp1(img1);
                                    folders.get(k).setBmp2(img2);
                                    folders.get(k).setBmp3(img3);
                                    folders.get(k).setBmp4(img4);

                                    final int i = k;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapterFolders.notifyItemChanged(i);
                                        }
                                    });

                                    if (thumbCursor != null){
                                        thumbCursor.close();
                                    }

                                } // End if(!hiddenIdList.contains(video_id)
                            } // End if same folder
                        } // End cursor while loop

                    }  // Generate thumbnail for loop end here


                    if (!isCancelled())
                        saveMap(cache.mMap);
                    cache.clear();
                }  // End if(cursor.getCount() != 0)

            }  // End if(cursor != null)

            else {
                // Show empty layout
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView_folders.setVisibility(View.INVISIBLE);
                        linlay_null.setVisibility(View.VISIBLE);

                    }
                });
            }  // End else of if(cursor != null)


            if (cursor != null){
                cursor.close();
            }

            return "Executed";
        }


        @Override
        protected void onPostExecute(String s) {
        }


        @Override
        protected void onProgressUpdate(Void... v) {
        }
    }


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


    // Store column indexes
    private void saveMap(ArrayMap<String, Integer> inputMap){
        SharedPreferences pSharedPref = getActivity().getSharedPreferences("MyVariablesFolder", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            String jsonString = (new JSONObject(inputMap)).toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();
        }
    }


    // Load column indexes
    private ArrayMap<String, Integer> loadMap( ){
        ArrayMap<String, Integer> outputMap = new ArrayMap<>();
        SharedPreferences pSharedPref = getActivity().getApplicationContext().getSharedPreferences("MyVariablesFolder", Context.MODE_PRIVATE);
        try{
            if (pSharedPref != null){
                String jsonString = pSharedPref.getString("My_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    Integer value = (Integer) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputMap;
    }



    // Stop the background task
    @Override
    public void onDestroy() {
        populateFolderRecyclerView.cancel(true);
        super.onDestroy();
    }
}
