/*
 * Drives Activity_LinkPlayer under Robolectric against a local HTTP server that both serves a
 * sample clip and acts as the JVM's HTTP proxy. Each test starts the activity with a videoURL
 * extra, then idles the main looper until the VideoView has a URI. A plain link is expected to
 * play as given, while a YouTube watch link is expected to resolve to the format-1 entry of the
 * feed the test sets. A latch shared with the server's handler thread holds the feed reply back,
 * to show the lookup does not block activity setup.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SampleVideo;
import standin.VideoDevice;

@RunWith(RobolectricTestRunner.class)
public class LinkPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started fresh for each test and stopped in stop(), so no state carries between tests.
     */
    private HttpServer server;
    private String base;
    /**
     * Stays null unless serveFeed() runs; proxied requests then get 404.
     */
    private byte[] feed;
    /**
     * Null except in the lookup-timing test; when set, the handler waits on it before answering
     * proxied requests.
     */
    private CountDownLatch release;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it stays
     * false if the latch was never awaited or the 3 s wait ran out.
     */
    private volatile boolean releasedInTime;

    /**
     * Serves /clip.mp4 on 127.0.0.1. The player first asks gdata.youtube.com for the link's
     * streams; the server is made the JVM's HTTP proxy so that request stays here too, and
     * answers it with the feed a test sets (404 without one), after the test's release when set.
     */
    @Before
    public void serve() throws IOException {
        // The 5-second clip is read once and the same bytes answer every /clip.mp4 request.
        final byte[] video = Files.readAllBytes(SampleVideo.write(folder.newFile("clip.mp4"), 5).toPath());
        // Port 0 lets the OS choose a free loopback port; 4 is the connection backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        // A root context matches every path, so direct clip requests and proxied absolute-URI
        // requests both reach this handler.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // A request sent through a proxy carries an absolute URI, so getHost() is
                    // non-null; a direct request has only a path. Only proxied lookups therefore
                    // wait on the latch.
                    if (release != null && exchange.getRequestURI().getHost() != null)
                        releasedInTime = release.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // handle() may only throw IOException, so interruption is wrapped.
                    throw new IOException(e);
                }
                // /clip.mp4 wins even when proxied; any other proxied path gets the feed, and any
                // other direct path gets null, which becomes a 404.
                byte[] body = exchange.getRequestURI().getPath().equals("/clip.mp4") ? video
                        : exchange.getRequestURI().getHost() != null ? feed : null;
                // A length of -1 sends no body; otherwise the declared length equals the body's
                // size.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                // Closing here also finishes 404 replies, which never open the body stream.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set only after start(), since the proxy port must be known; these properties route http:
        // URLs opened through the JDK to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stop() {
        // Cleared before the server stops, so later tests in the same JVM are not routed to a
        // closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * setup() runs the activity through create, start and resume before returning.
     */
    private static Activity_LinkPlayer start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_LinkPlayer.class);
        intent.putExtra("videoURL", url);
        return Robolectric.buildActivity(Activity_LinkPlayer.class, intent).setup().get();
    }

    /** Idles the main looper until the link lookup, which runs in the background, has set the video. */
    private static String video(Activity_LinkPlayer player) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s; if no URI arrives it returns null
        // and the caller's assertEquals fails.
        VideoView videoView = player.findViewById(R.id.videoView);
        for (int i = 0; i < 500 && shadowOf(videoView).getVideoURIString() == null; i++) {
            Thread.sleep(10);
            shadowMainLooper().idle();
        }
        return shadowOf(videoView).getVideoURIString();
    }

    /**
     * Must run after serve(), because it embeds base. The rtsp entry comes first, so getting the
     * clip shows the choice follows yt:format and not the order of the entries.
     */
    private void serveFeed() throws IOException {
        feed = ("<feed xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
                + "<media:content url='rtsp://127.0.0.1/other.3gp' yt:format='6'/>"
                + "<media:content url='" + base + "/clip.mp4' yt:format='1'/></feed>").getBytes("UTF-8");
    }

    @Test
    public void playsTheLinkedVideo() throws Exception {
        Activity_LinkPlayer player = start(base + "/clip.mp4");
        VideoView videoView = player.findViewById(R.id.videoView);

        assertEquals(base + "/clip.mp4", video(player));
        // Once the view's media player is prepared, playback should be running and the label
        // should read position / 5 s length.
        MediaPlayer mediaPlayer = VideoDevice.prepare(videoView);
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("00:00:00 / 00:00:05", ((TextView) player.findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void youtubeLinkPlaysTheFeedsFormatOneStream() throws Exception {
        serveFeed();
        Activity_LinkPlayer player = start("https://www.youtube.com/watch?v=abc");

        assertEquals(base + "/clip.mp4", video(player));
    }

    @Test
    public void feedLookupDoesNotHoldUpTheScreen() throws Exception {
        serveFeed();
        // The latch is armed before start(), and countDown only runs after setup returns. If
        // onCreate waited for the feed, the handler would sit until the 3 s wait timed out, and
        // releasedInTime would be false.
        release = new CountDownLatch(1);
        Activity_LinkPlayer player = start("https://www.youtube.com/watch?v=abc");
        release.countDown();

        assertEquals(base + "/clip.mp4", video(player));
        assertTrue("the feed lookup held up onCreate", releasedInTime);
    }

    @Test
    public void brightnessIsWrittenToTheSystemOnlyWithTheWriteSettingsGrant() throws Exception {
        Activity_LinkPlayer player = start(base + "/clip.mp4");
        video(player);

        // Without the grant the setting is never written, so the default -1 comes back; with it,
        // progress 40 reads back as 102.
        Screen.writeSettings(false);
        assertEquals(-1, Screen.dragBrightness(player, 40));
        Screen.writeSettings(true);
        assertEquals(102, Screen.dragBrightness(player, 40));
    }
}
