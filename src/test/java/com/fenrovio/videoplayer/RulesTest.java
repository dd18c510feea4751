/*
 * Checks the app's formatting and layout rules directly, without driving a screen. Three classes'
 * bytesToHuman must agree on every size, and Fragment_MyLibrary.floatForm rounds half to even.
 * Activity_Player.getDurationFromMills is called on an activity that is built but not created. The
 * library grid's column count is checked under several screen qualifiers, and the column-index
 * cache keyed by name is checked before and after clear().
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import com.fenrovio.videoplayer.folder_videos_list.Activity_FolderVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void sizesUseBinaryUnitsRoundedHalfEvenOnEveryPage() {
        // Worked cases: 1536 is 1.5 KB and rounds half-even to 2; 2560 is 2.5 and also rounds to
        // 2; 1048575 is just under 1 MB, so it stays in KB and rounds up to "1024 KB"; negatives
        // stay in bytes; Long.MAX_VALUE is just under 8 EB and rounds to 8.
        long[] sizes = {0, -5, 1023, 1024, 1536, 2560, 1048575, 1048576, 1073741824L, 5L << 40, Long.MAX_VALUE};
        String[] shown = {"0 BYTE", "-5 BYTE", "1023 BYTE", "1 KB", "2 KB", "2 KB", "1024 KB", "1 MB", "1 GB", "5 TB", "8 EB"};

        for (int i = 0; i < sizes.length; i++) {
            assertEquals(shown[i], Fragment_MyLibrary.bytesToHuman(sizes[i]));
            assertEquals(shown[i], Fragment_Hidden.bytesToHuman(sizes[i]));
            assertEquals(shown[i], Activity_FolderVideos.bytesToHuman(sizes[i]));
        }
        // Half-even rounding: 2.5 goes down to the even 2, and 3.5 goes up to the even 4.
        assertEquals("2", Fragment_MyLibrary.floatForm(2.5));
        assertEquals("4", Fragment_MyLibrary.floatForm(3.5));
    }

    @Test
    public void durationsShowHoursMinutesSecondsWithHoursWrappingAtADay() {
        // Built without setup(), so no lifecycle method runs; only the formatting method is used.
        Activity_Player player = Robolectric.buildActivity(Activity_Player.class).get();

        assertEquals("00:00:00", player.getDurationFromMills(999));
        assertEquals("01:02:03", player.getDurationFromMills(3723000));
        assertEquals("23:59:59", player.getDurationFromMills(86399000));
        // 90001000 ms is 25 h 0 min 1 s, and the hours wrap past a day, giving 01:00:01.
        assertEquals("01:00:01", player.getDurationFromMills(90001000));
    }

    @Test
    public void gridHasOneColumnPer135dpOfWidth() {
        // Width in dp divided by 135, dropping the fraction: 269/135 gives 1 and 270/135 gives 2,
        // whatever the density; 411/135 is about 3.04, giving 3.
        RuntimeEnvironment.setQualifiers("w269dp-h600dp-mdpi");
        assertEquals(1, Fragment_MyLibrary.calculateNoOfColumns(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("w270dp-h600dp-xxhdpi");
        assertEquals(2, Fragment_MyLibrary.calculateNoOfColumns(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-420dpi");
        assertEquals(3, Fragment_MyLibrary.calculateNoOfColumns(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void columnIndexCacheKeepsTheFirstLookupPerNameUntilCleared() {
        // ColumnIndexCache is an inner class, so it needs an enclosing Fragment_MyLibrary
        // instance.
        Fragment_MyLibrary.ColumnIndexCache cache = new Fragment_MyLibrary().new ColumnIndexCache();
        MatrixCursor first = new MatrixCursor(new String[]{"_id", "title"});
        MatrixCursor reordered = new MatrixCursor(new String[]{"title", "duration", "_id"});

        assertEquals(1, cache.getColumnIndex(first, "title"));
        assertEquals(-1, cache.getColumnIndex(first, "duration"));
        // The cached index 1 from the first cursor comes back even though title is column 0 in the
        // reordered cursor; the -1 for duration is cached the same way.
        assertEquals(1, cache.getColumnIndex(reordered, "title"));
        assertEquals(-1, cache.getColumnIndex(reordered, "duration"));

        // After clear(), lookups read the reordered cursor afresh: title is 0 and duration is 1.
        cache.clear();
        assertEquals(0, cache.getColumnIndex(reordered, "title"));
        assertEquals(1, cache.getColumnIndex(reordered, "duration"));
        first.close();
        reordered.close();
    }
}
