/*
 * Robolectric tests of the Folders page of the home screen and of the folder video screen that it
 * opens. Each test builds a tree of video files in a temporary folder, calls Host.install on it
 * and, where needed, marks videos hidden through Screen.database(). It then checks the folder
 * rows, their item counts and thumbnail paths, the intent that a tapped row sends, and what the
 * opened folder screen lists. The other two tests rebuild the page's view by detaching and
 * reattaching it, and open a folder that has no videos.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenrovio.videoplayer.folder_videos_list.Activity_FolderVideos;
import com.fenrovio.videoplayer.folders_list.AdapterFolders;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * JUnit gives each test a fresh directory and deletes it after the test, so files from one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void foldersShowCountAndVisibleThumbsAndOpenTheirVideosWithoutHiddenOnes() throws Exception {
        File pets = folder.newFolder("Pets");
        File trips = folder.newFolder("Trips");
        // Pets holds cat and dog, and only cat has a jpg beside it; Trips holds alps and beach,
        // each with a jpg, and a nested folder named old holds ski.
        Screen.video(pets, "cat.mp4", 1, 1_000_000L);
        new File(pets, "cat.jpg").createNewFile();
        Screen.video(pets, "dog.mp4", 1, 2_000_000L);
        Screen.video(trips, "alps.mp4", 1, 3_000_000L);
        new File(trips, "alps.jpg").createNewFile();
        Screen.video(trips, "beach.mp4", 3, 4_000_000L);
        File beachThumb = new File(trips, "beach.jpg");
        beachThumb.createNewFile();
        Screen.video(folder.newFolder("Trips", "old"), "ski.mp4", 1, 5_000_000L);
        Host.install(folder.getRoot());
        // The hidden row is written before startHome, so the first folder scan already treats alps
        // as hidden.
        Screen.database().insertHiddenData(Screen.id("alps"), "alps.mp4", "", "1");

        // Page index 1 of the home pager is the Folders tab.
        Activity_Home home = Screen.startHome();
        ((ViewPager) home.findViewById(R.id.viewPager_home)).setCurrentItem(1, false);
        RecyclerView folders = home.findViewById(R.id.recyclerView_foldersList);

        // The nested folder gets its own row, titled by its last path segment only.
        assertEquals(Arrays.asList("Pets", "Trips", "old"), Screen.titles(folders));
        // Trips, at row 1, counts 2: alps and beach are counted even though alps is hidden, and
        // ski in Trips/old is not counted.
        assertEquals("2 items", Screen.text(Screen.row(folders, 1), R.id.tv_noOfItems));
        AdapterFolders adapter = (AdapterFolders) folders.getAdapter();
        // Pets takes cat.jpg, the jpg that sits beside cat.mp4; dog.mp4 has no jpg.
        assertEquals(new File(pets, "cat.jpg").getPath(), adapter.modelFoldersList.get(0).getBmp1());
        // The hidden alps video gives Trips no thumbnail; the next visible one does.
        assertEquals(beachThumb.getPath(), adapter.modelFoldersList.get(1).getBmp1());
        // The second thumbnail slot is the empty string rather than null when no further visible
        // video supplies one.
        assertEquals("", adapter.modelFoldersList.get(1).getBmp2());

        Screen.row(folders, 1).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_FolderVideos.class.getName(), open.getComponent().getClassName());
        // The row passes the folder's full path and its display name as the two extras that the
        // folder screen reads.
        assertEquals(trips.getPath(), open.getStringExtra("folderPath"));
        assertEquals("Trips", open.getStringExtra("folderName"));

        // The screen is built from the same intent the row sent, and setup() carries it through
        // create, start and resume.
        Activity_FolderVideos tripsScreen = Robolectric.buildActivity(Activity_FolderVideos.class, open).setup().get();
        // Runs the posted loading work so that the list is filled before it is read.
        shadowMainLooper().idle();
        RecyclerView videos = tripsScreen.findViewById(R.id.recyclerView_folderVideosList);
        // Only beach is listed: alps is hidden and ski lives in the subfolder.
        assertEquals(Arrays.asList("beach.mp4"), Screen.titles(videos));
        // beach was made with 3, and its row shows both a size of 3 KB and a length of 3 seconds
        // in the hours:minutes:seconds form.
        assertEquals("3 KB | 00:00:03", Screen.text(Screen.row(videos, 0), R.id.tv_sizedur));
        assertEquals(View.GONE, tripsScreen.findViewById(R.id.adView_folderVideos).getVisibility());
    }

    @Test
    public void folderPageWhoseViewIsRecreatedScansAgain() throws Exception {
        // Detaching destroys the page's view and attaching makes a new one, so the list checked
        // below belongs to the recreated view.
        Screen.video(folder.newFolder("Pets"), "cat.mp4", 1, 1_000_000L);
        Host.install(folder.getRoot());
        Activity_Home home = Screen.startHome();
        Fragment_Folder page = Screen.page(home, Fragment_Folder.class);

        // What the pager does to a page it drops and brings back.
        home.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // Lets the scan that follows the reattach post its results.
        shadowMainLooper().idle();

        // The new view is read through page.getView() so that the old, detached view cannot be
        // picked up.
        assertEquals(Arrays.asList("Pets"), Screen.titles((RecyclerView) page.getView().findViewById(R.id.recyclerView_foldersList)));
    }

    @Test
    public void folderWithNoVideosLeftOpensEmpty() throws Exception {
        File empty = folder.newFolder("Empty");
        Host.install(folder.getRoot());
        // The intent is built by hand with the same two extras a folder row sends.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Activity_FolderVideos.class)
                .putExtra("folderPath", empty.getPath()).putExtra("folderName", "Empty");

        Activity_FolderVideos screen = Robolectric.buildActivity(Activity_FolderVideos.class, open).setup().get();
        shadowMainLooper().idle();

        // An empty folder gives an adapter with zero rows.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerView_folderVideosList)).getAdapter().getItemCount());
    }
}
