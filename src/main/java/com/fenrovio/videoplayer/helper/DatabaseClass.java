/*
 * Manages a local SQLite database of four tables, each keyed by a video id: watch history, hidden
 * videos, saved playback positions and a bare list of ids. Each table gets the same operations:
 * insert, update by id, fetch one, fetch all, delete one and delete all. Each operation opens the
 * database through SQLiteOpenHelper when it is called. onCreate builds all four tables and
 * onUpgrade rebuilds only the playback-position table. Read methods return Cursors that the caller
 * must close.
 */
package com.fenrovio.videoplayer.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseClass extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "DATABASE.db";

    public static final String TABLE_HISTORY = "table_history";
    public static final String TABLE_HIDDEN = "table_hidden";
    public static final String TABLE_VIDEO_TIME = "table_video_time";
    public static final String TABLE_VIDEO_LIST = "table_video_list";

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_VIDEO_ID = "video_id";
    public static final String KEY_THUMB = "thumb";
    public static final String KEY_DATE = "date";
    public static final String KEY_CREATED_DATE = "created_date";
    public static final String KEY_SEEK = "seek";

    public DatabaseClass(Context context) {
        // Schema version 2. A database stored at version 1 runs onUpgrade on first open, and a
        // fresh install runs onCreate; the null factory selects the default cursor.
        super(context, DATABASE_NAME, null, 2);
    }

    /**
     * video_id is INTEGER PRIMARY KEY in every table, so it aliases the SQLite rowid and an id can
     * appear at most once per table.
     */
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HISTORY + "(" + KEY_VIDEO_ID + " INTEGER PRIMARY KEY, "
            + KEY_TITLE + " TEXT, " + KEY_THUMB + " TEXT, "
            + KEY_DATE + " TEXT)";

    private static final String CREATE_TABLE_HIDDEN = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HIDDEN + "(" + KEY_VIDEO_ID + " INTEGER PRIMARY KEY, "
            + KEY_TITLE + " TEXT, " + KEY_THUMB + " TEXT, "
            + KEY_CREATED_DATE + " TEXT)";

    private static final String CREATE_TABLE_VIDEO_TIME = "CREATE TABLE IF NOT EXISTS "
            + TABLE_VIDEO_TIME + "(" + KEY_VIDEO_ID + " INTEGER PRIMARY KEY, "
            + KEY_SEEK + " INTEGER)";

    /**
     * Only an id column: a row's presence is the whole record.
     */
    private static final String CREATE_TABLE_VIDEO_LIST = "CREATE TABLE IF NOT EXISTS "
            + TABLE_VIDEO_LIST + "(" + KEY_VIDEO_ID + " INTEGER PRIMARY KEY)";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS in each statement lets onUpgrade call this method again without failing on
        // tables that survived the upgrade.
        db.execSQL(CREATE_TABLE_HISTORY);
        db.execSQL(CREATE_TABLE_HIDDEN);
        db.execSQL(CREATE_TABLE_VIDEO_TIME);
        db.execSQL(CREATE_TABLE_VIDEO_LIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only the playback-position table is dropped, so saved seek values are lost on upgrade.
        // History, hidden and list rows are kept, and onCreate skips their tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO_TIME);
        onCreate(db);
    }

    public boolean insertHistoryData(long videoID,
                                     String title,
                                     String thumb,
                                     String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);
        contentValues.put(KEY_TITLE, title);
        contentValues.put(KEY_THUMB, thumb);
        contentValues.put(KEY_DATE, date);

        // insert returns -1 on failure, including when this video_id already exists because of the
        // primary key, so a repeat insert yields false. updateHistoryData changes an existing row
        // instead.
        return db.insert(TABLE_HISTORY, null, contentValues) != -1;
    }

    public boolean updateHistoryData(long videoID,
                                     String title,
                                     String thumb,
                                     String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);
        contentValues.put(KEY_TITLE, title);
        contentValues.put(KEY_THUMB, thumb);
        contentValues.put(KEY_DATE, date);
        // Rewrites all four columns of the row whose video_id matches. The affected-row count is
        // not read, so true comes back whether or not a row matched.
        db.update(TABLE_HISTORY, contentValues, KEY_VIDEO_ID + " = ?", new String[]{String.valueOf(videoID)});

        return true;
    }

    public Cursor getAHistoryData(long videoID) {

        SQLiteDatabase db = this.getReadableDatabase();
        // The id is bound as a selection argument. Because video_id is unique, the cursor holds
        // zero or one row.
        return db.rawQuery("select * from " + TABLE_HISTORY + " WHERE " + KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)});
    }

    public Cursor getAllHistoryData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // date is TEXT, so DESC compares strings. Newest comes first only if dates are written in
        // a fixed-width year-month-day style whose text order follows time.
        return db.rawQuery("select * from " + TABLE_HISTORY + " ORDER BY " + KEY_DATE + " DESC", null);
    }

    public boolean deleteAHistoryData(long videoID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete returns the number of rows removed, so an id that is not present gives false.
        return db.delete(TABLE_HISTORY, KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)}) > 0;
    }

    public int deleteAllHistoryData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row. The return is the count deleted, which is 0 on an
        // empty table.
        return db.delete(TABLE_HISTORY, null, null);
    }

    public boolean insertHiddenData(long videoID,
                                    String title,
                                    String thumb,
                                    String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);
        contentValues.put(KEY_TITLE, title);
        contentValues.put(KEY_THUMB, thumb);
        contentValues.put(KEY_CREATED_DATE, date);

        // Same duplicate rule as history: inserting an id that is already hidden returns false.
        return db.insert(TABLE_HIDDEN, null, contentValues) != -1;
    }

    public boolean updateHiddenData(long videoID,
                                    String title,
                                    String thumb,
                                    String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);
        contentValues.put(KEY_TITLE, title);
        contentValues.put(KEY_THUMB, thumb);
        contentValues.put(KEY_CREATED_DATE, date);
        // As with history, true is returned even when no hidden row has this id.
        db.update(TABLE_HIDDEN, contentValues, KEY_VIDEO_ID + " = ?", new String[]{String.valueOf(videoID)});

        return true;
    }

    public Cursor getAHiddenData(long videoID) {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " + TABLE_HIDDEN + " WHERE " + KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)});
    }

    public Cursor getAllHiddenData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorted by created_date as text descending, so the same format requirement as history
        // applies.
        return db.rawQuery("select * from " + TABLE_HIDDEN + " ORDER BY " + KEY_CREATED_DATE + " DESC", null);
    }

    public boolean deleteAHiddenData(long videoID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_HIDDEN, KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)}) > 0;
    }

    public int deleteAllHiddenData() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_HIDDEN, null, null);
    }

    // video list
    public boolean insertVideoListData(long videoID) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);

        // With a single key column, insert is the only way to add an id, and it returns false if
        // the id is already listed.
        return db.insert(TABLE_VIDEO_LIST, null, contentValues) != -1;
    }

    public boolean updateVideoListData(long videoID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);
        // Sets video_id to the value it is matched on, so a matching row keeps its content; true
        // is returned either way.
        db.update(TABLE_VIDEO_LIST, contentValues, KEY_VIDEO_ID + " = ?", new String[]{String.valueOf(videoID)});

        return true;
    }

    public Cursor getAVideoListData(long videoID) {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " + TABLE_VIDEO_LIST + " WHERE " + KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)});
    }

    public Cursor getAllVideoListData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // No ORDER BY, so row order is whatever SQLite returns.
        return db.rawQuery("select * from " + TABLE_VIDEO_LIST, null);
    }

    public boolean deleteAVideoListData(long videoID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_VIDEO_LIST, KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)}) > 0;
    }

    public int deleteAllVideoListData() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_VIDEO_LIST, null, null);
    }

    // video time
    public boolean insertVideoTimeData(long videoID, int seek) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);
        // seek is stored as INTEGER; its unit is whatever the caller passes.
        contentValues.put(KEY_SEEK, seek);

        // Returns false for an id that already has a saved position; updateVideoTimeData
        // overwrites it instead.
        return db.insert(TABLE_VIDEO_TIME, null, contentValues) != -1;
    }

    public boolean updateVideoTimeData(long videoID, int seek) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIDEO_ID, videoID);
        contentValues.put(KEY_SEEK, seek);
        // The affected-row count is ignored, so true does not confirm that a saved position
        // existed.
        db.update(TABLE_VIDEO_TIME, contentValues, KEY_VIDEO_ID + " = ?", new String[]{String.valueOf(videoID)});

        return true;
    }

    public Cursor getAVideoTimeData(long videoID) {

        SQLiteDatabase db = this.getReadableDatabase();
        // An empty cursor means no position is saved for this id.
        return db.rawQuery("select * from " + TABLE_VIDEO_TIME + " WHERE " + KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)});
    }

    public Cursor getAllVideoTimeData() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " + TABLE_VIDEO_TIME, null);
    }

    public boolean deleteAVideoTimeData(long videoID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_VIDEO_TIME, KEY_VIDEO_ID + " =?", new String[]{String.valueOf(videoID)}) > 0;
    }

    public int deleteAllVideoTimeData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears every saved position and returns how many rows were removed.
        return db.delete(TABLE_VIDEO_TIME, null, null);
    }
}
