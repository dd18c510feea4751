/*
 * Stand-in for Android's media store (the MediaProvider behind the "media" authority). It indexes
 * the video files under one folder into an in-memory SQLite table and answers the app's queries
 * on MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI
 * and .../video/media/<id>, and deletes of video rows. Registered by Host.install, not by the
 * app's manifest.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {
    private static final int VIDEOS = 1;
    private static final int VIDEO_ID = 2;
    private static final int THUMBNAILS = 3;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEOS);
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO_ID);
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/video/thumbnails", THUMBNAILS);
    }

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT, datetaken INTEGER, "
                + "mime_type TEXT, duration INTEGER, _size INTEGER, _data TEXT, bucket_display_name TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT)");
        return true;
    }

    /**
     * Adds a row for every video file under the folder, its subfolders included, and a thumbnail
     * row for a jpg or png beside a video under the same base name.
     */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot < 0) continue;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mimeType == null || !mimeType.startsWith("video/")) continue;

            String title = name.substring(0, dot);
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("_display_name", name);
            values.put("datetaken", file.lastModified());
            values.put("mime_type", mimeType);
            values.put("duration", readDuration(file));
            values.put("_size", file.length());
            values.put("_data", file.getAbsolutePath());
            values.put("bucket_display_name", folder.getName());
            long id = db.insert("video", null, values);

            // Thumbnail rows come only from a jpg or png image beside the video, while Android's
            // media store makes thumbnails from the video itself.
            for (String extension : new String[]{"jpg", "png"}) {
                File thumb = new File(folder, title + "." + extension);
                if (thumb.isFile()) {
                    ContentValues thumbValues = new ContentValues();
                    thumbValues.put("video_id", id);
                    thumbValues.put("_data", thumb.getAbsolutePath());
                    db.insert("thumbnails", null, thumbValues);
                    break;
                }
            }
        }
    }

    /**
     * The duration in ms from the file's movie header. Files that are no MP4/3GP/MOV movie read
     * as 0.
     */
    public static int readDuration(File file) {
        try {
            MovieBox movie = MP4Util.parseMovie(file);
            if (movie == null) return 0;
            return (int) (movie.getDuration() * 1000 / movie.getTimescale());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case VIDEOS:
                return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
            case VIDEO_ID:
                return db.query("video", projection, DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri)),
                        selectionArgs, null, null, sortOrder);
            case THUMBNAILS:
                return db.query("thumbnails", projection, selection, selectionArgs, null, null, sortOrder);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case VIDEOS:
                return db.delete("video", selection, selectionArgs);
            case VIDEO_ID:
                return db.delete("video", DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri)), selectionArgs);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Only a single video's URI gets a type here; the collection and thumbnail URIs give null,
        // whereas Android's media store answers the video collection with a directory type.
        if (uriMatcher.match(uri) != VIDEO_ID) return null;
        return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM video WHERE _id = " + ContentUris.parseId(uri), null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's media store accepts inserts of new media rows; this stub throws on any insert.
        throw new UnsupportedOperationException("The app does not insert into the media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates throw here too, while Android's media store lets a row's columns, such as its
        // title, be changed.
        throw new UnsupportedOperationException("The app does not update the media store");
    }
}
