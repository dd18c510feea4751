/*
 * Exercises DatabaseClass on Robolectric's per-test application storage. Each table test inserts,
 * rejects duplicate ids, updates, reads back and deletes, checking the row order through a small
 * cursor helper. The last test builds a version-1 database file by hand and checks what the first
 * query through DatabaseClass finds in it.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrovio.videoplayer.helper.DatabaseClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own helper,
     * which closeDatabase closes afterwards.
     */
    private final DatabaseClass database = new DatabaseClass(RuntimeEnvironment.getApplication());

    @After
    public void closeDatabase() {
        database.close();
    }

    /** Reads one column of every row, joined with commas. */
    private static String column(Cursor cursor, String name) {
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            if (values.length() > 0)
                values.append(",");
            values.append(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.close();
        return values.toString();
    }

    @Test
    public void historyKeepsOneRowPerVideoNewestFirst() {
        // Dates are millisecond timestamps stored as strings. The later one, 1700000000000,
        // belongs to video 2.
        assertTrue(database.insertHistoryData(1, "one", "/t/1.jpg", "1600000000000"));
        assertTrue(database.insertHistoryData(2, "two", "/t/2.jpg", "1700000000000"));

        // A second insert with an existing id returns false and leaves the first title in place.
        assertFalse(database.insertHistoryData(1, "again", "/t/1.jpg", "1800000000000"));
        assertEquals("one", column(database.getAHistoryData(1), "title"));
        // Rows come back newest date first, so video 2 comes before video 1.
        assertEquals("2,1", column(database.getAllHistoryData(), "video_id"));

        // The update moves video 1's date to 1800000000000, making it the newest, so the order
        // flips to 1,2.
        assertTrue(database.updateHistoryData(1, "again", "/t/1.jpg", "1800000000000"));
        assertEquals("again", column(database.getAHistoryData(1), "title"));
        assertEquals("1,2", column(database.getAllHistoryData(), "video_id"));

        // The first delete of id 2 reports success; the second finds no row and returns false.
        assertTrue(database.deleteAHistoryData(2));
        assertFalse(database.deleteAHistoryData(2));
        // deleteAll returns the number of rows removed; only video 1 is left here.
        assertEquals(1, database.deleteAllHistoryData());
        assertEquals("", column(database.getAllHistoryData(), "video_id"));
    }

    @Test
    public void hiddenKeepsOneRowPerVideoNewestFirst() {
        assertTrue(database.insertHiddenData(5, "five", "/t/5.jpg", "1600000000000"));
        assertTrue(database.insertHiddenData(6, "six", "/t/6.jpg", "1700000000000"));
        assertFalse(database.insertHiddenData(5, "again", "/t/5b.jpg", "1800000000000"));
        assertEquals("6,5", column(database.getAllHiddenData(), "video_id"));

        assertTrue(database.updateHiddenData(5, "again", "/t/5b.jpg", "1800000000000"));
        assertEquals("/t/5b.jpg", column(database.getAHiddenData(5), "thumb"));
        assertEquals("5,6", column(database.getAllHiddenData(), "video_id"));

        assertTrue(database.deleteAHiddenData(5));
        assertFalse(database.deleteAHiddenData(5));
        assertEquals(1, database.deleteAllHiddenData());
    }

    @Test
    public void videoTimeAndVideoListTablesWorkOnFreshInstall() {
        assertTrue(database.insertVideoTimeData(7, 1000));
        assertFalse(database.insertVideoTimeData(7, 2000));
        assertEquals("1000", column(database.getAVideoTimeData(7), "seek"));
        assertTrue(database.updateVideoTimeData(7, 2000));
        assertEquals("2000", column(database.getAllVideoTimeData(), "seek"));
        assertTrue(database.deleteAVideoTimeData(7));
        // After its only row is deleted, the table has nothing left, so deleteAll reports 0.
        assertEquals(0, database.deleteAllVideoTimeData());

        assertTrue(database.insertVideoListData(8));
        assertTrue(database.insertVideoListData(9));
        assertFalse(database.insertVideoListData(8));
        assertTrue(database.updateVideoListData(8));
        assertEquals("8", column(database.getAVideoListData(8), "video_id"));
        // Video list rows come back with 8 before 9.
        assertEquals("8,9", column(database.getAllVideoListData(), "video_id"));
        assertTrue(database.deleteAVideoListData(8));
        assertFalse(database.deleteAVideoListData(8));
        assertEquals(1, database.deleteAllVideoListData());
    }

    @Test
    public void upgradeFromVersionOneKeepsHistoryDropsSeeksAndAddsVideoList() {
        // Builds a version-1 file under the helper's own name before this test's first query
        // through DatabaseClass, so that query is expected to upgrade the file.
        SQLiteDatabase old = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase(DatabaseClass.DATABASE_NAME, Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE table_history(video_id INTEGER PRIMARY KEY, title TEXT, thumb TEXT, date TEXT)");
        old.execSQL("CREATE TABLE table_video_time(video_id INTEGER PRIMARY KEY, seek INTEGER)");
        old.execSQL("INSERT INTO table_history VALUES(1, 'one', '/t/1.jpg', '1600000000000')");
        old.execSQL("INSERT INTO table_video_time VALUES(1, 5000)");
        // Sets the stored user version that the upgrade is expected to read.
        old.setVersion(1);
        old.close();

        // After the upgrade the old history row is kept, the old seek rows are gone, and inserts
        // into the video list and hidden tables succeed, showing that those tables exist.
        assertEquals("one", column(database.getAllHistoryData(), "title"));
        assertEquals("", column(database.getAllVideoTimeData(), "seek"));
        assertTrue(database.insertVideoListData(1));
        assertTrue(database.insertHiddenData(1, "one", "/t/1.jpg", "1600000000000"));
    }
}
