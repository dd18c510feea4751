/*
 * Plays one video, taken from the launching intent's data URI, in a VideoView with its own
 * controls and touch gestures. onCreate binds the views and listeners, reads screen and overlay
 * sizes, then calls askPermission, which calls load either at once or from
 * onRequestPermissionsResult. load sets the title, may write a history row through DatabaseClass
 * and hands the URI to the VideoView. mediaReadyListener then captures the MediaPlayer that play,
 * pause and the gestures use. Two Handler runnables share the UI thread: one polls the playback
 * position into the seekbar and one hides the controls 3 s after they are shown.
 */
package com.fenrovio.videoplayer;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.bumptech.glide.Glide;
import com.fenrovio.videoplayer.helper.DatabaseClass;

import java.util.Calendar;

/**
 * Implements OnGestureListener because gestureDetector is built with this activity as its
 * listener, so taps and drags fed in by onTouchEvent come back to onSingleTapUp and onScroll.
 */
public class Activity_OpenPlayer extends AppCompatActivity implements GestureDetector.OnGestureListener{

    /**
     * The intent's data URI; it is only passed to load after the storage check in askPermission
     * passes.
     */
    Uri videoUri;
    DatabaseClass database;
    VideoView videoView;
    /**
     * Null until onPrepared fires, and set back to null before every setVideoURI, so each method
     * that touches it checks for null first.
     */
    MediaPlayer mediaPlayer;
    Handler handler = new Handler();
    ImageButton btn_play,btn_pause,btn_lock,btn_unlock,btn_rotate;
    RelativeLayout relativeLayout_controls,relativeLayout,rellay_tip;
    ImageView img_brightVolIndicator;
    /**
     * Total length in milliseconds, set in onPrepared and used as the seekbar maximum.
     */
    int duration;
    SeekBar seekBar_player,seekBar_brightness,seekBar_volume;
    ProgressBar progressbar_loading;
    TextView tv_title,tv_duration,tv_brightVolPer;
    /**
     * skipValue is milliseconds of video per pixel of horizontal drag, volSkip is volume steps per
     * pixel of vertical drag, and brightnessSkip is brightness percent per pixel.
     * currentBrightnessValue is the brightness percent a drag starts from.
     */
    float currentBrightness,currentVolume,skipValue,volSkip,currentBrightnessValue,brightnessSkip;
    GestureDetectorCompat gestureDetector;
    /**
     * While true, drags and taps only show or hide the unlock button, and back presses are
     * ignored.
     */
    boolean locked = false;
    /**
     * current is the last known position in ms and the base for gestureSeek. direction is 0 for a
     * vertical drag and 1 for a horizontal one, and stays fixed until ACTION_UP clears scrolled.
     */
    int current,direction,screenWidth,verticalHeight;
    AudioManager audioManager;
    boolean scrolled = false;
    /**
     * Starts at 0 for each drag. The first horizontal move sets it to 1 if the finger went right
     * (deltaX < 0) or 2 if it went left, which fixes the sign of the 100 px offset for the rest of
     * the drag.
     */
    int firstThreshold = 0,volbrightControl;
    /**
     * isPlaying holds the playing state the user chose, apart from mediaPlayer.isPlaying(), so
     * code that pauses the player for a seek can resume only when it should. isContent and noId
     * are set by getFileName and read by load.
     */
    boolean portrait = true,isPlaying=true,loaded=false,isContent = true,noId=false;
    SharedPreferences sharedPreferences;
    /**
     * Columns getFileName reads from a content URI: the title, the media id and the display name.
     */
    String[] proj = {MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns._ID,MediaStore.Video.VideoColumns.DISPLAY_NAME};
    String fileName;
    long videoId,currentVideoId;
    Uri currentUri;
    String currentVideoTitle,currentVideoData;
    LoadVideoTask loadVideoTask;
    Button btn_gotIt;
    /**
     * Columns LoadVideoTask reads: the id, the title and the file path in DATA.
     */
    String[] mProjection = {MediaStore.MediaColumns._ID, MediaStore.Video.VideoColumns.TITLE,MediaStore.Video.VideoColumns.DATA};
////////////////////////////////////////////////SEEKBAR UPDATE THREAD/////////////////////////////////////////////////////////////////////////
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null) {
                    current = mediaPlayer.getCurrentPosition();
                    if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                        updateSeekbar(mediaPlayer.getCurrentPosition());
                        // Removing before posting keeps at most one pending copy, so repeated
                        // play() calls never start parallel loops.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 5);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Posted with a 3000 ms delay each time the controls are shown. It hides the controls only
     * while playing, so the play button stays on screen when paused. It always hides the unlock
     * button.
     */
    Runnable runnableControls = new Runnable() {
        @Override
        public void run() {
            if (isPlaying){
                relativeLayout_controls.setVisibility(View.INVISIBLE);
            }
            btn_unlock.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Runs each time a URI set on the VideoView finishes preparing. It stores the player, sizes
     * the seekbar and time label, then follows isPlaying.
     */
    MediaPlayer.OnPreparedListener mediaReadyListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer = mp;
            duration = mediaPlayer.getDuration();
            seekBar_player.setMax(duration);
            seekBar_player.setProgress(mediaPlayer.getCurrentPosition());
            tv_duration.setText(getDurationFromMills(mediaPlayer.getCurrentPosition()) + " / " + getDurationFromMills(duration));
            // Integer division: 120000 ms over a 1080 px wide screen gives 111 ms per pixel of
            // drag.
            skipValue = duration/screenWidth;
            if (isPlaying){
                play();
            }
            else {
                // When the user had paused, the player is started and then paused through pause(),
                // which leaves isPlaying false and the play button showing.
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
     * Set by onScroll and cleared on ACTION_UP, so the end-of-drag work in onTouchEvent runs once
     * per drag.
     */
    boolean scrolling = false;

    /**
     * Counts taps inside a 200 ms window. runnableDoubleTapPlay resets it to 0 when the window
     * closes.
     */
    int playDoubleTapCount = 0;
    Runnable runnableDoubleTapPlay = new Runnable() {
        @Override
        public void run() {
            playDoubleTapCount = 0;
        }
    };
    /**
     * At the end, the seekbar is pinned to the full duration and polling stops. pause() sets
     * isPlaying false and shows the play button.
     */
    MediaPlayer.OnCompletionListener mediaCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            seekBar_player.setProgress(duration);
            handler.removeCallbacks(runnable);
            pause();
            Log.d("playback","completed");
        }
    };




    /**
     * Cancels all three pending runnables so none fires while the activity is in the background.
     * The player itself is not paused here.
     */
    @Override
    protected void onPause() {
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys then move the music stream, the same stream seekBar_volume
        // controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_openplayer);
        // Starts in portrait. btn_rotate switches between this and sensor landscape, and portrait
        // tracks which one is active.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        database = new DatabaseClass(this);
        sharedPreferences = getSharedPreferences("sharedPrefs",MODE_PRIVATE);
        videoUri = getIntent().getData();
////////////////////////////////////////////Getting elementss/////////////////////////////////////
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        videoView = findViewById(R.id.videoView);
        gestureDetector = new GestureDetectorCompat(this,this);
        progressbar_loading = findViewById(R.id.progressBar_loadingVideo);
        btn_play = findViewById(R.id.btn_play);
        btn_pause = findViewById(R.id.btn_pause);
        btn_lock = findViewById(R.id.btn_lock);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_rotate = findViewById(R.id.btn_rotate);
        relativeLayout_controls = findViewById(R.id.relativeLayout_controls);
        relativeLayout = findViewById(R.id.rellay_volbright);
        rellay_tip = findViewById(R.id.rellay_tip);
        ImageView imgViewTip = findViewById(R.id.imgViewTip);
        Glide.with(Activity_OpenPlayer.this).load(R.drawable.img_tip).into(imgViewTip);
        seekBar_player = findViewById(R.id.seekBar_player);
        seekBar_brightness = findViewById(R.id.seekBar_brightness);
        seekBar_volume = findViewById(R.id.seekBar_volume);
        // The tip overlay shows until its button stores firstTipDone in the shared preferences.
        if (!sharedPreferences.getBoolean("firstTipDone",false)){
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
                editor.putBoolean("firstTipDone",true);
                // commit writes the preference synchronously before the overlay is hidden.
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
        // screenWidth gives skipValue and the midline that splits the screen into brightness and
        // volume halves. onConfigurationChanged refreshes it.
        screenWidth = displayMetrics.widthPixels;
        verticalHeight = displayMetrics.heightPixels;


        // The overlay's height is only known after layout, so the per-pixel steps are worked out
        // on the first global layout and the listener then removes itself so it runs once. With 15
        // volume steps over 1500 px, volSkip is 0.01, or 100 px per step. brightnessSkip is
        // 100/1500, about 0.067 percent per pixel.
        ViewTreeObserver vto = relativeLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                 verticalHeight = relativeLayout.getHeight();
                 volSkip = Float.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))/verticalHeight;
                 brightnessSkip = Float.valueOf(100)/verticalHeight;
                // Before Jelly Bean the removal method had the older removeGlobalOnLayoutListener
                // name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    relativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Log.d("volume","volSkip "+ volSkip);
            }
        });
        Uri builder = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/media/1.mp4");
        // Both listeners are attached before askPermission, because it may call load and set the
        // URI straight away.
        videoView.setOnPreparedListener(mediaReadyListener);
        videoView.setOnCompletionListener(mediaCompleteListener);
        askPermission();
        progressbar_loading.setVisibility(View.GONE);
        relativeLayout_controls.setVisibility(View.INVISIBLE);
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
        // Each user-driven change stops polling, pauses the player and seeks, so the picture
        // follows the thumb. Changes from code (fromUser false) are ignored. Lifting the thumb
        // resumes only if isPlaying.
        seekBar_player.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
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
                if (isPlaying){
                    play();
                }
            }
        });
        /////////////////////////////////////////////SEEKBAR VOLUME SETTINGS///////////////////////////////////////////////////
        seekBar_volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SeekBar also calls this for setProgress from code, so volumeSeek and the
                // ACTION_DOWN sync change the stream through here too. Flag 0 shows no system
                // volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ////////////////////////////////////////////////SEEKBARBRIGHTNESS SETTINGS/////////////////////////////////////////////
        seekBar_brightness.setMax(100);
        seekBar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for setProgress from code, including brightnessSeek and the initial
                // value set in onCreate.
                currentBrightness = (float) progress/100;
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                float brightness = currentBrightness;
                layoutParams.screenBrightness = brightness;
                getWindow().setAttributes(layoutParams);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The system setting uses 0..255, so 0.5 gives 127. It is written only with the
                // write-settings grant.
                int brightnessLevel =(int) (currentBrightness * 255);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Activity_OpenPlayer.this))
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,brightnessLevel);
            }
        });
        // Reads the system brightness on its 0..255 scale, with 0 when the setting is absent, and
        // turns it into a percent: 127 gives 49.8, shown as 49. setProgress then runs
        // onProgressChanged when the value changes, which turns currentBrightness back into a 0..1
        // fraction.
        currentBrightness = Settings.System.getInt(this.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,0);
        currentBrightnessValue = (currentBrightness/255)*100;
        seekBar_brightness.setProgress((int)currentBrightnessValue);
        // Locking hides the controls and shows the unlock button. The unlock button is hidden
        // again by the next 3 s timer or by a tap.
        btn_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locked){
                    locked = true;
                    btn_unlock.setVisibility(View.VISIBLE);
                    relativeLayout_controls.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Unlocking hides the unlock button, brings back the controls and restarts the 3 s hide
        // timer.
        btn_unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked){
                    locked = false;
                    btn_unlock.setVisibility(View.INVISIBLE);
                    relativeLayout_controls.setVisibility(View.GONE);
                    relativeLayout_controls.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(runnableControls);
                    handler.postDelayed(runnableControls,3000);
                }
            }
        });
        // Toggles the requested orientation. Going to landscape also hides the tip overlay.
        btn_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (portrait){
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    portrait = false;
                    rellay_tip.setVisibility(View.GONE);
                }
                else {
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    portrait = true;
                }
            }
        });

    }
    /**
     * getFileName must run first, because it sets isContent, noId, currentVideoId and
     * currentVideoTitle, which the rest of this method reads. For content URIs it looks up the
     * thumbnail path by media id and may write a history row. It then marks the player loaded,
     * schedules the controls hide, and clears mediaPlayer until onPrepared supplies the new one.
     */
    public void load(Uri uri){
        tv_title.setText(getFileName(uri));
        if (isContent){
            String thumbnailPath="";
            Cursor thumbCursor = getContentResolver()
                    .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + currentVideoId,
                            null, null);
            if (thumbCursor != null) {
                if (thumbCursor.moveToFirst()) {
                    thumbnailPath = thumbCursor.getString(thumbCursor
                            .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                }
                thumbCursor.close();
            }
            Cursor cursor = database.getAHiddenData(currentVideoId);
            if (cursor != null){
                // A history row is written only when getAHiddenData returns no rows for this id
                // and getFileName found an id.
                if (cursor.getCount() == 0){
                    if (!noId){
                        Calendar calendar = Calendar.getInstance();
                        // When the insert returns false, the same values are written as an update,
                        // so reopening a video refreshes its timestamp. The time is epoch
                        // milliseconds stored as a string.
                        if (!database.insertHistoryData(currentVideoId,currentVideoTitle,thumbnailPath,String.valueOf(calendar.getTimeInMillis()))){
                            database.updateHistoryData(currentVideoId,currentVideoTitle,thumbnailPath,String.valueOf(calendar.getTimeInMillis()));
                        }

                    }
                }
                cursor.close();
            }
        }
        loaded = true;
        handler.removeCallbacks(runnableControls);
        handler.postDelayed(runnableControls,3000);
        mediaPlayer = null;
        videoView.setVideoURI(uri);
        videoView.requestFocus();
    }

    ////////////////////////////////////PLAYER METHODS/////////////////////////////////////////////////////
    ////////////////////////////PERMISSION//////////////////////////
    public void askPermission() {
        Log.d("execute","askPermission");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)&&(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED))
            {
                load(videoUri);
                Log.d("execute","granted already");
            }
            else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        597);
            }
        }
        else {
            load(videoUri);
            Log.d("execute","no runtime permission");

        }
    }
    /**
     * Only the first result, the read permission, is checked. If it is refused the video never
     * loads, loaded stays false, and onTouchEvent ignores all touches.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 597: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    load(videoUri);
                    Log.d("execute","granted on request");
                } else {
                    Toast.makeText(Activity_OpenPlayer.this,"Permission was not granted. :(",Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
    /////////////////////////////VIDEO PLAY/PAUSE////////////////////////////
    public void play(){
        if (mediaPlayer != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 0);
            btn_play.setVisibility(View.INVISIBLE);
            btn_pause.setVisibility(View.VISIBLE);
            if (mediaPlayer != null && !mediaPlayer.isPlaying()){
                mediaPlayer.start();
            }
            isPlaying = true;
            handler.removeCallbacks(runnableControls);
            handler.postDelayed(runnableControls,3000);
        }
    }
    /**
     * An IllegalStateException from a player in the wrong state is ignored. The controls are not
     * scheduled to hide, and runnableControls leaves them visible while paused anyway.
     */
    public void pause(){
        if (mediaPlayer != null) {
            handler.removeCallbacks(runnable);
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
            catch (IllegalStateException e){

            }
            btn_play.setVisibility(View.GONE);
            btn_play.setVisibility(View.VISIBLE);
            btn_pause.setVisibility(View.INVISIBLE);
            isPlaying = false;
        }
    }
    ////////////////////////SEEKBAR UPDATE/////////////////////////
    public void updateSeekbar(int progress) {
            seekBar_player.post(new Runnable() {
                @Override
                public void run() {
                    seekBar_player.setProgress(progress);
                    tv_duration.setText(
                            getDurationFromMills(progress) + " / " + getDurationFromMills(duration)
                    );
                }
            });
        Log.d("seekbar","progress " +progress);
    }

    ////////////////////////ON TOUCH SCREEN////////////////////////
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (loaded){
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN ){
                if (!locked){
                    firstThreshold = 0;
                    Log.d("gesture","down");
                    // Each new drag takes its volume base from the real stream level, so changes
                    // from the volume keys are picked up.
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    seekBar_volume.setProgress((int)currentVolume);
                }
            }
            // While locked, a tap toggles the unlock button, and showing it schedules the 3 s
            // hide.
            if(event.getAction() == MotionEvent.ACTION_UP){
                if (locked){
                    if (btn_unlock.getVisibility() == View.VISIBLE){
                        handler.removeCallbacks(runnableControls);
                        btn_unlock.setVisibility(View.INVISIBLE);
                    }
                    else {
                        btn_unlock.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(runnableControls);
                        handler.postDelayed(runnableControls,3000);
                    }
                }
                // Ends a drag: hides the brightness and volume overlay, clears the direction
                // choice and threshold for the next drag, and resumes playback if the user had
                // been playing.
                if (scrolling){
                    if (!locked) {
                        relativeLayout_controls.setVisibility(View.GONE);
                        relativeLayout_controls.setVisibility(View.VISIBLE);
                        seekBar_brightness.setVisibility(View.INVISIBLE);
                        seekBar_volume.setVisibility(View.INVISIBLE);
                        tv_brightVolPer.setVisibility(View.INVISIBLE);
                        img_brightVolIndicator.setVisibility(View.INVISIBLE);
                        firstThreshold = 0;
                        // The brightness reached becomes the base for the next drag. The volume
                        // base is refreshed on the next ACTION_DOWN instead.
                        currentBrightnessValue = seekBar_brightness.getProgress();
                        scrolled = false;
                        if (mediaPlayer != null) {
                            try {
                                // Re-reads the position after a seek drag, so current, the base
                                // for the next gestureSeek, matches where playback now is.
                                current = mediaPlayer.getCurrentPosition();
                                seekBar_player.setProgress(current);
                            } catch (Exception e) {
                            }
                        }
                        if (isPlaying) {
                            play();
                        }
                    }
                    // The hide timer runs even while locked, so a shown unlock button also
                    // disappears.
                    handler.removeCallbacks(runnableControls);
                    handler.postDelayed(runnableControls,3000);
                    scrolling = false;
                }
            }
        }
        return super.onTouchEvent(event);
    }
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Each tap toggles the controls. The first tap arms a 200 ms reset, and a second tap inside it
     * toggles play and pause. Taps at 0 ms and 150 ms reach a count of 2 and toggle; taps at 0 ms
     * and 250 ms do not, because the count was reset at 200 ms. A third quick tap makes 3 and does
     * nothing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (loaded){
            if (!locked){
                if (relativeLayout_controls.getVisibility() == View.VISIBLE){
                    relativeLayout_controls.setVisibility(View.INVISIBLE);
                }
                else {
                    relativeLayout_controls.setVisibility(View.GONE);
                    relativeLayout_controls.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(runnableControls);
                    handler.postDelayed(runnableControls,3000);
                }

                if (playDoubleTapCount == 0){
                    handler.removeCallbacks(runnableDoubleTapPlay);
                    handler.postDelayed(runnableDoubleTapPlay,200);
                }
                playDoubleTapCount+=1;
                if (playDoubleTapCount == 2){
                    if (isPlaying){
                        pause();
                    }
                    else {
                        play();
                    }
                }
            }
        }
        return true;
    }

    /**
     * e1 is the down event, so deltaX and deltaY are the total drag from its start, not the last
     * step. A positive deltaY means the finger moved up, and a negative deltaX means it moved
     * right. The first axis to pass 100 px sets direction for the whole drag.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (loaded) {
            scrolling = true;
            if (!locked) {
                int deltaX = (int) (e1.getX() - e2.getX());
                int deltaY = (int) (e1.getY() - e2.getY());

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
                    if (direction == 0) {
                        relativeLayout_controls.setVisibility(View.INVISIBLE);
                        // The drag's starting x picks the control: the left half changes
                        // brightness and the right half changes volume.
                        int midScreen = screenWidth / 2;
                        if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                            if (e1.getX() <= midScreen) {

                                Log.d("direction", "vertical BRIGHTNESS");
                                seekBar_brightness.setVisibility(View.VISIBLE);
                                seekBar_volume.setVisibility(View.INVISIBLE);
                                tv_brightVolPer.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setImageResource(R.drawable.ic_brightness);
                                // Both branches make the same call. The sign of deltaY alone sets
                                // the direction, so dragging up raises the value.
                                if (deltaY < 0) {
                                    brightnessSeek(deltaY);
                                } else {
                                    brightnessSeek(deltaY);
                                }
                            } else {

                                Log.d("direction", "vertical VOLUME");
                                seekBar_brightness.setVisibility(View.INVISIBLE);
                                seekBar_volume.setVisibility(View.VISIBLE);
                                tv_brightVolPer.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setImageResource(R.drawable.ic_volume);
                                if (deltaY < 0) {
                                    volumeSeek(deltaY);
                                } else {
                                    volumeSeek(deltaY);
                                }
                            }
                        }
                    } else {
                        // A horizontal drag shows the controls and pauses the player without
                        // changing isPlaying, so ACTION_UP resumes only if the user was playing.
                        relativeLayout_controls.setVisibility(View.GONE);
                        relativeLayout_controls.setVisibility(View.VISIBLE);
                        if (mediaPlayer != null) {
                            handler.removeCallbacks(runnable);
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                        }

                        if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                            // The 100 px offset removes the dead zone before the axis was chosen.
                            // Dragging right 150 px gives deltaX -150, plus 100 makes -50, so
                            // gestureSeek moves 50 px worth forward. Once firstThreshold is 1,
                            // +100 is kept even after the finger comes back past the start: deltaX
                            // 30 becomes 130, a backward seek.
                            if (deltaX < 0) {
                                if (firstThreshold == 0) {
                                    firstThreshold = 1;
                                    gestureSeek(deltaX+100);
                                } else if (firstThreshold == 1) {
                                    gestureSeek(deltaX+100);
                                } else if (firstThreshold == 2) {
                                    gestureSeek(deltaX-100);
                                }
                            } else {
                                if (firstThreshold == 0) {
                                    firstThreshold = 2;
                                    gestureSeek(deltaX-100);
                                } else if (firstThreshold == 1) {
                                    gestureSeek(deltaX+100);
                                } else if (firstThreshold == 2) {
                                    gestureSeek(deltaX-100);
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
     * Turns a pixel distance into a target of current minus skipValue times distance. current does
     * not change during the drag, so each move seeks from the drag's starting point. With
     * skipValue 111 and distance -50, the target is current + 5550 ms. The seekbar shows the
     * target limited to 0..duration.
     */
    public void gestureSeek(float distance){
        float gestureSkipValue = skipValue * -distance;
        int target = (int)(current  + gestureSkipValue);

        if (mediaPlayer != null){
            mediaPlayer.seekTo(target);
            if (target<=0){
                updateSeekbar(0);
            }
            else if (target>= mediaPlayer.getDuration()){
                updateSeekbar(mediaPlayer.getDuration());
            }
            else {
                updateSeekbar(target);
            }
        }
        else {
           updateSeekbar(0);
        }
    }

    /**
     * distance is the total vertical drag, added to the volume read at ACTION_DOWN. SeekBar keeps
     * the progress within 0..max, and its listener then sets the stream. With volSkip 0.01, a 300
     * px upward drag adds 3 steps.
     */
    public void volumeSeek(float distance){
        float gestureSkipValue = volSkip * distance;
        seekBar_volume.setProgress((int)(currentVolume+gestureSkipValue));
        tv_brightVolPer.setText(seekBar_volume.getProgress()+"");
        Log.d("gesture","move volume " +gestureSkipValue+" "+volSkip+" "+verticalHeight);
    }

    /**
     * Adds the drag to the brightness percent saved at the end of the previous drag, and the
     * seekbar listener applies it to the window. With brightnessSkip 0.067, a 300 px upward drag
     * adds about 20 percent.
     */
    public void brightnessSeek(float distance){
        float gestureSkipValue = brightnessSkip * distance;
        seekBar_brightness.setProgress((int)(currentBrightnessValue+gestureSkipValue));
        tv_brightVolPer.setText(seekBar_brightness.getProgress()+"");
        Log.d("gesture","move brightness " +gestureSkipValue+" " +currentBrightnessValue+" "+verticalHeight);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d("gesture","fling");
        return false;
    }

    /**
     * Formats milliseconds as hh:mm:ss, with the hours wrapping at 24. For example, 3725000 ms
     * gives 01:02:05.
     */
    public String getDurationFromMills(int duration){
        int second = (duration / 1000) % 60;
        int minute = (duration / (1000 * 60)) % 60;
        int hour   = (duration / (1000 * 60 * 60)) % 24;
        return (String.format("%02d", hour) + ":" +String.format("%02d", minute)+ ":"+String.format("%02d", second));
    }


    /**
     * Back is swallowed while the screen is locked.
     */
    @Override
    public void onBackPressed() {
        if (!locked){
            super.onBackPressed();
        }
    }

    /**
     * Refreshes the screen size after rotation, for the horizontal seek scale and the brightness
     * and volume midline. volSkip and brightnessSkip keep the values from the first layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        verticalHeight = displayMetrics.heightPixels;
    }


    /**
     * A file URI gives its last path segment and sets isContent false. A content URI is queried
     * for its display name, then its title, then "No title", along with its media id. Any other
     * scheme gives "No title" and leaves isContent and noId as they were. A null URI gives "No
     * title" with noId true. The result is also stored in currentVideoTitle.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            result = "No title";
            if (scheme != null) {
                if (scheme.equals("file")) {
                    result = uri.getLastPathSegment();
                    isContent = false;
                } else if (scheme.equals("content")) {
                    isContent = true;
                    // noId starts true for content URIs and is cleared only once an _ID column is
                    // read, which allows load to write history.
                    noId = true;
                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);

                    // An empty result keeps "No title" and no id, so no history row is written.
                    if (cursor != null && cursor.getCount()!=0) {
                        cursor.moveToFirst();
                        try {
                            result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        }
                        catch (IllegalArgumentException e){
                            e.printStackTrace();
                            try {
                                result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE));
                            }
                            catch (IllegalArgumentException e1){
                                e1.printStackTrace();
                                result = "No title";
                            }

                        }
                        try {
                            currentVideoId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            noId = false;
                        }
                        catch (IllegalArgumentException e2){
                            noId = true;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        else {
            result = "No title";
            noId = true;
        }
        currentVideoTitle = result;
        return result;
    }


    /**
     * Looks up currentVideoId in the external video store off the UI thread and stores its title
     * and file path. onPostExecute then plays that path and writes history the same way load does.
     * onPreExecute shows the spinner and sets loaded false, so touches are ignored until a
     * successful lookup sets it back.
     */
    private class LoadVideoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... values) {
            Cursor cursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    mProjection,MediaStore.Video.Media._ID +" = "+ currentVideoId,
                    null,
                    null
            );
                if (cursor.getCount() != 0){
                    cursor.moveToFirst();
                    // These fields are written on the background thread. onPostExecute reads them
                    // only after doInBackground has returned.
                    currentVideoTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                    currentVideoData = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    Log.d("loader","video found");
                    return "Executed";

                }
                else {
                    if (cursor != null){
                        cursor.close();
                    }
                    return  "Failed";
                }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("loader","lookup done");
            // On "Failed" nothing is done here, so the spinner stays up and loaded stays false.
            if (result.equals("Executed")){
                loaded = true;
                progressbar_loading.setVisibility(View.GONE);
                relativeLayout_controls.setVisibility(View.GONE);
                relativeLayout_controls.setVisibility(View.VISIBLE);
                handler.removeCallbacks(runnableControls);
                handler.postDelayed(runnableControls,3000);
                // DATA holds a filesystem path, parsed into a URI with no scheme for the
                // VideoView.
                currentUri = Uri.parse(currentVideoData);
                mediaPlayer = null;
                videoView.setVideoURI(currentUri);
                videoView.requestFocus();

                Cursor thumbCursor = getContentResolver()
                        .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + currentVideoId,
                                null, null);

                String thumbnailPath="";
                if (thumbCursor.moveToFirst()) {
                    thumbnailPath = thumbCursor.getString(thumbCursor
                            .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                }
                if (thumbCursor != null) {
                    thumbCursor.close();
                }

                Cursor cursor = database.getAHiddenData(currentVideoId);
                    if (cursor.getCount() == 0){
                        if (!noId){
                            Calendar calendar = Calendar.getInstance();
                            if (!database.insertHistoryData(currentVideoId,currentVideoTitle,thumbnailPath,String.valueOf(calendar.getTimeInMillis()))){
                                database.updateHistoryData(currentVideoId,currentVideoTitle,thumbnailPath,String.valueOf(calendar.getTimeInMillis()));
                            }

                            }
                        }
                        if (cursor != null){
                            cursor.close();
                        }


            }
        }
        @Override
        protected void onPreExecute() {
            progressbar_loading.setVisibility(View.VISIBLE);
            loaded = false;
            handler.removeCallbacks(runnableControls);
            relativeLayout_controls.setVisibility(View.INVISIBLE);
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Only the thumbnail file-path column, used by both thumbnail queries keyed by video id.
     */
    public static String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA};






}
