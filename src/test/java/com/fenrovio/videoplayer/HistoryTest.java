/*
 * One Robolectric test of the History page at pager index 2. It writes three history rows with
 * out-of-order timestamps and checks that the page lists them newest first. It then checks that a
 * tapped row starts the player with its position and all listed ids, and that the clear-all menu
 * item empties both the table and the list.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenrovio.videoplayer.helper.DatabaseClass;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void historyListsNewestFirstPlaysTappedRowAndClearAllEmptiesIt() throws Exception {
        File videos = folder.getRoot();
        Screen.video(videos, "alps.mp4", 1, 1_000_000L);
        Screen.video(videos, "beach.mp4", 1, 1_000_000L);
        Screen.video(videos, "cave.mp4", 1, 1_000_000L);
        Host.install(videos);
        DatabaseClass db = Screen.database();
        // The timestamps rank beach (…900000) above cave (…500000) above alps (…200000); the rows
        // are inserted in a different order, so the listed order has to come from the timestamps.
        db.insertHistoryData(Screen.id("alps"), "alps.mp4", "", "1700000200000");
        db.insertHistoryData(Screen.id("beach"), "beach.mp4", "", "1700000900000");
        db.insertHistoryData(Screen.id("cave"), "cave.mp4", "", "1700000500000");

        Activity_Home home = Screen.startHome();
        ((ViewPager) home.findViewById(R.id.viewPager_home)).setCurrentItem(2, false);
        // Idling lets the page switch run its posted work before the list is read.
        shadowMainLooper().idle();
        RecyclerView list = home.findViewById(R.id.recyclerView_historyList);

        assertEquals(Arrays.asList("beach.mp4", "cave.mp4", "alps.mp4"), Screen.titles(list));
        // Row 1 is cave, so the player gets index 1 into the id list beach, cave, alps, which is
        // the order the list shows.
        Screen.row(list, 1).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_Player.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("video", -1));
        assertEquals(Arrays.asList(Screen.id("beach"), Screen.id("cave"), Screen.id("alps")),
                play.getIntegerArrayListExtra("array"));

        shadowOf(home).clickMenuItem(R.id.options_clearallHistory);
        // The clear handler's posted work must run before the table and the adapter are checked.
        shadowMainLooper().idle();
        assertEquals(0, Screen.count(db.getAllHistoryData()));
        assertEquals(0, list.getAdapter().getItemCount());
        // With no rows left, the page shows its empty-state layout.
        assertEquals(View.VISIBLE, Screen.page(home, Fragment_History.class).getView().findViewById(R.id.linlay_null).getVisibility());
    }
}
