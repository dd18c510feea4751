/*
 * Opens Activity_OpenPlayer with a video/mp4 VIEW intent, the way another app would, and checks
 * the title shown, playback and history rows. Clips are written into a temporary Movies folder,
 * which is passed to Host.install before the activity starts. The tests expect a content URI that
 * matches a media store row to show that row's name and add a history entry. A file URI shows the
 * file name and adds no history. A content URI with no matching row shows "No title".
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenrovio.videoplayer.helper.DatabaseClass;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.Host;
import standin.SampleVideo;
import standin.VideoDevice;

@RunWith(RobolectricTestRunner.class)
public class OpenPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Another app's VIEW intent, as the manifest's filter takes it. */
    private static Activity_OpenPlayer open(Uri uri) {
        // There is no explicit component; buildActivity still creates Activity_OpenPlayer, and the
        // intent only supplies the data and type the activity reads.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        return Robolectric.buildActivity(Activity_OpenPlayer.class, intent).setup().get();
    }

    /**
     * Counts every history row and closes the cursor, so the tests can assert that nothing was
     * written.
     */
    private static int historyRows() {
        Cursor cursor = new DatabaseClass(RuntimeEnvironment.getApplication()).getAllHistoryData();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void contentUriPlaysUnderItsDisplayNameAndEntersHistory() throws Exception {
        File dir = folder.newFolder("Movies");
        SampleVideo.write(new File(dir, "clip.mp4"), 5);
        Host.install(dir);
        // With one installed clip, the test expects that clip to have media store id 1.
        Uri uri = Uri.parse("content://media/external/video/media/1");

        Activity_OpenPlayer player = open(uri);
        VideoView videoView = player.findViewById(R.id.videoView);
        // The URI reaches the VideoView unchanged, not as a resolved file path.
        assertEquals(uri.toString(), shadowOf(videoView).getVideoURIString());
        MediaPlayer mediaPlayer = VideoDevice.prepare(videoView);

        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("00:00:00 / 00:00:05", ((TextView) player.findViewById(R.id.tv_duration)).getText().toString());
        assertTrue(mediaPlayer.isPlaying());
        // Looks up history by the same id 1 that the URI carries.
        Cursor cursor = new DatabaseClass(player).getAHistoryData(1);
        assertTrue(cursor.moveToFirst());
        assertEquals("clip.mp4", cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();
    }

    @Test
    public void fileUriPlaysUnderItsFileNameWithoutHistoryEvenWhenInTheMediaStore() throws Exception {
        File dir = folder.newFolder("Movies");
        File video = SampleVideo.write(new File(dir, "clip.mp4"), 5);
        Host.install(dir);

        // The clip is installed in the media store here too, yet opening it by file URI must still
        // write no history.
        Activity_OpenPlayer player = open(Uri.fromFile(video));
        MediaPlayer mediaPlayer = VideoDevice.prepare((VideoView) player.findViewById(R.id.videoView));

        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(0, historyRows());
    }

    @Test
    public void contentUriWithNoMediaStoreRowWritesNoHistory() throws Exception {
        Host.install(folder.newFolder("Movies"));

        // Only an empty folder is installed, so id 99 has no row to resolve.
        Activity_OpenPlayer player = open(Uri.parse("content://media/external/video/media/99"));

        assertEquals("No title", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(0, historyRows());
    }

    @Test
    public void brightnessIsWrittenToTheSystemOnlyWithTheWriteSettingsGrant() throws Exception {
        Host.install(folder.newFolder("Movies"));
        // Uses the row-less URI, so no clip has to be prepared before the brightness drag.
        Activity_OpenPlayer player = open(Uri.parse("content://media/external/video/media/99"));

        Screen.writeSettings(false);
        assertEquals(-1, Screen.dragBrightness(player, 40));
        Screen.writeSettings(true);
        assertEquals(102, Screen.dragBrightness(player, 40));
    }
}
