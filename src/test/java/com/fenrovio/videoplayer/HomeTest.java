package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeOpensOnMyLibraryWithFourTabs() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();

        ViewPager pager = home.findViewById(R.id.viewPager_home);
        TabLayout tabs = home.findViewById(R.id.tabLayout_home);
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
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networkStreamStartsLinkPlayerWithTypedUrlAndIgnoresEmptyEntry() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
        // Drops the Folders page's storage permission request.
        shadowOf(home).clearNextStartedActivities();

        shadowOf(home).clickMenuItem(R.id.action_link);
        answerDialog(R.id.et_link, "  ");
        assertNull(shadowOf(home).getNextStartedActivity());

        shadowOf(home).clickMenuItem(R.id.action_link);
        answerDialog(R.id.et_link, "http://host.example/v.mp4");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_LinkPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals("http://host.example/v.mp4", started.getStringExtra("videoURL"));
    }

    @Test
    public void themeItemStoresLightThemeAndRestartsLauncherInIt() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
        assertEquals(R.drawable.img_placeholder_dark, home.placeholderResId);
        shadowOf(home).clearNextStartedActivities();

        shadowOf(home).clickMenuItem(R.id.action_theme);

        SharedPreferences prefs = home.getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("theme", true));
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_Home.class.getName(), restart.getComponent().getClassName());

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

        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(home).clickMenuItem(R.id.option_changePIN);
        answerDialog(R.id.et_newPin, "4321");
        assertEquals("4321", prefs.getString("hid_pin", "0000"));
        assertTrue(prefs.getBoolean("hid_pin_enable", false));

        home.showHiddenPin();
        answerDialog(R.id.et_pin, "4321");
        assertEquals(View.VISIBLE, home.fragment_hidden.getView().getVisibility());

        shadowOf(home).clickMenuItem(R.id.option_removePIN);
        assertEquals("0000", prefs.getString("hid_pin", null));
        assertFalse(prefs.getBoolean("hid_pin_enable", true));
    }
}
