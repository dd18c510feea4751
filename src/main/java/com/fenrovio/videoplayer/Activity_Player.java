/*
 * Plays a list of MediaStore videos full screen, with on-screen controls and touch gestures for
 * seeking, volume and brightness. The intent supplies a list of video IDs and a starting index.
 * LoadVideoTask looks up the title and file path off the main thread and hands the path to the
 * VideoView. mediaReadyListener then captures the MediaPlayer, picks a start position (the
 * position saved at onPause, the position stored in DatabaseClass, or zero after next/back) and
 * either plays or pauses. While playing, a self-reposting runnable drives the seek bar and
 * periodically stores the position. Most of the behaviour hangs on shared fields (current,
 * isPlaying, paused, nextback, locked, loaded and the scroll flags), which the handler runnables,
 * listeners and gesture callbacks all read and write on the UI thread.
 */
package com.fenrovio.videoplayer;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import androidx.core.view.GestureDetectorCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenrovio.videoplayer.helper.DatabaseClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Passing this activity to GestureDetectorCompat as the listener means that touches fed in from
 * onTouchEvent come back here as onSingleTapUp and onScroll calls.
 */
@SuppressWarnings({"CanBeFinal", "deprecation", "FieldCanBeLocal"})
public class Activity_Player extends AppCompatActivity
        implements GestureDetector.OnGestureListener {

    // Projection for the thumbnail query in onPostExecute; only the thumbnail file path column is
    // read.
    public static String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA};
    DatabaseClass database;
    LoadVideoTask loadVideoTask;
    // Columns read by LoadVideoTask.doInBackground; TITLE fills tv_title and DATA becomes the URI
    // given to the VideoView.
    String[] mProjection = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATA
    };
    TextView tv_duration, tv_title;
    SharedPreferences sharedPreferences;
    ProgressBar progressbar_loading;
    VideoView videoView;
    ImageButton btn_play, btn_pause, btn_back, btn_next, btn_lock, btn_unlock, btn_rotate;
    SeekBar seekBar_player, seekBar_volume, seekBar_brightness;
    RelativeLayout relativeLayout_controls, relativeLayout, rellay_backSkip, rellay_nextSkip, rellay_tip;
    View view_darkCover;
    ImageView img_brightVolIndicator;
    Button btn_gotIt;
    TextView tv_brightVolPer;
    // Created while the activity is constructed on the main thread, so every runnable posted here
    // runs on the UI thread alongside the listeners.
    Handler handler = new Handler();
    MediaPlayer mediaPlayer;
    // duration is in milliseconds from the prepared player; screenWidth is in pixels and feeds
    // both skipValue and the tap-zone split.
    int duration, screenWidth;
    // paused is raised by onPause so the next onPrepared seeks back to current; scrolled is set
    // once a drag passes 100 px and fixes its direction until the finger lifts.
    boolean paused, scrolled = false;
    // Playback poll: each run copies the position into current and the seek bar, then reposts
    // itself 5 ms later until the position reaches the duration. Roughly every 451 runs it
    // persists the position, which is at least about 2.25 s of polling. An exception thrown before
    // the repost ends the loop until play() posts it again.
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null) {
                    current = mediaPlayer.getCurrentPosition();
                    // keeps polling only while playback hasn't reached the end
                    if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                        updateSeekbar(mediaPlayer.getCurrentPosition());
                        // Removing before posting keeps at most one pending copy, so repeated
                        // play() calls cannot start parallel poll loops.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 5);
                        pollsSinceSave++;
                        // periodically stores the playback position
                        if (pollsSinceSave > 450) {
                            // Positions of one minute or less are stored as 0; for example, 45000
                            // ms is saved as 0, so a short watch restarts from the beginning next
                            // time.
                            if (current > 60000) {
                                // When the insert returns false the code updates instead, which
                                // gives one row per video that is inserted or overwritten.
                                if (!database.insertVideoTimeData(currentVideoId, current)) {
                                    database.updateVideoTimeData(currentVideoId, current);
                                }
                                Log.d("seek", "saved position");
                            } else {
                                if (!database.insertVideoTimeData(currentVideoId, 0)) {
                                    database.updateVideoTimeData(currentVideoId, 0);
                                }
                            }
                            pollsSinceSave = 0;

                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    };
    // locked hides the controls and makes taps, drags and the back key do nothing except show the
    // unlock button. portrait mirrors the requested orientation. isPlaying is the state the user
    // asked for, and it outlives reloads.
    boolean locked = false, portrait = true, isPlaying = true;
    // Auto-hide posted 3000 ms after interactions. The controls are left visible while paused so
    // the play button stays reachable, but the unlock button is always hidden.
    Runnable runnableControls = new Runnable() {
        @Override
        public void run() {
                if (isPlaying) {
                    relativeLayout_controls.setVisibility(View.INVISIBLE);
                }
                btn_unlock.setVisibility(View.INVISIBLE);

        }
    };
    // Runs after each setVideoURI from onPostExecute. It resets to 0 and then chooses one restore
    // source. If paused is set, it returns to current, as after onPause. If nextback is clear, it
    // uses the position saved in the database. After next or back it stays at 0.
    MediaPlayer.OnPreparedListener mediaReadyListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Activity_Player.this.mediaPlayer = mediaPlayer;
            duration = Activity_Player.this.mediaPlayer.getDuration();
            Activity_Player.this.mediaPlayer.seekTo(0);
            seekBar_player.setMax(duration);
            if (paused) {
                Activity_Player.this.mediaPlayer.seekTo(current);
                paused = false;
            } else {
                if (!nextback) {
                    Cursor cursor = database.getAVideoTimeData(currentVideoId);
                    // The saved row stores its position in a column named "seek".
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        lastSeek = cursor.getInt(cursor.getColumnIndex("seek"));
                    }
                    cursor.close();
                    if (lastSeek != 0) {
                        // A saved position within the last 10 s counts as finished. For example,
                        // with duration 600000 and lastSeek 595000, 595000 is not below 590000, so
                        // the video starts from 0.
                        if (lastSeek < duration - 10000) {
                            Activity_Player.this.mediaPlayer.seekTo(lastSeek);
                            current = lastSeek;
                            Toast.makeText(Activity_Player.this, "Video has been resumed.", Toast.LENGTH_SHORT).show();
                        } else {
                            // the video is already in it's end
                            //so starting it from the begining so that it starts from begining next time
                            Activity_Player.this.mediaPlayer.seekTo(0);
                        }
                    }

                }
            }
            seekBar_player.setProgress(Activity_Player.this.mediaPlayer.getCurrentPosition());
            tv_duration.setText(getDurationFromMills(Activity_Player.this.mediaPlayer.getCurrentPosition()) + " / " + getDurationFromMills(duration));
            tv_title.setText(currentVideoTitle);
            // Milliseconds of video per pixel of horizontal drag, computed with integer division.
            // For example, 600000 / 1080 gives 555, so a 150 px drag moves about 83 s.
            skipValue = duration / screenWidth;
            // Keeps the user's choice across reloads. If the user had paused, the player is
            // started and then pause() stops it again, which also removes the poll posted just
            // before and leaves the play button shown.
            if (isPlaying) {
                play();
            } else {
                if (Activity_Player.this.mediaPlayer != null) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 0);
                    btn_play.setVisibility(View.INVISIBLE);
                    //to stop the button blinking
                    btn_pause.setVisibility(View.GONE);
                    btn_pause.setVisibility(View.VISIBLE);
                    if (!Activity_Player.this.mediaPlayer.isPlaying()) {
                        Activity_Player.this.mediaPlayer.start();
                    }
                    pause();

                }
            }

        }
    };
    boolean scrolling = false;
    // current is the last known position in milliseconds; the poll, the seek bar, the double-tap
    // skips, horizontal scrubbing and the onPause restore all share it.
    int playlistPosition, current, volbrightControl, lastSeek;
    // volSkip is volume steps per pixel of vertical drag and brightnessSkip is brightness percent
    // per pixel. currentVolume and currentBrightnessValue are the baselines a drag adds to.
    float currentVolume, volSkip, skipValue, currentBrightness, currentBrightnessValue, brightnessSkip;
    // Counts single taps inside a 200 ms window; runnableDoubleTapPlay resets it to 0 when the
    // window closes.
    int playDoubleTapCount = 0;
    Runnable runnableDoubleTapPlay = new Runnable() {
        @Override
        public void run() {
            playDoubleTapCount = 0;
        }
    };
    AudioManager audioManager;
    String currentVideoTitle, currentVideoData;
    long currentVideoId;
    Uri currentUri;
    InterstitialAd interstitialAd;
    AdRequest adRequestInter;
    // MediaStore video IDs passed in as the "array" extra; playlistPosition indexes into this
    // list.
    public ArrayList<Integer> modelVideosList;
    // Stores the full duration as the saved position, so the next open sees it inside the final 10
    // s and starts at 0. It then moves on with next(), which wraps to the first video after the
    // last.
    MediaPlayer.OnCompletionListener mediaCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (!database.insertVideoTimeData(currentVideoId, duration)) {
                database.updateVideoTimeData(currentVideoId, duration);
            }
            seekBar_player.setProgress(duration);
            handler.removeCallbacks(runnable);
            next();
            Log.d("playback", "completed");
        }
    };
    // loaded gates all touch handling until a video has been found; seeking marks a user drag of
    // seekBar_player.
    boolean loaded = false, seeking = false;
    GestureDetectorCompat gestureDetector;
    boolean nextback = false;
    // direction is 0 for a vertical drag and 1 for a horizontal one. firstThreshold is 0 before a
    // horizontal scrub picks a side, 1 once it starts toward larger x and 2 toward smaller x.
    int verticalHeight, pollsSinceSave = 0, firstThreshold = 0,direction;
    // Hides the skip overlay and dark cover 350 ms after a double-tap seek.
    Runnable runnableSkip = new Runnable() {
        @Override
        public void run() {
            rellay_backSkip.setVisibility(View.INVISIBLE);
            rellay_nextSkip.setVisibility(View.INVISIBLE);
            view_darkCover.setVisibility(View.INVISIBLE);
        }
    };

    // Cancels every pending runnable so none touches views or the player while the activity is in
    // the background. paused makes the reload from onResume return to current.
    @Override
    protected void onPause() {
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(runnableControls);
        handler.removeCallbacks(runnableDoubleTapPlay);
        handler.removeCallbacks(runnableSkip);
        paused = true;
        super.onPause();
    }

    // Runs after onCreate and on every return from the background, and always starts a fresh
    // lookup. Any task still in flight is cancelled first, so only the newest task reaches
    // onPostExecute.
    @Override
    protected void onResume() {
        super.onResume();
        if (loadVideoTask != null) {
            loadVideoTask.cancel(true);
        }
        loadVideoTask = new LoadVideoTask();
        loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    // A cancelled AsyncTask goes to onCancelled instead of onPostExecute, so no view or database
    // work runs after destroy.
    @Override
    public void onDestroy() {

        if (loadVideoTask != null) {
            loadVideoTask.cancel(true);
        }

        super.onDestroy();
    }

    // Expects an int extra "video" (the start index) and an integer list extra "array" (the IDs).
    // getExtras() must be non-null or this throws.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the music stream, the same stream the volume seek
        // bar and gestures set.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        database = new DatabaseClass(this);
        sharedPreferences = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        playlistPosition = getIntent().getExtras().getInt("video");
        modelVideosList = getIntent().getIntegerArrayListExtra("array");
        audioManager = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE));
        videoView = findViewById(R.id.videoView);
        gestureDetector = new GestureDetectorCompat(this, this);
        progressbar_loading = findViewById(R.id.progressBar_loadingVideo);
        btn_play = findViewById(R.id.btn_play);
        btn_pause = findViewById(R.id.btn_pause);
        btn_next = findViewById(R.id.btn_next);
        btn_back = findViewById(R.id.btn_back);
        btn_lock = findViewById(R.id.btn_lock);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_rotate = findViewById(R.id.btn_rotate);
        rellay_backSkip = findViewById(R.id.rellay_backskip);
        rellay_nextSkip = findViewById(R.id.rellay_nextskip);
        view_darkCover = findViewById(R.id.view_darkCover);
        rellay_backSkip.setVisibility(View.INVISIBLE);
        rellay_nextSkip.setVisibility(View.INVISIBLE);
        view_darkCover.setVisibility(View.INVISIBLE);
        relativeLayout_controls = findViewById(R.id.relativeLayout_controls);
        relativeLayout = findViewById(R.id.rellay_volbright);
        rellay_tip = findViewById(R.id.rellay_tip);
        ImageView imgViewTip = findViewById(R.id.imgViewTip);
        Glide.with(this).load(R.drawable.img_tip).into(imgViewTip);
        // The gesture tip stays on every launch until "firstTipDone" is written by the Got it
        // button.
        if (!sharedPreferences.getBoolean("firstTipDone", false)) {
            rellay_tip.setVisibility(View.GONE);
            rellay_tip.setVisibility(View.VISIBLE);
        } else {
            rellay_tip.setVisibility(View.GONE);
        }
        seekBar_player = findViewById(R.id.seekBar_player);
        seekBar_brightness = findViewById(R.id.seekBar_brightness);
        seekBar_volume = findViewById(R.id.seekBar_volume);
        img_brightVolIndicator = findViewById(R.id.imgView_controlIndicator);
        tv_brightVolPer = findViewById(R.id.tv_volbrightper);
        btn_gotIt = findViewById(R.id.btn_gotit);
        btn_gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor;
                editor = sharedPreferences.edit();
                editor.putBoolean("firstTipDone", true);
                // commit writes synchronously, so the flag is on disk before the tip is hidden.
                editor.commit();
                rellay_tip.setVisibility(View.GONE);
            }
        });
        tv_duration = findViewById(R.id.tv_duration);
        tv_title = findViewById(R.id.tv_title);

        // Initial pixel size; verticalHeight starts as the full screen height and is replaced by
        // the control area's height once layout runs.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        verticalHeight = displayMetrics.heightPixels;
        // Waits for the first layout to learn the real height of the volume/brightness area. For
        // example, max volume 15 over 1500 px gives 0.01 steps per pixel, so a 300 px drag changes
        // volume by 3. The listener removes itself, so these rates stay fixed after the first
        // layout.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                verticalHeight = relativeLayout.getHeight();
                volSkip = Float.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / verticalHeight;
                brightnessSkip = Float.valueOf(100) / verticalHeight;
                // Below API 16 the removal method has its older name removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    relativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Log.d("volume", "volSkip " + volSkip);

            }
        });
        // An index outside the list shows a toast and finishes; none of the listeners below are
        // attached in that case.
        if (modelVideosList.size() <= playlistPosition) {
            Toast.makeText(this, "Sorry, something went wrong.\nIf you think it's a bug, please " +
                    "email me what happened.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            currentVideoId = modelVideosList.get(playlistPosition);
            videoView.setOnPreparedListener(mediaReadyListener);
            videoView.setOnCompletionListener(mediaCompleteListener);

            btn_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play();
                }
            });
            btn_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pause();
                }
            });
            btn_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next();
                }
            });
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    back();
                }
            });


            // Only the release of a drag acts: it pauses, seeks to the bar's progress in
            // milliseconds, updates current and resumes through play() when isPlaying, which also
            // restarts the poll.
            seekBar_player.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                          @Override
                                                          public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                                                          }

                                                          @Override
                                                          public void onStartTrackingTouch(SeekBar seekBar) {
                                                              seeking = true;


                                                          }

                                                          @Override
                                                          public void onStopTrackingTouch(SeekBar seekBar) {
                                                              seeking = false;
                                                              int progress = seekBar_player.getProgress();

                                                              Log.d("seekbar", "changed");
                                                              handler.removeCallbacks(runnable);

                                                              // Keeps current in step so later 10 s skips and
                                                              // scrubs start from the new spot.
                                                              current = progress;
                                                              if (mediaPlayer != null) {
                                                                  try {
                                                                      if (mediaPlayer.isPlaying()) {
                                                                          mediaPlayer.pause();
                                                                      }
                                                                  } catch (IllegalStateException e) {
                                                                  }

                                                                  mediaPlayer.seekTo((progress));
                                                                  tv_duration.setText(getDurationFromMills(mediaPlayer.getCurrentPosition()) + " / " + getDurationFromMills(duration));
                                                                  if (isPlaying) {
                                                                      play();
                                                                  }
                                                              }
                                                          }

                                                      }
            );

            // The bar's range equals the stream's index range, so progress maps straight to a
            // volume index.
            seekBar_volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            seekBar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Also fires for programmatic setProgress calls from volumeSeek and
                    // onTouchEvent, so gesture changes reach the AudioManager through here; flags
                    // 0 means no system volume UI is requested.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            seekBar_brightness.setMax(100);
            // Maps 0..100 to this window's screenBrightness 0.0..1.0; for example, 40 becomes 0.4.
            // This affects only this window until the system value is written on release.
            seekBar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    currentBrightness = i / 100f;
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = currentBrightness;
                    getWindow().setAttributes(layoutParams);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Writes the system setting on a 0..255 scale, so 0.4 becomes 102.
                    // The write is skipped without the WRITE_SETTINGS grant, as putInt
                    // would throw SecurityException.
                    int brightness = (int) (currentBrightness * 255f);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Activity_Player.this))
                        android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);

                }
            });
            // The system setting is on a 0..255 scale (default 0 if unset) and is converted to
            // percent; for example, 204 becomes 80. setProgress then fires the listener above,
            // which sets the window brightness to 0.8.
            currentBrightness = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
            currentBrightnessValue = (currentBrightness / 255f) * 100f;
            seekBar_brightness.setProgress((int) currentBrightnessValue);

            // Locking hides the controls and briefly shows the unlock button; onTouchEvent,
            // onSingleTapUp, onScroll and onBackPressed all check locked.
            btn_lock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!locked) {
                        locked = true;
                        btn_unlock.setVisibility(View.GONE);
                        btn_unlock.setVisibility(View.VISIBLE);
                        relativeLayout_controls.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Unlocking brings the controls back and schedules the usual 3 s auto-hide.
            btn_unlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (locked) {
                        locked = false;
                        btn_unlock.setVisibility(View.INVISIBLE);
                        relativeLayout_controls.setVisibility(View.GONE);
                        relativeLayout_controls.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(runnableControls);
                        handler.postDelayed(runnableControls, 3000);
                    }
                }
            });
            // Toggles between sensor landscape and fixed portrait; the tip is hidden when going
            // landscape.
            btn_rotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (portrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        portrait = false;
                        rellay_tip.setVisibility(View.GONE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        portrait = true;
                    }
                }
            });
            //initialisig the interstitial Ad

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.videoplayer_interstital_adunit_id));
            adRequestInter = new AdRequest.Builder().build();
            // nextInt(2) returns 0 or 1, so the interstitial is requested on about half of
            // launches; onBackPressed shows it only if loading finished.
            int i = new Random().nextInt(2);
            if (i == 1) {
                interstitialAd.loadAd(adRequestInter);
            }
            Log.d("AdRand", "" + i);


        }
    }

    // Advances one video, or wraps to index 0 after the last. nextback makes onPrepared start the
    // new video at 0 instead of at a stored position.
    public void next() {
        nextback = true;
        if (playlistPosition < modelVideosList.size() - 1) {
            handler.removeCallbacks(runnable);
            playlistPosition = playlistPosition + 1;
            currentVideoId = modelVideosList.get(playlistPosition);
            if (loadVideoTask != null) {
                loadVideoTask.cancel(true);
            }
            loadVideoTask = new LoadVideoTask();
            loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } else {
            handler.removeCallbacks(runnable);
            playlistPosition = 0;
            currentVideoId = modelVideosList.get(playlistPosition);
            if (loadVideoTask != null) {
                loadVideoTask.cancel(true);
            }
            loadVideoTask = new LoadVideoTask();
            loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    // Steps back one video without wrapping; at index 0 it only sets nextback.
    public void back() {
        nextback = true;
        if (playlistPosition > 0) {
            handler.removeCallbacks(runnable);
            playlistPosition = playlistPosition - 1;
            currentVideoId = modelVideosList.get(playlistPosition);
            if (loadVideoTask != null) {
                loadVideoTask.cancel(true);
            }
            loadVideoTask = new LoadVideoTask();
            loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    // Does nothing while mediaPlayer is null, which is the case between setVideoURI and
    // onPrepared. Otherwise it restarts the poll at once, swaps to the pause button, starts the
    // player and schedules control auto-hide. isPlaying is set even if start threw.
    public void play() {
        if (mediaPlayer != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 0);
            btn_play.setVisibility(View.INVISIBLE);
            //to stop the button blinking
            btn_pause.setVisibility(View.GONE);
            btn_pause.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                try {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } catch (IllegalStateException e) {
                    Toast.makeText(Activity_Player.this, "Video has not been initialized.", Toast.LENGTH_SHORT).show();
                }
            }
            isPlaying = true;
            handler.removeCallbacks(runnableControls);
            handler.postDelayed(runnableControls, 3000);
        }
    }

    // Removes the poll first so the seek bar and current freeze at the paused position.
    public void pause() {
        if (mediaPlayer != null) {
            handler.removeCallbacks(runnable);
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException e) {
            }
            //this line is written to stop thi pause button's blinking
            btn_play.setVisibility(View.GONE);
            btn_play.setVisibility(View.VISIBLE);
            btn_pause.setVisibility(View.INVISIBLE);
            isPlaying = false;
        }
    }

    // Posting to the seek bar's queue lets callers pass a position and have both the bar and the
    // "elapsed / total" text updated on the UI thread.
    public void updateSeekbar(final int progress) {
        seekBar_player.post(new Runnable() {
            @Override
            public void run() {
                seekBar_player.setProgress(progress);
                tv_duration.setText(getDurationFromMills(progress) + " / " + getDurationFromMills(duration));
            }
        });
        Log.d("seekbar", "progress " + progress);


    }

    // Ignores every touch until a video has loaded. Each event goes to the gesture detector first,
    // then DOWN and UP get extra handling. DOWN snapshots the volume baseline for volumeSeek. UP
    // shows or hides the unlock button while locked, and after a drag it hides the overlays,
    // resets the scroll state and resumes playback.
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (loaded) {
            gestureDetector.onTouchEvent(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!locked) {
                    firstThreshold = 0;
                    Log.d("gesture", "down");
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    seekBar_volume.setProgress((int) currentVolume);
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (locked) {
                    if (btn_unlock.getVisibility() == View.VISIBLE) {
                        handler.removeCallbacks(runnableControls);
                        btn_unlock.setVisibility(View.INVISIBLE);
                    } else {
                        btn_unlock.setVisibility(View.GONE);
                        btn_unlock.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(runnableControls);
                        handler.postDelayed(runnableControls, 3000);
                    }
                }
                if (scrolling) {

                    if (!locked) {
                        relativeLayout_controls.setVisibility(View.GONE);
                        relativeLayout_controls.setVisibility(View.VISIBLE);

                        this.getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
                        seekBar_brightness.setVisibility(View.INVISIBLE);
                        seekBar_volume.setVisibility(View.INVISIBLE);
                        tv_brightVolPer.setVisibility(View.INVISIBLE);
                        img_brightVolIndicator.setVisibility(View.INVISIBLE);
                        firstThreshold = 0;
                        // brightnessSeek adds to this baseline, so it must take the value the drag
                        // ended on; otherwise the next drag would jump back to the old value.
                        currentBrightnessValue = seekBar_brightness.getProgress();
                        scrolled = false;


                        if (mediaPlayer != null) {
                            try {
                                // A horizontal scrub leaves the player paused at the seeked spot;
                                // reading it back gives current and the seek bar the new position
                                // before play() resumes.
                                current = mediaPlayer.getCurrentPosition();
                                seekBar_player.setProgress(current);
                            } catch (Exception e) {

                            }
                        }
                        if (isPlaying) {
                            play();
                        }
                    }
                    handler.removeCallbacks(runnableControls);
                    handler.postDelayed(runnableControls, 3000);
                    scrolling = false;

                }
            }
        }

        return super.onTouchEvent(motionEvent);
    }

    // Refreshes the pixel sizes after rotation so tap zones and the left/right half split match
    // the new width; skipValue is only recomputed in onPrepared.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //finding the screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        verticalHeight = displayMetrics.heightPixels;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    // Both taps of a double tap also toggle the controls. The first tap opens a 200 ms window; a
    // second tap inside it acts by x position. For example, with width 1080, x ≤ 360 skips back 10
    // s, 360 < x ≤ 720 toggles play/pause, and x > 720 skips forward. A third tap in the same
    // window makes the count 3 and does nothing.
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {

        if (loaded && !locked) {
            if (relativeLayout_controls.getVisibility() == View.VISIBLE) {
                relativeLayout_controls.setVisibility(View.INVISIBLE);
            } else {
                relativeLayout_controls.setVisibility(View.GONE);
                relativeLayout_controls.setVisibility(View.VISIBLE);
                this.getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
                handler.removeCallbacks(runnableControls);
                handler.postDelayed(runnableControls, 3000);
            }
            if (playDoubleTapCount == 0) {
                handler.removeCallbacks(runnableDoubleTapPlay);
                handler.postDelayed(runnableDoubleTapPlay, 200);
            }
            playDoubleTapCount++;
            if (playDoubleTapCount == 2) {
                int thirdWidth = screenWidth / 3;
                if (motionEvent.getX() <= thirdWidth) {

                    // video backskip

                    seek(0);
                } else if (motionEvent.getX() > thirdWidth && motionEvent.getX() <= thirdWidth * 2) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }

                } else {
                    //video forward skip

                    seek(1);
                }
            }
        }

        return true;
    }

    // pos 0 skips back 10 s and any other value skips forward, both measured from current. The
    // target goes to seekTo unclamped, but the bar shows it clamped. For example, current 4000
    // gives target -6000 and the bar shows 0. It always ends with play(), so a skip resumes a
    // paused video.
    public void seek(int pos) {
        if (relativeLayout_controls.getVisibility() == View.VISIBLE) {
            relativeLayout_controls.setVisibility(View.INVISIBLE);
        }
        int target = 0;
        pause();
        if (pos == 0) {
            target = current - 10000;
            rellay_backSkip.setVisibility(View.VISIBLE);
            rellay_nextSkip.setVisibility(View.INVISIBLE);
        } else {
            target = current + 10000;
            rellay_nextSkip.setVisibility(View.VISIBLE);
            rellay_backSkip.setVisibility(View.INVISIBLE);

        }
        view_darkCover.setVisibility(View.VISIBLE);
        handler.removeCallbacks(runnableSkip);
        handler.postDelayed(runnableSkip, 350);

        if (mediaPlayer != null) {
            mediaPlayer.seekTo(target);
            if (target <= 0) {
                updateSeekbar(0);
            } else if (target >= mediaPlayer.getDuration()) {
                updateSeekbar(mediaPlayer.getDuration());
            } else {
                updateSeekbar(target);
            }

        } else {
            updateSeekbar(0);
        }
        play();
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    // motionEvent is the gesture's start and motionEvent1 the latest event, so dx and dy are
    // measured from where the finger went down. Whichever axis first exceeds 100 px sets
    // direction, which holds until ACTION_UP clears scrolled. A vertical drag sets brightness on
    // the left half and volume on the right half, chosen by the start x. A horizontal drag pauses
    // the player and scrubs.
    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
        if (motionEvent != null && motionEvent1 != null) {
            if (loaded && !locked) {
                // Start minus current, so dx is positive when the finger moves left and dy is
                // positive when it moves up. For example, a 200 px upward drag gives dy = 200,
                // which raises volume or brightness.
                int dx = (int) (motionEvent.getX() - motionEvent1.getX());
                int dy = (int) (motionEvent.getY() - motionEvent1.getY());
                if (Math.abs(dy) > Math.abs(dx)) {
                    if (Math.abs(dy) > 100) {
                        Log.d("direction", "vertical " + motionEvent1.getY());
                        if (!scrolled) {
                            scrolled = true;
                            direction= 0;
                        }
                    }
                } else {
                    if (Math.abs(dx) > 100) {
                        if (!scrolled) {
                            scrolled = true;
                            direction = 1;
                        }
                    }
                }
                if (scrolled) {
                    scrolling = true;
                    if (direction == 0) {
                        if (relativeLayout_controls.getVisibility() == View.VISIBLE) {
                            relativeLayout_controls.setVisibility(View.INVISIBLE);
                        }
                        // for volume and brightness gestures
                        //to know if the touch is hit at right half or left half of the screen

                        int halfScreen = screenWidth / 2;
                        if (motionEvent1.getAction() == MotionEvent.ACTION_MOVE) { // if the user is moving his finger on the touch screen
                            if (motionEvent.getX() <= halfScreen) {
                                // if the x cordinate of the touch starting point is left i.e less than half the screen
                                Log.d("direction", "vertical BRIGHTNESS");
                                seekBar_brightness.setVisibility(View.GONE);
                                seekBar_brightness.setVisibility(View.VISIBLE);
                                seekBar_volume.setVisibility(View.INVISIBLE);
                                tv_brightVolPer.setVisibility(View.GONE);
                                tv_brightVolPer.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setVisibility(View.GONE);
                                img_brightVolIndicator.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setImageResource(R.drawable.ic_brightness);
                                if (dy < 0) {

                                    brightnessSeek(dy);
                                } else {
                                    brightnessSeek(dy);
                                }
                            } else {
                                Log.d("direction", "vertical VOLUME");
                                seekBar_brightness.setVisibility(View.INVISIBLE);
                                seekBar_volume.setVisibility(View.GONE);
                                seekBar_volume.setVisibility(View.VISIBLE);
                                tv_brightVolPer.setVisibility(View.GONE);
                                tv_brightVolPer.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setVisibility(View.VISIBLE);
                                img_brightVolIndicator.setImageResource(R.drawable.ic_volume);

                                if (dy < 0) {
                                    volumeSeek(dy);
                                } else {
                                    volumeSeek(dy);
                                }
                            }
                        }


                    } else {
                        if (relativeLayout_controls.getVisibility() == View.INVISIBLE) {
                            relativeLayout_controls.setVisibility(View.GONE);
                            relativeLayout_controls.setVisibility(View.VISIBLE);
                        }
                        if (mediaPlayer != null) {
                            handler.removeCallbacks(runnable);
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                }
                            } catch (Exception e) {

                            }
                        }
                        // The ±100 removes the threshold distance so scrubbing starts from zero
                        // offset. For example, moving 250 px right gives dx = -250, firstThreshold
                        // becomes 1, and gestureSeek(-150) moves forward by 150 px worth. The
                        // correction sign is fixed by the first side crossed.
                        if (motionEvent1.getAction() == MotionEvent.ACTION_MOVE) {
                            if (dx < 0) {
                                if (firstThreshold == 0) {
                                    firstThreshold = 1;
                                    gestureSeek(dx + 100);
                                } else if (firstThreshold == 1) {
                                    gestureSeek(dx + 100);
                                } else if (firstThreshold == 2) {
                                    gestureSeek(dx - 100);
                                }
                            } else {
                                if (firstThreshold == 0) {
                                    firstThreshold = 2;
                                    gestureSeek(dx - 100);
                                } else if (firstThreshold == 1) {
                                    gestureSeek(dx + 100);
                                } else if (firstThreshold == 2) {
                                    gestureSeek(dx - 100);
                                }
                            }

                        }
                    }

                }
            }
        }
        return true;
    }

    // Offsets from current, which stays at the drag's starting position because the poll is
    // stopped and the player paused. Each call therefore gives an absolute spot rather than an
    // accumulated one. For example, skipValue 555 and distance -150 give +83250 ms. The position
    // goes to seekTo unclamped and is clamped only for the bar.
    public void gestureSeek(float distance) {
        float offset = (skipValue * (-distance));
        int position = (int) (current + offset);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(position);
                if (position <= 0) {
                    updateSeekbar(0);
                } else if (position >= mediaPlayer.getDuration()) {
                    updateSeekbar(mediaPlayer.getDuration());
                } else {
                    updateSeekbar(position);
                }
            } catch (IllegalStateException e) {
                Toast.makeText(Activity_Player.this, "Video has not been initialized.", Toast.LENGTH_SHORT).show();
            }
        } else {
            updateSeekbar(0);
        }
    }

    // Adds to the baseline taken at ACTION_DOWN, and the bar clamps to its range. For example,
    // baseline 7, volSkip 0.01 and dy 300 give 10. The label shows the clamped index.
    public void volumeSeek(float dy) {
        float volSeek = (volSkip * dy);
        seekBar_volume.setProgress((int) (currentVolume + volSeek));
        tv_brightVolPer.setText(seekBar_volume.getProgress() + "");
        Log.d("gesture", "move volume " + volSeek + " " + volSkip + " " + verticalHeight);
    }

    // Adds to the percent baseline saved at the previous release. For example, 50 plus 0.067 × 300
    // gives 70, and the bar's listener then applies 0.7 to the window.
    public void brightnessSeek(float dy) {
        float brightnessChange = (brightnessSkip * dy);
        seekBar_brightness.setProgress((int) (currentBrightnessValue + brightnessChange));
        tv_brightVolPer.setText(seekBar_brightness.getProgress() + "");
        Log.d("gesture", "move brightness " + brightnessChange + " " + currentBrightnessValue + " " + verticalHeight);

    }

    // Returning false leaves swipe handling to onScroll and onTouchEvent.
    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
        Log.d("gesture", "fling");
        return false;
    }

    // Formats milliseconds as hh:mm:ss with hours taken modulo 24; for example, 3725000 becomes
    // 01:02:05.
    public String getDurationFromMills(int progress) {
        int sec = progress / (1000) % 60;
        int min = progress / (60 * 1000) % 60;
        int hrs = progress / (60 * 60 * 1000) % 24;
        return String.format("%02d", hrs) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);
    }

    // The back key is ignored while locked. Otherwise the activity finishes, and a separate
    // handler tries to show the interstitial 2 s later if it has loaded.
    @Override
    public void onBackPressed() {
        if (!locked) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }, 2000);
            super.onBackPressed();
        }
    }

    // Runs one lookup per load request: onPreExecute blocks input, doInBackground queries
    // MediaStore by currentVideoId, and onPostExecute starts the video and records history.
    private class LoadVideoTask extends AsyncTask<String, Void, String> {
        // Filled by doInBackground and copied to the activity only in onPostExecute, which a
        // cancelled task never reaches, so an older task cannot overwrite a newer one's video.
        String title, data;

        @Override
        protected void onProgressUpdate(Void... params) {

        }

        /**
         * The selection is built from the numeric ID. The returned "Executed" or "Failed" string
         * is the only signal that onPostExecute compares against.
         */
        @Override
        protected String doInBackground(String... urls) {
            //urls[0] is never going to have any value

            Cursor cursor = getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, MediaStore.Video.Media._ID + " = " + currentVideoId, null, null);

            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                Log.d("loader", "video found");
                cursor.close();

                return "Executed";
            } else {
                if (cursor != null) cursor.close();
                return "Failed";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("loader", "lookup done");
            // On "Failed" the previous title and path stay, loaded stays false and the spinner
            // keeps showing, so touches remain ignored.
            if (result.equals("Executed")) {
                currentVideoTitle = title;
                currentVideoData = data;
            }
            if (result.equals("Executed") && currentVideoData != null) {
                loaded = true;
                progressbar_loading.setVisibility(View.GONE);
                if (!locked) {
                    relativeLayout_controls.setVisibility(View.GONE);
                    relativeLayout_controls.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(runnableControls);
                    handler.postDelayed(runnableControls, 3000);
                }
                currentUri = Uri.parse(currentVideoData);
                // Clearing the old player makes play, pause and seeking do nothing until
                // onPrepared assigns the new one.
                mediaPlayer = null;
                videoView.setVideoURI(currentUri);
                videoView.requestFocus();

                // get the thumbnail
                String thumb = "";
                // The thumbnail path stays an empty string when the video has no thumbnail row.
                Cursor cursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        thumbColumns,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + currentVideoId,
                        null, null);
                if (cursor.moveToFirst()) {
                    int c = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                    thumb = cursor.getString(c);
                }
                cursor.close();
                // History is written only for videos without a row in the hidden data. It inserts
                // or updates the title, thumbnail and the current time as a millisecond string.
                Cursor hiddenCursor = database.getAHiddenData(currentVideoId);
                if (hiddenCursor.getCount() == 0) {
                    Calendar calendar = Calendar.getInstance();
                    if (!database.insertHistoryData(currentVideoId, currentVideoTitle, thumb, String.valueOf(calendar.getTimeInMillis()))) {
                        database.updateHistoryData(currentVideoId, currentVideoTitle, thumb, String.valueOf(calendar.getTimeInMillis()));
                    }
                }
                hiddenCursor.close();
            }
        }

        /**
         * Runs on the UI thread before the query; clearing loaded blocks gestures, and the
         * controls are hidden with their auto-hide cancelled until the new video is ready.
         */
        @Override
        protected void onPreExecute() {
            progressbar_loading.setVisibility(View.GONE);
            progressbar_loading.setVisibility(View.VISIBLE);
            loaded = false;
            handler.removeCallbacks(runnableControls);
            relativeLayout_controls.setVisibility(View.INVISIBLE);

        }
    }

}
