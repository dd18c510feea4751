/*
 * Plays a video from a link passed in the starting intent's "videoURL" extra, with touch gestures
 * for seeking, volume and brightness. onCreate wires the views and starts a background task that
 * turns the link into a playable address through getUrlVideoRTSP, then hands it to the VideoView.
 * The prepared listener captures the MediaPlayer, and every play, pause and seek call waits on
 * that capture. One main-thread Handler runs three runnables: position polling for the seek bar,
 * hiding the controls after 3 seconds, and resetting the double-tap count. The locked flag blocks
 * scroll and tap gestures and the back button until the unlock button is pressed.
 */
package com.fenrovio.videoplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.fenrovio.videoplayer.helper.DatabaseClass;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registered as its own GestureDetector listener in onCreate, so the gesture callbacks below are
 * fed from onTouchEvent rather than by a view.
 */
public class Activity_LinkPlayer extends AppCompatActivity implements GestureDetector.OnGestureListener  {


    /**
     * Used only by LoadVideoTask to read the hidden list and write history rows.
     */
    DatabaseClass database;
    /**
     * Holds the "firstTipDone" flag that decides whether the gesture tip overlay is shown at
     * start.
     */
    SharedPreferences sharedPreferences;
    ProgressBar progressbar_loading;
    RelativeLayout relativeLayout, relativeLayout_controls,rellay_tip;
    ImageButton btn_play, btn_pause, btn_lock, btn_unlock, btn_rotate;
    ImageView img_brightVolIndicator;
    TextView tv_title, tv_brightVolPer, tv_duration;
    SeekBar seekBar_player, seekBar_brightness, seekBar_volume;
    Button btn_gotIt;
    String videoUrl;

    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    /**
     * duration and current are in milliseconds; current is the base position that gestureSeek
     * offsets from. screenWidth drives the left/right split and skipValue, and verticalHeight is
     * replaced by the height of the brightness/volume layout once it is laid out.
     */
    int duration, screenWidth, verticalHeight, current;
    /**
     * volSkip is volume steps per pixel and brightnessSkip is percent per pixel of drag;
     * currentVolume and currentBrightnessValue are the bases a vertical drag adds to; skipValue is
     * milliseconds per horizontal pixel.
     */
    float currentVolume, volSkip, brightnessSkip, currentBrightness, currentBrightnessValue, skipValue;
    /**
     * Created on the main thread, so every runnable posted here runs on the UI thread and can
     * touch views.
     */
    Handler handler = new Handler();
    /**
     * Set once a drag passes the 100 px dead zone and fixes its axis in direction; cleared on the
     * ACTION_UP that ends an unlocked scroll.
     */
    boolean scrolled = false;
    /**
     * Records which side a horizontal drag first crossed the dead zone on: 0 not yet, 1 rightward,
     * 2 leftward; reset on each ACTION_DOWN.
     */
    int firstThreshold = 0;
    /**
     * 0 means the current drag is vertical (brightness or volume), 1 means horizontal (seeking);
     * only read while scrolled is true.
     */
    int direction;
    VideoView videoView;
    long currentVideoId;
    String currentVideoTitle, currentVideoData;
    Uri currentUri;
    /**
     * Columns read by LoadVideoTask: the row id, the title and the file path.
     */
    String[] mProjection = {
            BaseColumns._ID,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DATA
    };

    LoadVideoTask loadVideoTask;
    GestureDetectorCompat gestureDetector;


