/*
 * Robolectric tests of the home activity's own controls, run without Host.install and so with no
 * video files. They check the pager and tab setup, the network-stream dialog, the theme toggle and
 * the restart it causes, PIN change and removal, and the cover image that cycles through history
 * thumbnails. answerDialog fills the latest dialog and confirms it. picture writes solid-colour
 * PNGs, and coverTurns polls the cover until its centre pixel shows an expected colour.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void homeOpensOnMyLibraryWithFourTabs() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();

        ViewPager pager = home.findViewById(R.id.viewPager_home);
        TabLayout tabs = home.findViewById(R.id.tabLayout_home);
        // The pager starts on page 0, the My Library tab.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, tabs.getTabCount());
        assertEquals("My Library", tabs.getTabAt(0).getText().toString());
        assertNotNull(home.findViewById(R.id.recyclerView_videosList));
    }

    /** Types text into the latest dialog's EditText and presses OK. */
    private static void answerDialog(int editTextId, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editTextId)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's handler before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networkStreamStartsLinkPlayerWithTypedUrlAndIgnoresEmptyEntry() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
        // Drops the Folders page's storage permission request.
        shadowOf(home).clearNextStartedActivities();

        shadowOf(home).clickMenuItem(R.id.action_link);
        // Text made only of spaces counts as empty, and no activity is started.
        answerDialog(R.id.et_link, "  ");
        assertNull(shadowOf(home).getNextStartedActivity());

        shadowOf(home).clickMenuItem(R.id.action_link);
        answerDialog(R.id.et_link, "http://host.example/v.mp4");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_LinkPlayer.class.getName(), started.getComponent().getClassName());
        // The typed URL reaches the link player unchanged as the videoURL extra.
        assertEquals("http://host.example/v.mp4", started.getStringExtra("videoURL"));
    }

    @Test
    public void themeItemStoresLightThemeAndRestartsLauncherInIt() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
        // A fresh install starts with the dark placeholder.
        assertEquals(R.drawable.img_placeholder_dark, home.placeholderResId);
        shadowOf(home).clearNextStartedActivities();

        shadowOf(home).clickMenuItem(R.id.action_theme);

        SharedPreferences prefs = home.getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE);
        // The default passed here is true, so reading false proves that false was actually
        // written.
        assertFalse(prefs.getBoolean("theme", true));
        // The item finishes this activity and starts a new home, which is the restart read next.
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_Home.class.getName(), restart.getComponent().getClassName());

        // The relaunched home is built from the restart intent and, once idle, its cover uses the
        // light placeholder.
        Activity_Home relaunched = Robolectric.buildActivity(Activity_Home.class, restart).setup().get();
        ShadowLooper.idleMainLooper();
        ImageView cover = relaunched.findViewById(R.id.imgView_cover);
        assertEquals(R.drawable.img_placeholder_light, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changedPinUnlocksHiddenPageAndRemovingItResetsToDefaultOff() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
        ViewPager pager = home.findViewById(R.id.viewPager_home);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Opening page 3 shows the PIN dialog; it is dismissed here because the test reaches the
        // menu through the activity instead.
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(home).clickMenuItem(R.id.option_changePIN);
        answerDialog(R.id.et_newPin, "4321");
        // Changing the PIN stores the new value and also turns the lock on.
        assertEquals("4321", prefs.getString("hid_pin", "0000"));
        assertTrue(prefs.getBoolean("hid_pin_enable", false));

        home.showHiddenPin();
        // The new PIN unlocks the page, whose view becomes VISIBLE.
        answerDialog(R.id.et_pin, "4321");
        assertEquals(View.VISIBLE, home.fragment_hidden.getView().getVisibility());

        shadowOf(home).clickMenuItem(R.id.option_removePIN);
        // Each default passed here differs from the expected value, so the assertions prove that
        // removal wrote 0000 and false.
        assertEquals("0000", prefs.getString("hid_pin", null));
        assertFalse(prefs.getBoolean("hid_pin_enable", true));
    }

    /** A PNG file filled with one colour. */
    private File picture(String name, int color) throws Exception {
        // The image is 32 by 18 pixels and wholly one colour, so its centre pixel is that colour.
        Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixel equals the colour exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Runs the main looper in 10 ms steps, at most 1.5 s so the 4 s slide does not move on, with
     * time for Glide's loader threads, until the cover's centre shows the colour.
     */
    private static boolean coverTurns(ImageView cover, int color) throws InterruptedException {
        // 150 steps of 10 ms advance the looper by 1.5 s in all, while the 50 ms sleeps give up to
        // 7.5 s of real time to the background loaders.
        for (int i = 0; i < 150; i++) {
            shadowMainLooper().idleFor(Duration.ofMillis(10));
            Drawable drawable = cover.getDrawable();
            // Drawables with no intrinsic size are skipped, because they cannot be drawn into a
            // bitmap of known size.
            if (drawable != null && drawable.getIntrinsicWidth() > 0) {
                Bitmap shown = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, shown.getWidth(), shown.getHeight());
                // Drawing into a bitmap reads the shown pixels whatever kind of drawable the image
                // view holds.
                drawable.draw(new Canvas(shown));
                if (shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == color) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverSlidesThroughHistoryThumbnailsNewestFirst() throws Exception {
        Screen.database().insertHistoryData(1, "sea.mp4", picture("sea.png", Color.RED).getPath(), "1700000200000");
        // talk has the larger timestamp, so it is the newest and its blue picture comes first.
        Screen.database().insertHistoryData(2, "talk.mp4", picture("talk.png", Color.BLUE).getPath(), "1700000900000");

        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
        ImageView cover = home.findViewById(R.id.imgView_cover);

        assertTrue(coverTurns(cover, Color.BLUE));
        // Each 4 s step moves the cover to the next slide: blue, then red, then blue again, so the
        // slides wrap around.
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        assertTrue(coverTurns(cover, Color.RED));
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        assertTrue(coverTurns(cover, Color.BLUE));
    }
}
