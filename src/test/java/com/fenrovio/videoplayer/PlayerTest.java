/*
 * Exercises Activity_Player started the way the list adapters start it: a position into an integer
 * list of media store ids, with FLAG_ACTIVITY_SINGLE_TOP. videos() writes sample clips, installs
 * the folder and reads the ids back sorted by title, so list index follows name order. prepare()
 * readies the VideoView's media player, and VideoDevice.play lets playback run for a set time so
 * the player's periodic work happens. The shared DatabaseClass reads the history, hidden and seek
 * rows the player writes. The tests cover resume and save rules, next/back/completion, lock,
 * brightness, rotation, the first-run tip and touch gestures.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import standin.Host;
import standin.SampleVideo;
import standin.VideoDevice;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built on the application context and opened again by each query helper; the seek and hidden
     * tests also use it to seed rows before the activity starts.
     */
    private final DatabaseClass database = new DatabaseClass(RuntimeEnvironment.getApplication());

    /** Writes the videos (name, seconds, ...), installs the host and returns their media store ids in name order. */
    private ArrayList<Integer> videos(Object... nameSeconds) throws Exception {
        // newFolder fails if "Movies" already exists, so each test may call this only once.
        File dir = folder.newFolder("Movies");
        // Arguments come in (name, seconds) pairs, e.g. ("alpha", 5, "beta", 5) writes alpha.mp4
        // and beta.mp4, each 5 s long.
        for (int i = 0; i < nameSeconds.length; i += 2) {
            SampleVideo.write(new File(dir, nameSeconds[i] + ".mp4"), (Integer) nameSeconds[i + 1]);
        }
        Host.install(dir);
        ArrayList<Integer> ids = new ArrayList<>();
        // Sorting by TITLE makes ids.get(0) alpha and ids.get(1) beta, which the position extra
        // indexes into.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, null, null, MediaStore.Video.Media.TITLE);
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    /** Starts the player as the list adapters do. */
    private ActivityController<Activity_Player> start(int position, ArrayList<Integer> ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Player.class);
        intent.putExtra("video", position);
        intent.putIntegerArrayListExtra("array", ids);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(Activity_Player.class, intent).setup();
    }

    private static String text(Activity_Player player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static MediaPlayer prepare(Activity_Player player) throws Exception {
        return VideoDevice.prepare((VideoView) player.findViewById(R.id.videoView));
    }

    /**
     * Expects a seek row to exist for the id; it reads the "seek" column of the first row.
     */
    private int storedSeek(long id) {
        Cursor cursor = database.getAVideoTimeData(id);
        cursor.moveToFirst();
        int seek = cursor.getInt(cursor.getColumnIndex("seek"));
        cursor.close();
        return seek;
    }

    private boolean inHistory(long id) {
        Cursor cursor = database.getAHistoryData(id);
        // True only for exactly one history row for the id.
        boolean found = cursor.getCount() == 1;
        cursor.close();
        return found;
    }

    @Test
    public void playsTheChosenVideoAndWritesItsHistoryRow() throws Exception {
        // Position 1 picks beta, so only beta's id should appear in history.
        ArrayList<Integer> ids = videos("alpha", 5, "beta", 5);
        Activity_Player player = start(1, ids).get();
        MediaPlayer mediaPlayer = prepare(player);

        assertEquals("beta", text(player, R.id.tv_title));
        assertEquals("00:00:00 / 00:00:05", text(player, R.id.tv_duration));
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(inHistory(ids.get(1)));
        assertFalse(inHistory(ids.get(0)));

        player.findViewById(R.id.btn_pause).performClick();
        assertFalse(mediaPlayer.isPlaying());
        player.findViewById(R.id.btn_play).performClick();
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void hiddenVideoWritesNoHistoryRow() throws Exception {
        ArrayList<Integer> ids = videos("alpha", 5);
        // alpha is marked hidden before the player starts, so playing it must add no history row.
        database.insertHiddenData(ids.get(0), "alpha", "", "1");
        prepare(start(0, ids).get());

        assertFalse(inHistory(ids.get(0)));
    }

    @Test
    public void resumesOnlyWhenMoreThanTenSecondsRemain() throws Exception {
        // Both clips are 20 s. alpha stored at 9999 ms has 10001 ms left, which is more than 10 s,
        // so it resumes. beta at 10000 ms has exactly 10 s left, so it restarts from zero with no
        // toast.
        ArrayList<Integer> ids = videos("alpha", 20, "beta", 20);
        database.insertVideoTimeData(ids.get(0), 9999);
        database.insertVideoTimeData(ids.get(1), 10000);

        Activity_Player resumed = start(0, ids).get();
        MediaPlayer mediaPlayer = prepare(resumed);
        assertEquals("Video has been resumed.", ShadowToast.getTextOfLatestToast());
        // Allows 100 ms of play past the stored 9999 ms.
        assertTrue(mediaPlayer.getCurrentPosition() >= 9999 && mediaPlayer.getCurrentPosition() < 10100);

        // Cleared so the null check sees only toasts from the second start.
        ShadowToast.reset();
        Activity_Player restarted = start(1, ids).get();
        assertTrue(prepare(restarted).getCurrentPosition() < 100);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storesZeroWithinTheFirstMinuteAndThePositionAfterIt() throws Exception {
        // The 80 s clip resumes at 52 s. The first save lands around 59 s, still within the first
        // minute, so 0 is stored; the next save, after about 14 s of play, is past 60 s, so the
        // actual position is stored.
        ArrayList<Integer> ids = videos("long", 80);
        database.insertVideoTimeData(ids.get(0), 52000);
        MediaPlayer mediaPlayer = prepare(start(0, ids).get());

        // the position is saved every 451 polls, about 7 s at one poll a frame
        VideoDevice.play(Duration.ofSeconds(8));
        assertEquals(0, storedSeek(ids.get(0)));

        VideoDevice.play(Duration.ofSeconds(7));
        int stored = storedSeek(ids.get(0));
        // The saved value was taken before now, so it cannot exceed the current position.
        assertTrue("stored " + stored, stored > 60000 && stored <= mediaPlayer.getCurrentPosition());
    }

    @Test
    public void nextWrapsBackStopsAtFirstAndCompletionAdvances() throws Exception {
        // Starting on beta, the last item, lets next show the wrap to alpha.
        ArrayList<Integer> ids = videos("alpha", 3, "beta", 3);
        Activity_Player player = start(1, ids).get();
        prepare(player);

        // Next from the last position wraps to index 0, alpha.
        player.findViewById(R.id.btn_next).performClick();
        prepare(player);
        assertEquals("alpha", text(player, R.id.tv_title));

        // Back on the first item stays there; the URI check shows alpha was not swapped out.
        player.findViewById(R.id.btn_back).performClick();
        VideoDevice.play(Duration.ofMillis(100));
        assertEquals("alpha", text(player, R.id.tv_title));
        assertTrue(shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString().endsWith("alpha.mp4"));

        // Four seconds outlasts alpha's 3 s length. Completion advances to beta and stores alpha's
        // seek as 3000, its full length.
        VideoDevice.play(Duration.ofSeconds(4));
        prepare(player);
        assertEquals("beta", text(player, R.id.tv_title));
        assertEquals(3000, storedSeek(ids.get(0)));
    }

    @Test
    public void lockHidesTheControlsAndIgnoresBackUntilUnlocked() throws Exception {
        Activity_Player player = start(0, videos("alpha", 5)).get();
        prepare(player);

        // While locked, the controls are hidden, only the unlock button shows, and back is
        // ignored.
        player.findViewById(R.id.btn_lock).performClick();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.relativeLayout_controls).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_unlock).getVisibility());
        player.onBackPressed();
        assertFalse(player.isFinishing());

        player.findViewById(R.id.btn_unlock).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.relativeLayout_controls).getVisibility());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void brightnessIsWrittenToTheSystemOnlyWithTheWriteSettingsGrant() throws Exception {
        // No prepare is needed, because the drag works on the brightness bar alone.
        Activity_Player player = start(0, videos("alpha", 5)).get();

        Screen.writeSettings(false);
        assertEquals(-1, Screen.dragBrightness(player, 40));
        Screen.writeSettings(true);
        assertEquals(102, Screen.dragBrightness(player, 40));
    }

    @Test
    public void rotateSwitchesBetweenSensorLandscapeAndPortrait() throws Exception {
        Activity_Player player = start(0, videos("alpha", 5)).get();

        // Each click toggles the orientation: sensor landscape first, then portrait.
        player.findViewById(R.id.btn_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.btn_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void tipShowsUntilGotItIsTapped() throws Exception {
        ArrayList<Integer> ids = videos("alpha", 5);
        Activity_Player first = start(0, ids).get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.rellay_tip).getVisibility());

        // Tapping got-it hides the tip and saves firstTipDone, so a second activity in the same
        // test starts with the tip gone.
        first.findViewById(R.id.btn_gotit).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.rellay_tip).getVisibility());
        assertTrue(first.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getBoolean("firstTipDone", false));
        assertEquals(View.GONE, start(0, ids).get().findViewById(R.id.rellay_tip).getVisibility());
    }

    @Test
    public void gesturesSkipSeekAndChangeVolume() throws Exception {
        // A 40 s clip leaves room for the 10 s skip plus the drag seek without reaching the end.
        Activity_Player player = start(0, videos("alpha", 40)).get();
        MediaPlayer mediaPlayer = prepare(player);
        SeekBar seekBar = player.findViewById(R.id.seekBar_player);
        // Touch coordinates are window pixels taken from the laid-out decor view.
        int width = player.getWindow().getDecorView().getWidth();
        int height = player.getWindow().getDecorView().getHeight();

        // a double tap on the right third skips 10 s forward
        touch(player, MotionEvent.ACTION_DOWN, width - 10, height / 2);
        touch(player, MotionEvent.ACTION_UP, width - 10, height / 2);
        touch(player, MotionEvent.ACTION_DOWN, width - 10, height / 2);
        touch(player, MotionEvent.ACTION_UP, width - 10, height / 2);
        // Lets the skip take effect before the seek bar is read.
        VideoDevice.play(Duration.ofMillis(20));
        assertTrue("progress " + seekBar.getProgress(), seekBar.getProgress() >= 10000);

        // a drag to the right seeks further forward
        int before = seekBar.getProgress();
        // Drags across nearly the whole width, from the left edge to the right edge, at mid
        // height.
        touch(player, MotionEvent.ACTION_DOWN, 10, height / 2);
        touch(player, MotionEvent.ACTION_MOVE, width - 10, height / 2);
        touch(player, MotionEvent.ACTION_UP, width - 10, height / 2);
        VideoDevice.play(Duration.ofMillis(20));
        assertTrue("progress " + seekBar.getProgress(), seekBar.getProgress() > before + 5000);
        assertTrue(mediaPlayer.isPlaying());

        // an upward drag on the right half raises the volume
        AudioManager audioManager = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // From three quarters down to one quarter down on the right edge, which is an upward drag.
        touch(player, MotionEvent.ACTION_DOWN, width - 10, height * 3 / 4);
        touch(player, MotionEvent.ACTION_MOVE, width - 10, height / 4);
        touch(player, MotionEvent.ACTION_UP, width - 10, height / 4);
        assertTrue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // The volume bar must show the new stream volume, not a separate value.
        assertEquals(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                ((SeekBar) player.findViewById(R.id.seekBar_volume)).getProgress());
    }

    /**
     * Shared across touch() calls, so MOVE and UP events carry the time of the DOWN that began
     * their gesture, as MotionEvent requires.
     */
    private static long downTime;

    private static void touch(Activity_Player player, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Metastate 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        player.dispatchTouchEvent(event);
        // Events from obtain() go back to the pool once dispatched.
        event.recycle();
        // Lets 10 ms of playback pass between events, so taps and drags are spread over time
        // instead of arriving together.
        VideoDevice.play(Duration.ofMillis(10));
    }
}