    @Override
    protected void onPause() {

        // Dropping all three runnables stops the 5 ms polling loop, the delayed control hiding and
        // the double-tap reset while the activity is in the background.
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(runnableControls);
        handler.removeCallbacks(runnableDoubleTapPlay);
        super.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public void onDestroy(){

        super.onDestroy();

    }

    /**
     * Blocking network call, so it must not run on the main thread; onCreate calls it from an
     * AsyncTask. It fetches a feed for the id pulled from the link, parses it as XML and picks a
     * media:content url. On any failure it returns the link it was given, so the caller always
     * gets something to play.
     */
    public static String getUrlVideoRTSP(String urlYoutube)
    {
        HttpURLConnection urlConnection = null;
        try {
            String feedUrl = "http://gdata.youtube.com/feeds/api/videos/";
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            // Refuse DOCTYPE declarations so no external entities get resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            // Together with the DOCTYPE feature above, keeps entity references as nodes instead of
            // replacing them with content.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            // Can return null; string concatenation then appends the text "null" to the feed
            // address, and the request goes ahead with it.
            String id = extractYoutubeId(urlYoutube);
            URL url = new URL(feedUrl + id);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            // getInputStream throws for connection failures and error responses, and parse throws
            // for malformed XML; both land in the catch below.
            Document doc = documentBuilder.parse(urlConnection
                    .getInputStream());
            Element el = doc.getDocumentElement();
            NodeList list = el.getElementsByTagName("media:content");
            String mediaUrl = urlYoutube;
            // mediaUrl ends up holding the url of the last media:content entry that has a
            // yt:format attribute. The first entry whose yt:format is "1" is returned at once. An
            // entry with yt:format but no url keeps the previous mediaUrl value.
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node != null) {
                    NamedNodeMap nodeMap = node.getAttributes();
                    HashMap<String, String> maps = new HashMap<String, String>();
                    // Attributes are keyed by their qualified name, so the prefixed "yt:format"
                    // matches as written in the feed.
                    for (int j = 0; j < nodeMap.getLength(); j++) {
                        Attr att = (Attr) nodeMap.item(j);
                        maps.put(att.getName(), att.getValue());
                    }
                    if (maps.containsKey("yt:format")) {
                        String f = maps.get("yt:format");
                        if (maps.containsKey("url"))
                        {mediaUrl = maps.get("url"); }
                        // Example: entries format 5 with url A, then format 1 with url C, return C
                        // at once. Entries format 5 with A, then format 6 with B, fall through and
                        // return B.
                        if (f.equals("1"))
                        {return mediaUrl;}
                    }
                }
            }
        // When no entry has yt:format, mediaUrl is still the original link.
        return mediaUrl;
        } catch (Exception ex) {
            Log.e("Get Url ViTSPExcn>", ex.toString());
        } finally {
            // Disconnecting also closes the connection's stream.
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Reached only after an exception, so a failed lookup behaves like a link that needs no
        // resolving.
        return urlYoutube;
    }

    /**
     * Takes the "v" query parameter, or, when the link has no query, the last path segment if the
     * link contains "embed". Example: a query of "v=abc&t=5" gives "abc"; an embed link ending in
     * "/xyz" gives "xyz". Any other link returns null. Every exception is caught and logged here,
     * and the id found so far is returned.
     */
    protected static String extractYoutubeId(String url) throws MalformedURLException {
        String id = null;
        try {
            String query = new URL(url).getQuery();
            if (query != null) {
                String[] param = query.split("&");
                for (String row : param) {
                    String[] pair = row.split("=");
                    // A later "v" parameter overwrites an earlier one. A bare "v" with no "="
                    // makes pair[1] throw, which ends the loop through the catch.
                    if (pair[0].equals("v")) {
                        id = pair[1];
                    }
                }
            } else {
                if (url.contains("embed")) {
                    id = url.substring(url.lastIndexOf("/") + 1);
                }
            }
        } catch (Exception ex) {
            Log.e("Exception", ex.toString());
        }
        return id;
    }

                       /**
                        * Order matters: the views are found before the listeners that use them are
                        * set, and the prepared/completion listeners are attached before the URI is
                        * set in the background task's onPostExecute.
                        */
                       @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Hardware volume keys then change the music stream, the same stream the volume seek bar
        // and volume gestures change.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_openplayer);
        // Matches the initial value of the portrait field, which the rotate button toggles.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                      database = new DatabaseClass(Activity_LinkPlayer.this);
                      sharedPreferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
                      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                      videoView = findViewById(R.id.videoView);
                      gestureDetector = new GestureDetectorCompat(this, this);
                      progressbar_loading = findViewById(R.id.progressBar_loadingVideo);
                      btn_play = findViewById(R.id.btn_play);
                      btn_pause = findViewById(R.id.btn_pause);
                      btn_lock = findViewById(R.id.btn_lock);
                      btn_unlock = findViewById(R.id.btn_unlock);
                      btn_rotate = findViewById(R.id.btn_rotate);
                      relativeLayout_controls = findViewById(R.id.relativeLayout_controls);
                      relativeLayout = findViewById(R.id.rellay_volbright);
                      rellay_tip = findViewById(R.id.rellay_tip);
                      seekBar_player = findViewById(R.id.seekBar_player);
                      seekBar_brightness = findViewById(R.id.seekBar_brightness);
                      seekBar_volume = findViewById(R.id.seekBar_volume);

