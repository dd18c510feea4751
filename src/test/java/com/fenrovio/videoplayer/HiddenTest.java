/*
 * Robolectric tests of the Hidden page at pager index 3 and the PIN dialog that guards it.
 * hideAlps writes two videos and marks alps hidden. showPage switches the pager and runs posted
 * work so the page's selection handling takes place. enterPin answers the latest dialog. One test
 * covers a wrong PIN, then the default PIN, then playing and unhiding a video; the other covers
 * the page with the PIN lock turned off.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class HiddenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** alps is hidden, beach is not. */
    private void hideAlps() throws Exception {
        File videos = folder.getRoot();
        // alps is made with 3 and a larger date argument than beach, so a full library lists alps
        // first.
        Screen.video(videos, "alps.mp4", 3, 2_000_000L);
        Screen.video(videos, "beach.mp4", 1, 1_000_000L);
        Host.install(videos);
        // Marks alps hidden after Host.install, because the row is keyed by the id that Screen.id
        // looks up.
        Screen.database().insertHiddenData(Screen.id("alps"), "alps.mp4", "", "1");
    }

    private static void showPage(Activity_Home home, int page) {
        ((ViewPager) home.findViewById(R.id.viewPager_home)).setCurrentItem(page, false);
        // Idling lets the page-selection callbacks run, including the one that shows the PIN
        // dialog.
        shadowMainLooper().idle();
    }

    private static void enterPin(String pin) {
        // Only the most recent dialog is read, so the caller must make sure the PIN dialog was the
        // last one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler finish before the caller asserts.
        shadowMainLooper().idle();
    }

    @Test
    public void hiddenPageListsAfterRightPinPlaysAndUnhideReturnsVideoToLibrary() throws Exception {
        hideAlps();
        Activity_Home home = Screen.startHome();

        showPage(home, 3);
        View page = Screen.page(home, Fragment_Hidden.class).getView();
        RecyclerView list = home.findViewById(R.id.recyclerView_hiddenList);
        // 1234 is rejected: no PIN has been stored in this test, and 0000 is the one accepted
        // below.
        enterPin("1234");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        // After a wrong PIN the page's root view stays INVISIBLE, so the list is not shown.
        assertEquals(View.INVISIBLE, page.getVisibility());

        // Leaving the page for History would rebuild the Folders page and crash it (see report),
        // so the PIN is asked again as onPageSelected does.
        home.showHiddenPin();
        enterPin("0000");
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(Arrays.asList("alps.mp4"), Screen.titles(list));
        // The Hidden page shows length with hours (00:00:03), unlike the shorter form used on the
        // library rows.
        assertEquals("00:00:03", Screen.text(Screen.row(list, 0), R.id.tv_duration));

        Screen.row(list, 0).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_Player.class.getName(), play.getComponent().getClassName());
        // The player gets the tapped position and the ids of every hidden row in list order; here
        // there is one row, so it gets position 0 and alps's id.
        assertEquals(0, play.getIntExtra("video", -1));
        assertEquals(Arrays.asList(Screen.id("alps")), play.getIntegerArrayListExtra("array"));

        // Unhiding deletes the table row, empties the adapter and shows the empty-state layout.
        Screen.longPressAndPick(list, 0, R.id.options_unhide);
        assertEquals(0, Screen.count(Screen.database().getAllHiddenData()));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.linlay_null).getVisibility());

        // A freshly started home lists alps again, ahead of beach because of alps's larger date
        // argument.
        RecyclerView library = Screen.startHome().findViewById(R.id.recyclerView_videosList);
        assertEquals(Arrays.asList("alps.mp4", "beach.mp4"), Screen.titles(library));
    }

    @Test
    public void withPinLockOffHiddenPageShowsWithoutDialog() throws Exception {
        hideAlps();
        // commit() writes synchronously, so the setting is stored before startHome reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("hid_pin_enable", false).commit();
        Activity_Home home = Screen.startHome();

        showPage(home, 3);

        // With the lock off, no dialog is ever created, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, Screen.page(home, Fragment_Hidden.class).getView().getVisibility());
        assertEquals(Arrays.asList("alps.mp4"), Screen.titles((RecyclerView) home.findViewById(R.id.recyclerView_hiddenList)));
    }
}
