/*
 * Deletes a batch of videos passed in the start intent as parallel lists of MediaStore ids and
 * file paths, one batch per service instance. A background task first tries each file through the
 * storage-access tree URI saved in the sdPermissionURI preferences, then falls back to a plain
 * delete by path. On success it removes the matching MediaStore row. The ids actually deleted are
 * broadcast locally as com.broadcast.delete, after which the service stops itself.
 */
package com.fenrovio.videoplayer;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

public class Service_DeleteFiles extends Service {

    Context context;
    /**
     * ids_array and datas_array are parallel: entry i of each describes the same video, and the
     * loop runs over ids_array's size.
     */
    ArrayList<Integer> ids_array = new ArrayList<>();
    ArrayList<String> datas_array = new ArrayList<>();
    /**
     * Ids of deleted videos, sent in the final broadcast; files that were missing or failed to
     * delete are left out.
     */
    ArrayList<Integer> deleted_array = new ArrayList<>();

    /**
     * Set when a batch starts; later start requests to the same instance get a toast instead of a
     * second batch.
     */
    boolean running = false;

    public Service_DeleteFiles() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!running){
            running = true;
            ids_array = intent.getIntegerArrayListExtra("ids");
            datas_array = intent.getStringArrayListExtra("datas");
            new DeleteTask().execute();
        }else{
            Toast.makeText(this, "Some files are being deleted, please wait.", Toast.LENGTH_SHORT).show();
        }

        // Not restarted after the process is killed: a restart would bring no lists to delete.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private class DeleteTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... strings) {

            SharedPreferences sharedPreferences = getSharedPreferences("sdPermissionURI", MODE_PRIVATE);
            // A missing preference yields an empty URI string, which is no tree: the walk below is
            // skipped and every file is deleted by path.
            Uri treeUri = Uri.parse(sharedPreferences.getString("uri", ""));


            for (int i = 0; i < ids_array.size(); i++){

                // The tree walk restarts from the root for each file.
                DocumentFile file = treeUri.toString().isEmpty() ? null : DocumentFile.fromTreeUri(context, treeUri);



                // Splits the path and skips the first three pieces. For example,
                // /storage/card/Movies/a.mp4 gives "", storage, card, Movies, a.mp4, so the walk
                // looks up Movies and then a.mp4 under the tree root. A missing segment makes
                // findFile return null, and the rest of the walk stays null.
                String[] folders = datas_array.get(i).split("\\/");
                for (int j = 3; j < folders.length; j++){
                    if (file != null)
                        file = file.findFile(folders[j]);
                }

                // Null means no saved tree or a segment not found in it; the path is then deleted
                // directly.
                if (file == null){
                    Log.d("deleting..", "external file does not exists or no permission "+i);
                    // file does not exists or no permission
                    // or internal memory file
                    File myFile = new File(datas_array.get(i));
                    // A file that does not exist is skipped and not recorded.
                    if (myFile.exists()){
                        if (myFile.delete()){
                            deleted_array.add(ids_array.get(i));
                            Log.d("deleting..", "deleted a internal file "+ i);
                            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ids_array.get(i));
                            getContentResolver().delete(uri,null,null);
                        }else{
                            Log.d("deleting..", "could not delete a internal file "+ i);
                            // A failed direct delete clears the saved tree URI.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("uri", "");
                            editor.commit();
                        }

                    }
                }else{
                    // file exists
                    if (file.delete()){

                        // Writes back the tree URI that was just used successfully.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("uri", treeUri.toString());
                        editor.commit();

                        deleted_array.add(ids_array.get(i));
                        Log.d("deleting..", "deleted an external file " + i);
                        // The MediaStore row is removed only after the file itself is gone, using
                        // the id at the same index.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ids_array.get(i));
                        getContentResolver().delete(uri,null,null);
                    }

                }

            }


            // Sent once, after the whole batch, carrying only the ids that were deleted.
            Intent intent = new Intent("com.broadcast.delete");
            intent.putExtra("deletedIDs", deleted_array);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs after doInBackground has returned, so the broadcast has already been sent when
            // the service stops.
            stopSelf();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

}