                      // The tip stays on every launch until the "Got it" button stores
                      // firstTipDone as true.
                      if (sharedPreferences.getBoolean("firstTipDone", false) == false){
                          rellay_tip.setVisibility(View.VISIBLE);
                      }
                      else {
                          rellay_tip.setVisibility(View.GONE);
                      }

                      btn_gotIt = findViewById(R.id.btn_gotit);
                      btn_gotIt.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              SharedPreferences.Editor editor = sharedPreferences.edit();
                              editor.putBoolean("firstTipDone", true);
                              // commit writes synchronously, so the flag is stored before the
                              // overlay is hidden.
                              editor.commit();
                              rellay_tip.setVisibility(View.GONE);
                          }
                      });

                      img_brightVolIndicator = findViewById(R.id.imgView_controlIndicator);
                      tv_brightVolPer = findViewById(R.id.tv_volbrightper);
                      tv_title = findViewById(R.id.tv_title);
                      tv_duration = findViewById(R.id.tv_duration);

                      DisplayMetrics displayMetrics = new DisplayMetrics();
                      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                      screenWidth = displayMetrics.widthPixels;
                      verticalHeight = displayMetrics.heightPixels;
                      // The layout's height is 0 until it has been laid out, so the per-pixel
                      // steps are computed on the first global layout. Example: a maximum volume
                      // of 15 and a height of 1500 px give volSkip 0.01 per px, and brightnessSkip
                      // is 100/1500 ≈ 0.067 percent per px.
                      relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                      new ViewTreeObserver.OnGlobalLayoutListener() {
                          @Override
                          public void onGlobalLayout() {

                              verticalHeight = relativeLayout.getHeight();
                              volSkip = Float.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / verticalHeight;
                              brightnessSkip = Float.valueOf(100) / verticalHeight;

                              // Ensure you call it only once :
                              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                  relativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                              } else {
                                  relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                              }
                              Log.d("volume", "volSkip " + volSkip);

                          }

                      });
                      videoView.setOnPreparedListener(mediaReadyListener);
                      videoView.setOnCompletionListener(mediaCompleteListener);


        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();
                      // The activity must be started with an extras bundle holding "videoURL";
                      // getExtras returns null when there are no extras.
                      videoUrl= bundle.getString("videoURL");
                      // Touch handling is enabled at once, before the video is prepared; play,
                      // pause and seeking stay inert until onPrepared sets mediaPlayer.
                      loaded = true;
                      progressbar_loading.setVisibility(View.GONE);
                      relativeLayout_controls.setVisibility(View.VISIBLE);
                      handler.removeCallbacks(runnableControls);
                      // Shows the controls now and hides them after 3 seconds through
                      // runnableControls, if playback is on.
                      handler.postDelayed(runnableControls, 3000);
                      mediaPlayer = null;
        // The link lookup makes a network request, so it runs off the main thread and the video
        // is set once it answers.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                return getUrlVideoRTSP(urls[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                // result is either a resolved media url or the original link, since
                // getUrlVideoRTSP falls back to it.
                videoView.setVideoURI(Uri.parse(result));
                videoView.requestFocus();
            }
        }.execute(videoUrl);
        btn_play.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {

                              play();

                          }

                      });

                      btn_pause.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {

                              pause();

                          }

                      });

                      seekBar_player.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                          @Override
                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                              // Only user drags seek; the programmatic setProgress calls from
                              // updateSeekbar and the polling loop report fromUser false and are
                              // ignored.
                              if (fromUser) {
                                  // Stops the polling loop so it does not move the thumb back
                                  // while the user drags; play() restarts it on release.
                                  handler.removeCallbacks(runnable);
                                  current = progress;
                                  if (mediaPlayer != null) {
                                      mediaPlayer.pause();
                                      mediaPlayer.seekTo(progress);
                                      tv_duration.setText(getDurationFromMills(mediaPlayer.getCurrentPosition()) + " / " + getDurationFromMills(duration));
                                  }
                              }
                          }

                          @Override
                          public void onStartTrackingTouch(SeekBar seekBar) {
                          }

                          @Override
                          public void onStopTrackingTouch(SeekBar seekBar) {
                              // Resumes only if the user had been playing; a video paused before
                              // the drag stays paused at the new position.
                              if (isPlaying){play();}
                          }
                      });

                      // The range equals the stream's volume steps, so progress maps one-to-one to
                      // the volume index.
                      seekBar_volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                      seekBar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        IntentFilter filter = new IntentFilter();
                      filter.addAction("android.media.VOLUME_CHANGED_ACTION");

                      seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                          @Override
                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                              // Runs for programmatic changes too, so volumeSeek and the
                              // ACTION_DOWN sync in onTouchEvent both reach the system volume
                              // through here; flag 0 shows no system volume UI.
                              audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                          }

                          @Override
                          public void onStartTrackingTouch(SeekBar seekBar) {

                          }

                          @Override
                          public void onStopTrackingTouch(SeekBar seekBar) {

                          }
                      });

                      seekBar_brightness.setMax(100);
                      seekBar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                          @Override
                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                              // Progress 0–100 becomes a window brightness of 0.0–1.0, for example
                              // 40 becomes 0.4; this overrides the brightness for this window
                              // only.
                              currentBrightness = progress / 100f;
                              WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                              layoutParams.screenBrightness = currentBrightness;
                              getWindow().setAttributes(layoutParams);
                          }

                          @Override
                          public void onStartTrackingTouch(SeekBar seekBar) {

                          }

                          @Override
                          public void onStopTrackingTouch(SeekBar seekBar) {
                              // This writes the brightness back to the system setting on its 0–255
                              // scale, so 0.5 becomes 127. The write is skipped unless the app has
                              // been granted write-settings.
                              int brightnessValue = (int) (currentBrightness * 255);
                              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Activity_LinkPlayer.this))
                                  Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessValue);
                          }
                      });
                      // Reads the system brightness on its 0–255 scale, defaulting to 0, and
                      // converts it to percent: 128 gives 50.2, set as progress 50. When that
                      // differs from the current progress, setProgress fires the listener above,
                      // which applies it to the window and replaces currentBrightness with the 0–1
                      // fraction.
                      currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                      currentBrightnessValue = currentBrightness / 255f * 100f;
                      seekBar_brightness.setProgress((int) currentBrightnessValue);

                      // Locking hides the controls and shows only the unlock button; while locked,
                      // taps and scrolls are ignored, back is ignored, and ACTION_UP only toggles
                      // the unlock button.
                      btn_lock.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {

                              if (locked == false) {

                                  locked = true;
                                  btn_unlock.setVisibility(View.VISIBLE);
                                  relativeLayout_controls.setVisibility(View.INVISIBLE);

                              }

                          }
                      });

                      btn_unlock.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {

                              if (locked == true) {

                                  locked = false;
                                  btn_unlock.setVisibility(View.INVISIBLE);
                                  relativeLayout_controls.setVisibility(View.GONE);
                                  relativeLayout_controls.setVisibility(View.VISIBLE);
                                  handler.removeCallbacks(runnableControls);
                                  // Restarts the 3 second hide so the controls shown on unlock
                                  // disappear again if playing.
                                  handler.postDelayed(runnableControls, 3000);

                              }

                          }
                      });

                      btn_rotate.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {

                              // The tip overlay is hidden when switching to landscape and is not
                              // shown again when returning to portrait.
                              if (portrait) {
                                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                  portrait = false;
                                  rellay_tip.setVisibility(View.GONE);

                              } else {

                                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                  portrait = true;

                              }

                          }
                      });

    }

    int volbrightControl;
    /**
     * Starts unlocked; switched only by the lock and unlock buttons.
     */
    boolean locked = false;
    boolean portrait = true;

    /**
     * Does nothing until onPrepared has set mediaPlayer. Otherwise it restarts the polling loop at
     * once, swaps the play/pause buttons, starts playback if stopped, records the intent to play
     * and restarts the 3 second hide.
     */
    public void play(){
        if (mediaPlayer!=null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 0);
            btn_play.setVisibility(View.INVISIBLE);
            btn_pause.setVisibility(View.VISIBLE);
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            isPlaying = true;
            handler.removeCallbacks(runnableControls);
            handler.postDelayed(runnableControls, 3000);
        }
    }

    /**
     * Also stops the polling loop, so the seek bar stays where playback stopped; isPlaying false
     * keeps runnableControls from hiding the controls.
     */
    public void pause(){

        if (mediaPlayer!=null){

            handler.removeCallbacks(runnable);
            mediaPlayer.pause();
            btn_play.setVisibility(View.VISIBLE);
            btn_pause.setVisibility(View.INVISIBLE);
            isPlaying = false;
        }

    }

    /**
     * Tracks the user's choice, not the player's state: a horizontal seek pauses the player but
     * leaves this true, so ACTION_UP resumes. Starting true makes onPrepared start playback.
     */
    boolean isPlaying = true;
    /**
     * Controls are hidden only while playing, so they stay on screen while paused; the unlock
     * button is hidden either way.
     */
    Runnable runnableControls = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {relativeLayout_controls.setVisibility(View.INVISIBLE);}
            btn_unlock.setVisibility(View.INVISIBLE);
        }
    };

    MediaPlayer.OnPreparedListener mediaReadyListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The only place mediaPlayer becomes non-null, which is what enables play, pause and
            // seeking.
            mediaPlayer = mp;
            duration = mediaPlayer.getDuration();
            seekBar_player.setMax(duration);
            seekBar_player.setProgress(mediaPlayer.getCurrentPosition());
            tv_duration.setText(getDurationFromMills(mediaPlayer.getCurrentPosition()) + " / " + getDurationFromMills(duration));
            // Integer division before the float store: a 600000 ms video on a 1080 px wide screen
            // gives 555 ms per px, and a video shorter in milliseconds than the width in pixels
            // gives 0.
            skipValue = duration / screenWidth;

            if (isPlaying){
                play();
            }
            else {
                // Starts and then immediately pauses, leaving the player paused with the play
                // button shown; pause() removes the polling runnable just posted.
                if (mediaPlayer != null) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 0);
                    btn_play.setVisibility(View.INVISIBLE);
                    btn_pause.setVisibility(View.VISIBLE);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    pause();
                }
            }
        }
    };

    /**
     * Reposts itself every 5 ms while the position is below the duration, keeping current and the
     * seek bar in step with playback. The loop ends when the end is reached, when it is removed by
     * pause or a seek, or when an exception is swallowed by the catch.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try{
                if (mediaPlayer!=null) {
                current = mediaPlayer.getCurrentPosition();
                if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                    updateSeekbar(mediaPlayer.getCurrentPosition());
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 5);
                }}}
            catch (Exception e ){}
        }
    };

    /**
     * setProgress here is programmatic, so the player seek bar's listener sees fromUser false and
     * does not seek.
     */
    public void updateSeekbar(int progress){
        seekBar_player.post(new Runnable() {
            public void run() {
                seekBar_player.setProgress(progress);
                tv_duration.setText(getDurationFromMills(progress) + " / " + getDurationFromMills(duration));
            }
        });
        Log.d("seekbar", "progress " + progress);
    }

    boolean scrolling = false;

    /**
     * Receives touches that no child view consumed. Each event goes to the gesture detector first,
     * which may call onScroll or onSingleTapUp, and then the raw down/up handling below runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (loaded) {
            gestureDetector.onTouchEvent(event);

            if ((event.getAction() == MotionEvent.ACTION_DOWN) && locked == false) {

                firstThreshold = 0;
                Log.d("gesture", "down");
                // Captures the volume at the start of the drag; volumeSeek adds offsets to this
                // base. The setProgress call also writes the same volume back through the seek bar
                // listener.
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                seekBar_volume.setProgress((int) currentVolume);

            }

            if (event.getAction() == MotionEvent.ACTION_UP) {

                // While locked, every finger lift toggles the unlock button, and a shown button is
                // hidden again after 3 seconds.
                if (locked == true) {
                    if (btn_unlock.getVisibility() == View.VISIBLE) {
                        handler.removeCallbacks(runnableControls);
                        btn_unlock.setVisibility(View.INVISIBLE);
                    } else {
                        btn_unlock.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(runnableControls);
                        handler.postDelayed(runnableControls, 3000);
                    }
                }

                // scrolling is set by onScroll even while locked, so it is cleared here in both
                // states; the unlocked branch also ends the drag.
                if (scrolling) {

                    if (locked == false) {

                        relativeLayout_controls.setVisibility(View.GONE);
                        relativeLayout_controls.setVisibility(View.VISIBLE);
                        seekBar_brightness.setVisibility(View.INVISIBLE);
                        seekBar_volume.setVisibility(View.INVISIBLE);
                        tv_brightVolPer.setVisibility(View.INVISIBLE);
                        img_brightVolIndicator.setVisibility(View.INVISIBLE);
                        firstThreshold = 0;
                        // The brightness left by this drag becomes the base for the next one.
                        currentBrightnessValue = seekBar_brightness.getProgress();
                        scrolled = false;

                        if (mediaPlayer != null) {
                            // Resyncs current after a horizontal seek so the next seek starts from
                            // the position the player actually reached.
                            current = mediaPlayer.getCurrentPosition();
                            seekBar_player.setProgress(mediaPlayer.getCurrentPosition());
                        }

                        // Resumes the playback that a horizontal seek paused, unless the user had
                        // paused before.
                        if (isPlaying){
                            play();
                        }
                    }

                    handler.removeCallbacks(runnableControls);
                    handler.postDelayed(runnableControls, 3000);
                scrolling = false;
                }

            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Counts taps inside a 200 ms window; reaching exactly 2 toggles play/pause.
     */
    int playDoubleTapCount = 0;

    Runnable runnableDoubleTapPlay = new Runnable() {
        @Override
        public void run() {
            playDoubleTapCount = 0;
        }
    };


    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Each unlocked tap toggles the controls, and the first tap opens a 200 ms window. Example: a
     * tap at 0 ms makes the count 1 and schedules a reset at 200 ms; a tap at 150 ms makes it 2
     * and toggles playback. A tap at 250 ms starts a new window, and a third tap inside one window
     * does nothing more.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (loaded) {
            if (!locked) {

                if (relativeLayout_controls.getVisibility() == View.VISIBLE) {

                    relativeLayout_controls.setVisibility(View.INVISIBLE);

                } else {

                    relativeLayout_controls.setVisibility(View.GONE);
                    relativeLayout_controls.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(runnableControls);
                    handler.postDelayed(runnableControls, 3000);

                }

                if (playDoubleTapCount == 0) {
                    handler.removeCallbacks(runnableDoubleTapPlay);
                    handler.postDelayed(runnableDoubleTapPlay, 200);
                }
                playDoubleTapCount++;
                if (playDoubleTapCount == 2) {

                    if (isPlaying) {pause();}
                    else {play();}

                }
            }

        }

        // Returns true whether or not the tap was acted on.
        return true;
    }

    /**
     * e1 is the down event, so deltaX and deltaY are measured from where the drag started, not
     * from the last move. A positive deltaY means the finger moved up, and a negative deltaX means
     * it moved right.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (loaded) {
            scrolling = true;

            if (!locked) {
                int deltaX = (int) (e1.getX() - e2.getX());
                int deltaY = (int) (e1.getY() - e2.getY());

                // The axis is fixed the first time the dominant axis passes 100 px and does not
                // change until ACTION_UP clears scrolled.
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    if (Math.abs(deltaY) > 100) {
                        Log.d("direction", "vertical " + e2.getY());
                        if (!scrolled) {
                            scrolled = true;
                            direction = 0;
                        }
                    }
                } else {
                    if (Math.abs(deltaX) > 100) {
                        if (!scrolled) {
                            scrolled = true;
                            direction = 1;
                        }
                    }
                }


                if (scrolled) {

                    if (direction==0){

                        relativeLayout_controls.setVisibility(View.INVISIBLE);
                        int xValue = screenWidth / 2;
                        if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                            // The start point decides the control: the left half of the screen
                            // sets brightness, the right half sets volume.
                            if (e1.getX() <= xValue) {
                                //brightness

                                Log.d("direction", "vertical BRIGHTNESS");
                                seekBar_brightness.setVisibility(View.VISIBLE);
                                seekBar_volume.setVisibility(View.INVISIBLE);
                                tv_brightVolPer.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setImageResource(R.drawable.ic_brightness);
                                // Both branches pass the raw deltaY, so dragging up raises the
                                // value and dragging down lowers it.
                                if (-deltaY> 0) {

                                    brightnessSeek(deltaY);

                                } else {

                                    brightnessSeek(deltaY);

                                }

                            } else {

                                //volume

                                Log.d("direction", "vertical VOLUME");
                                seekBar_brightness.setVisibility(View.INVISIBLE);
                                seekBar_volume.setVisibility(View.VISIBLE);
                                tv_brightVolPer.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setImageResource(R.drawable.ic_volume);
                                if ( -deltaY > 0) {

                                    volumeSeek(deltaY);

                                } else {

                                    volumeSeek(deltaY);

                                }

                            }


                        }

                    }else {

                        // Seeking stops the polling loop and pauses the player so playback does
                        // not fight the seek; ACTION_UP resumes it if isPlaying.
                        relativeLayout_controls.setVisibility(View.GONE);
                        relativeLayout_controls.setVisibility(View.VISIBLE);
                        if (mediaPlayer != null) {
                            handler.removeCallbacks(runnable);
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                        }

                        if (e2.getAction() == MotionEvent.ACTION_MOVE) {

                            // The ±100 cancels the 100 px dead zone on the side first crossed, so
                            // seeking starts from zero. Example: dragging right 150 px gives
                            // deltaX -150, sets firstThreshold to 1 and calls gestureSeek(-50),
                            // moving 50 px worth forward. Moving back past the start keeps the
                            // +100 offset, so the value stays continuous.
                            if (deltaX < 0) {

                                if (firstThreshold == 0) {

                                    firstThreshold = 1;
                                    gestureSeek(deltaX + 100);

                                } else if (firstThreshold==1) {

                                    gestureSeek(deltaX + 100);
                                } else if (firstThreshold ==2) {

                                    gestureSeek(deltaX - 100);
                                }

                            } else {

                                if (firstThreshold==0) {

                                    firstThreshold = 2;
                                    gestureSeek(deltaX - 100);

                                } else if (firstThreshold==1) {

                                    gestureSeek(deltaX + 100);

                                } else if (firstThreshold==2) {

                                    gestureSeek(deltaX - 100);

                                }

                            }


                        }

                    }

                }

            }
        }
        return true;
    }

    /**
     * Seeks to current plus the negated value times skipValue. Example: skipValue 555 and value
     * -50 give +27750 ms. The player receives the unclamped position; only the seek bar display is
     * clamped to 0 through the duration.
     */
    public void gestureSeek(float value) {

        int newPosition;
        float gesture = -value * skipValue;

        // current is frozen during a horizontal drag because the polling runnable was removed, so
        // every move is measured from the position the seek began at.
        newPosition = (int) (current + gesture);
        if (mediaPlayer!=null)
        mediaPlayer.seekTo(newPosition);

        if (newPosition <= 0) {

            updateSeekbar(0);

        }else if(mediaPlayer != null && newPosition >= mediaPlayer.getDuration()){

            updateSeekbar(mediaPlayer.getDuration());

        }
        else {

            updateSeekbar(newPosition);

        }

    }

    /**
     * Adds volSkip times the pixel offset to the volume captured at ACTION_DOWN. Example: volSkip
     * 0.01 and a 300 px upward drag give +3 steps. The seek bar keeps progress within 0 through
     * its maximum, and its listener applies the volume.
     */
    public void volumeSeek(float value){
        float gesture = volSkip * value;

        seekBar_volume.setProgress((int)(currentVolume + gesture));
        tv_brightVolPer.setText("" + seekBar_volume.getProgress());

        Log.d("gesture", "move volume "+ gesture + " " + volSkip + " " + verticalHeight);

    }

    /**
     * Adds brightnessSkip times the pixel offset to currentBrightnessValue. Example: 0.067 per px
     * and a 300 px upward drag give about +20 percent; the seek bar listener applies it to the
     * window.
     */
    public void brightnessSeek(float value){
        float gesture = brightnessSkip * value;

        seekBar_brightness.setProgress((int)(currentBrightnessValue + gesture));
        tv_brightVolPer.setText("" + seekBar_brightness.getProgress());

        Log.d("gesture", "move brightness "+ gesture + " " + currentBrightnessValue + " " + verticalHeight);

    }

    /**
     * Gate for all touch handling; set true in onCreate and after a successful LoadVideoTask
     * lookup, false while that task runs.
     */
    boolean loaded = false;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

       Log.d("gesture", "fling");

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05". Hours are
     * taken modulo 24, so 25 hours shows "01".
     */
    public String getDurationFromMills(int milliSeconds) {

        int seconds = milliSeconds / 1000 % 60;
        int minutes = milliSeconds / (60 * 1000) % 60;
        int hour = milliSeconds / (60 * 60 * 1000) % 24;

        return String.format("%02d", hour) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

    }

    /**
     * Moves the seek bar to the end and shows the play button with isPlaying false;
     * MediaPlayer.start after completion plays from the beginning.
     */
    MediaPlayer.OnCompletionListener mediaCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            seekBar_player.setProgress(duration);
            handler.removeCallbacks(runnable);
            pause();
            Log.d("playback", "completed");
        }
    };

    /**
     * Thumbnail file path column, read for the history entry in LoadVideoTask.
     */
    public static String[] thumbColumns = new String[]{
            MediaStore.Video.Thumbnails.DATA
    };

    /**
     * Looks up a MediaStore video by currentVideoId. onPreExecute hides the controls and clears
     * loaded, doInBackground fills currentVideoTitle and currentVideoData off the main thread, and
     * onPostExecute starts playback and writes history on success.
     */
    private class LoadVideoTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            // The numeric id is written straight into the selection, so no selection arguments are
            // passed.
            String selectionClause = BaseColumns._ID + " = " + currentVideoId;
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, selectionClause, null, null);
            if(cursor.getCount() != 0) {
                cursor.moveToFirst();
                currentVideoTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                currentVideoData = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                Log.d("loader", "video found");
                // The result string is the only signal to onPostExecute; "Failed" leaves loaded
                // false, so touches stay ignored.
                return "Executed";
            }
            return "Failed";

        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("loader", "lookup done");
            if(result.equals("Executed")){

                loaded = true;
                progressbar_loading.setVisibility(View.GONE);
                relativeLayout_controls.setVisibility(View.GONE);
                relativeLayout_controls.setVisibility(View.VISIBLE);
                handler.removeCallbacks(runnableControls);
                handler.postDelayed(runnableControls, 3000);
                currentUri = Uri.parse(currentVideoData);
                // Cleared so play, pause and seeking stay inert until the new video's onPrepared
                // sets it again.
                mediaPlayer = null;
                videoView.setVideoURI(currentUri);
                videoView.requestFocus();

                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + currentVideoId,
                        null, null);

                // Stays empty when the video has no thumbnail row, and is stored in history that
                // way.
                String imagePath ="";

                if (cursor.moveToFirst()) {

                    imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));

                }

                Cursor hiddenCursor = database.getAHiddenData(currentVideoId);

                // History is written only for videos with no hidden-list rows; insert is tried
                // first, and update runs when insert reports false. The time is stored as epoch
                // milliseconds in text form.
                if (hiddenCursor.getCount() == 0){

                    Calendar cal = Calendar.getInstance();

                    if (!database.insertHistoryData(currentVideoId, currentVideoTitle,imagePath, String.valueOf(cal.getTimeInMillis()))){

                        database.updateHistoryData(currentVideoId, currentVideoTitle,imagePath, String.valueOf(cal.getTimeInMillis()));

                    }

                }

            }

        }

        @Override
        protected void onPreExecute() {
            // Shows the loading spinner and blocks gestures until onPostExecute finishes.
            progressbar_loading.setVisibility(View.VISIBLE);
            loaded = false;
            handler.removeCallbacks(runnableControls);
            relativeLayout_controls.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    @Override
    public void onBackPressed() {

        // While locked, back is swallowed so the player cannot be left by accident; unlocking
        // restores normal back behaviour.
        if (!locked) {
            super.onBackPressed();
        }

    }
}
