/*
 * Stand-in for the device's media framework behind VideoView. Robolectric's ShadowVideoView only
 * records the URI it is given, so nothing opens the video: VideoDevice.prepare does what a
 * device's VideoView does after setVideoURI. It opens a MediaPlayer (ShadowMediaPlayer, told the
 * file's real duration through addMediaInfo), prepares it, hands it to the VideoView's
 * OnPreparedListener and makes its end of playback call the VideoView's OnCompletionListener.
 * ShadowMediaPlayer plays against Robolectric's clock, which VideoDevice.play moves on as a
 * device's clock runs.
 */
package standin;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public class VideoDevice {
    private static final Map<VideoView, MediaPlayer> players = new WeakHashMap<>();

    /**
     * Opens the URI last given to the VideoView by setVideoURI and returns its player once the
     * VideoView's OnPreparedListener has run. As on a device, the player this VideoView had
     * before is released. It first lets one frame pass, so a setVideoURI that the app has posted
     * but not yet run (after next(), back() or a resume) is the one opened.
     *
     * From here on Robolectric's Choreographer no longer moves the clock on by itself at each
     * frame (ShadowChoreographer.setPaused(true)): the player's seek bar redraws every few ms, so
     * otherwise a single idle() of the main looper would play the whole video. Time passes only
     * through play (or the looper's idleFor).
     */
    public static MediaPlayer prepare(VideoView videoView) throws IOException {
        ShadowChoreographer.setPaused(true);
        // Work the app has posted (an AsyncTask's onPostExecute that calls setVideoURI) may wait
        // behind the next frame: that frame comes first.
        play(ShadowChoreographer.getFrameDelay());
        ShadowVideoView shadowVideoView = shadowOf(videoView);
        Context context = videoView.getContext();
        Uri uri = Uri.parse(shadowVideoView.getVideoURIString());
        int duration = MediaStoreProvider.readDuration(fileOf(context, uri));

        MediaPlayer old = players.remove(videoView);
        if (old != null) {
            old.release();
        }

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(duration, 0));
        shadowVideoView.setDuration(duration);
        MediaPlayer mediaPlayer = new MediaPlayer();
        players.put(videoView, mediaPlayer);
        final MediaPlayer.OnPreparedListener onPreparedListener = shadowVideoView.getOnPreparedListener();
        final boolean[] prepared = {false};
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared[0] = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(shadowVideoView.getOnCompletionListener());
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepareAsync();
        // The prepared event waits behind the next frame, as on a device.
        while (!prepared[0]) {
            shadowMainLooper().idleFor(Duration.ofMillis(1));
        }
        return mediaPlayer;
    }

    /**
     * Lets the given time pass on the main thread a millisecond at a time, so that the app's
     * position polling, the player's events and the screen's frames all run when they are due.
     */
    public static void play(Duration time) {
        long end = SystemClock.uptimeMillis() + time.toMillis();
        while (SystemClock.uptimeMillis() < end) {
            shadowMainLooper().idleFor(Duration.ofMillis(1));
        }
    }

    /**
     * A content: URI is the media store's; its file is the row's _data. An http: or https: URI is
     * streamed, here fetched whole into a temporary file. Any other URI (a path, file:) names the
     * file by its path.
     */
    static File fileOf(Context context, Uri uri) throws IOException {
        if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            File file = File.createTempFile("stream", ".mp4");
            file.deleteOnExit();
            InputStream in = new URL(uri.toString()).openStream();
            try {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            return file;
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            try {
                cursor.moveToFirst();
                return new File(cursor.getString(0));
            } finally {
                cursor.close();
            }
        }
        return new File(uri.getPath());
    }
}
