/*
 * Robolectric tests of the My Library page. They cover listing and pruning of stale database rows,
 * sorting through the sortBy value stored in sortingPrefs and through the sort dialog, search
 * filtering, hiding, deletion through a storage-tree grant and Service_DeleteFiles, and sharing.
 * Most tests write videos with Screen.video, call Host.install and start home. The sort tests
 * instead add ModelVideos entries straight into the fragment's list and call sortVideos.
 */
package com.fenrovio.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.helper.DatabaseClass;
import com.fenrovio.videoplayer.videos_list.ModelVideos;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** alps 5 s, beach 3 s, cave 4 s; by date: beach, alps, cave. */
    private void installThreeVideos() throws Exception {
        File videos = folder.getRoot();
        // The date arguments order beach (1,000,000) before alps (2,000,000) before cave
        // (3,000,000).
        Screen.video(videos, "alps.mp4", 5, 2_000_000L);
        Screen.video(videos, "beach.mp4", 3, 1_000_000L);
        Screen.video(videos, "cave.mp4", 4, 3_000_000L);
        Host.install(videos);
    }

    /**
     * Files are installed before startHome, so the first scan sees them.
     */
    private Activity_Home startOverThreeVideos() throws Exception {
        installThreeVideos();
        return Screen.startHome();
    }

    private static RecyclerView list(Activity_Home home) {
        return home.findViewById(R.id.recyclerView_videosList);
    }

    private static MenuItem searchItem(Activity_Home home) {
        // The search item is found through the toolbar's menu, because it belongs to the
        // activity's options menu.
        return ((Toolbar) home.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
    }

    private static int storedSort() {
        // Returns -1 when nothing is stored, which keeps "never stored" apart from a stored 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE).getInt("sortBy", -1);
    }

    @Test
    public void libraryListsVisibleVideosNewestFirstAndPrunesRowsOfGoneVideos() throws Exception {
        installThreeVideos();
        DatabaseClass db = Screen.database();
        db.insertHiddenData(Screen.id("cave"), "cave.mp4", "", "1");
        // Ids 99 and 98 match no installed video, so their rows stand for videos that no longer
        // exist.
        db.insertHiddenData(99, "gone.mp4", "", "1");
        db.insertHistoryData(Screen.id("beach"), "beach.mp4", "", "1");
        db.insertHistoryData(98, "gone.mp4", "", "1");

        RecyclerView list = list(Screen.startHome());

        // cave is hidden and left out, and alps comes before beach because its date argument is
        // larger.
        assertEquals(Arrays.asList("alps.mp4", "beach.mp4"), Screen.titles(list));
        // beach was made with 3, and the field named tv_resolution shows its size, 3 KB.
        assertEquals("3 KB", Screen.text(Screen.row(list, 1), R.id.tv_resolution));
        // Library rows show length as minutes:seconds, with no hours part.
        assertEquals("0:03", Screen.text(Screen.row(list, 1), R.id.tv_duration));
        // Rows of the live hidden and watched videos stay; those of the gone video are pruned.
        assertEquals(1, Screen.count(db.getAllHiddenData()));
        // The remaining hidden row is cave's, found by its id.
        assertEquals(1, Screen.count(db.getAHiddenData(Screen.id("cave"))));
        assertEquals(1, Screen.count(db.getAllHistoryData()));
        assertEquals(1, Screen.count(db.getAHistoryData(Screen.id("beach"))));
    }

    @Test
    public void storedSortIsAppliedAndSortDialogStoresAndResortsAtOnce() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE)
                .edit().putInt("sortBy", 1).commit();
        Activity_Home home = startOverThreeVideos();
        // sortBy 1 sorts by length, longest first: alps 5 s, cave 4 s, beach 3 s.
        assertEquals(Arrays.asList("alps.mp4", "cave.mp4", "beach.mp4"), Screen.titles(list(home)));

        shadowOf(home).clickMenuItem(R.id.action_sort);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, options.getAdapter().getCount());
        assertEquals("Title", options.getAdapter().getItem(0).toString());
        // The dialog offers four options, and it opens with the stored choice checked.
        assertEquals(1, options.getCheckedItemPosition());
        // Choosing position 2 stores 2 and sorts by date, oldest first: beach, alps, cave.
        options.performItemClick(null, 2, 2);
        shadowMainLooper().idle();

        assertEquals(2, storedSort());
        assertEquals(Arrays.asList("beach.mp4", "alps.mp4", "cave.mp4"), Screen.titles(list(home)));
    }

    @Test
    public void lengthSortPutsLongerVideosFirstAcrossDigitCounts() {
        RuntimeEnvironment.getApplication().getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE)
                .edit().putInt("sortBy", 1).commit();
        Fragment_MyLibrary library = Screen.page(Screen.startHome(), Fragment_MyLibrary.class);
        // A plain text compare would put 9:59 above 10:00 and 1:02:05; by length they are 599 s,
        // 600 s, 3725 s and 7 s.
        for (String duration : new String[]{"9:59", "1:02:05", "0:07", "10:00"}) {
            // The entries are added straight to the fragment's list; only the duration text
            // differs between them.
            library.modelVideosList.add(new ModelVideos(0, "", 0, 0, duration, null, "", null, duration, 0, "", "video/mp4"));
        }

        // sortVideos reads the stored sortBy, which is 1 (length) here.
        library.sortVideos();

        ArrayList<String> order = new ArrayList<>();
        for (ModelVideos video : library.modelVideosList) order.add(video.getDuration());
        assertEquals(Arrays.asList("1:02:05", "10:00", "9:59", "0:07"), order);
    }

    @Test
    public void onFreshInstallPickingTitleResorts() throws Exception {
        Activity_Home home = startOverThreeVideos();
        // With no sortBy stored, the list is newest first by date: cave, alps, beach.
        assertEquals(Arrays.asList("cave.mp4", "alps.mp4", "beach.mp4"), Screen.titles(list(home)));

        shadowOf(home).clickMenuItem(R.id.action_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowMainLooper().idle();

        // Choosing Title stores 0 and sorts alphabetically at once.
        assertEquals(0, storedSort());
        assertEquals(Arrays.asList("alps.mp4", "beach.mp4", "cave.mp4"), Screen.titles(list(home)));
    }

    @Test
    public void dateSortsKeepVideosWithoutADateLast() {
        Fragment_MyLibrary library = Screen.page(Screen.startHome(), Fragment_MyLibrary.class);
        for (String date : new String[]{"2", null, "1", "3"}) {
            // One entry has a null date, to check where both date orders put it.
            library.modelVideosList.add(new ModelVideos(0, "", 0, 0, "", date, "", null, "", 0, "", "video/mp4"));
        }
        ArrayList<String> order = new ArrayList<>();

        // The test relies on sortVideos reading the stored value again on each call.
        for (int sortBy : new int[]{2, 3}) {
            RuntimeEnvironment.getApplication().getSharedPreferences("sortingPrefs", Context.MODE_PRIVATE)
                    .edit().putInt("sortBy", sortBy).commit();
            library.sortVideos();
            for (ModelVideos video : library.modelVideosList) order.add(video.getDateTaken());
        }

        // The first four come from sortBy 2 (ascending) and the last four from sortBy 3
        // (descending); the null date is last in both.
        assertEquals(Arrays.asList("1", "2", "3", null, "3", "2", "1", null), order);
    }

    @Test
    public void searchFiltersTitlesAsYouTypeAndCollapsingRestoresTheList() throws Exception {
        File videos = folder.getRoot();
        Screen.video(videos, "alps.mp4", 1, 2_000_000L);
        Screen.video(videos, "beach.mp4", 1, 1_000_000L);
        Screen.video(videos, "Lake.mp4", 1, 3_000_000L);
        Host.install(videos);
        Activity_Home home = Screen.startHome();
        MenuItem search = searchItem(home);

        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // "L" matches Lake and alps regardless of case, but not beach; Lake is listed first
        // because its date argument is larger.
        searchView.setQuery("L", false);
        assertEquals(Arrays.asList("Lake.mp4", "alps.mp4"), Screen.titles(list(home)));
        // Mixed-case "lA" matches "La" in Lake only.
        searchView.setQuery("lA", false);
        assertEquals(Arrays.asList("Lake.mp4"), Screen.titles(list(home)));

        search.collapseActionView();
        // Collapsing the search brings back the full list in date order.
        assertEquals(Arrays.asList("Lake.mp4", "alps.mp4", "beach.mp4"), Screen.titles(list(home)));
    }

    @Test
    public void hiddenRowLeavesSearchResultsAndTheListAfterSearchIsClosed() throws Exception {
        Activity_Home home = startOverThreeVideos();
        RecyclerView list = list(home);
        MenuItem search = searchItem(home);

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("e", false);
        // "e" matches cave and beach but not alps.
        assertEquals(Arrays.asList("cave.mp4", "beach.mp4"), Screen.titles(list));
        // Hiding cave from the filtered list removes it from the results at once.
        Screen.longPressAndPick(list, 0, R.id.options_hide);
        assertEquals(Arrays.asList("beach.mp4"), Screen.titles(list));

        search.collapseActionView();
        // After the search closes, cave stays out of the full list, and row 0 is now alps.
        assertEquals(Arrays.asList("alps.mp4", "beach.mp4"), Screen.titles(list));
        Screen.longPressAndPick(list, 0, R.id.options_hide);
        assertEquals(Arrays.asList("beach.mp4"), Screen.titles(list));
        assertEquals(1, Screen.count(Screen.database().getAHiddenData(Screen.id("alps"))));
    }

    @Test
    public void hideMovesVideoToHiddenTableOutOfLibraryAndHistory() throws Exception {
        File videos = folder.getRoot();
        Screen.video(videos, "alps.mp4", 1, 2_000_000L);
        Screen.video(videos, "beach.mp4", 1, 1_000_000L);
        Host.install(videos);
        DatabaseClass db = Screen.database();
        db.insertHistoryData(Screen.id("alps"), "alps.mp4", "", "1");
        RecyclerView list = list(Screen.startHome());

        // Row 0 is alps, the newer video.
        Screen.longPressAndPick(list, 0, R.id.options_hide);

        assertEquals(Arrays.asList("beach.mp4"), Screen.titles(list));
        assertEquals(1, Screen.count(db.getAHiddenData(Screen.id("alps"))));
        // Hiding also deletes the video's history row.
        assertEquals(0, Screen.count(db.getAllHistoryData()));
        assertEquals("Hidden videos are now on the Hidden page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksForStorageTreeThenServiceDeletesFileAndStoreRow() throws Exception {
        File videos = folder.getRoot();
        File alps = Screen.video(videos, "alps.mp4", 1, 2_000_000L);
        File beach = Screen.video(videos, "beach.mp4", 1, 1_000_000L);
        Host.install(videos);
        int alpsId = Screen.id("alps");
        Activity_Home home = Screen.startHome();
        RecyclerView list = list(home);

        Screen.longPressAndPick(list, 0, R.id.options_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        // A tree Uri for the primary external storage root, shaped as the picker would return it.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(Service_DeleteFiles.class.getName(), service.getComponent().getClassName());
        // The service gets parallel lists: the ids to remove from the store and the file paths to
        // delete.
        assertEquals(Arrays.asList(alpsId), service.getIntegerArrayListExtra("ids"));
        assertEquals(Arrays.asList(alps.getPath()), service.getStringArrayListExtra("datas"));

        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(Service_DeleteFiles.class, service).create().startCommand(0, 1);
        shadowMainLooper().idle();

        assertFalse(alps.exists());
        // -1 from Screen.id means the store no longer has a row for alps.
        assertEquals(-1, Screen.id("alps"));
        assertEquals(Arrays.asList("beach.mp4"), Screen.titles(list));
        assertEquals("Successfully deleted.", ShadowToast.getTextOfLatestToast());

        // With the tree cleared, as a failed delete by path leaves it, the service deletes by path.
        home.getSharedPreferences("sdPermissionURI", Activity.MODE_PRIVATE).edit().putString("uri", "").commit();
        // The copied intent keeps the service component, and the id and path extras are replaced
        // with beach's.
        Robolectric.buildService(Service_DeleteFiles.class, new Intent(service)
                .putIntegerArrayListExtra("ids", new ArrayList<>(Arrays.asList(Screen.id("beach"))))
                .putStringArrayListExtra("datas", new ArrayList<>(Arrays.asList(beach.getPath())))).create().startCommand(0, 1);
        assertFalse(beach.exists());
        assertEquals(-1, Screen.id("beach"));
    }

    @Test
    public void shareIsHiddenFromAndroidNButShareFileStartsSendChoosers() throws Exception {
        File videos = folder.getRoot();
        File alps = Screen.video(videos, "alps.mp4", 1, 2_000_000L);
        File beach = Screen.video(videos, "beach.mp4", 1, 1_000_000L);
        Host.install(videos);
        Activity_Home home = Screen.startHome();
        RecyclerView list = list(home);
        Fragment_MyLibrary library = Screen.page(home, Fragment_MyLibrary.class);

        Screen.row(list, 0).performLongClick();
        shadowMainLooper().idle();
        // On this SDK level, the long-press selection menu has a hide item but no share item.
        assertNull(Screen.actionItem(list.getRootView(), R.id.options_share));
        assertNotNull(Screen.actionItem(list.getRootView(), R.id.options_hide));

        // shareFile gets its own copy of the page's list.
        ArrayList<ModelVideos> both = new ArrayList<>(library.modelVideosList);
        // With false, only the first video is sent as ACTION_SEND; the started chooser carries the
        // send intent in EXTRA_INTENT.
        library.shareFile(false, both);
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // Streams are file Uris built from the video paths.
        assertEquals(Uri.fromFile(alps), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With true, every listed video goes out in a single ACTION_SEND_MULTIPLE, in list order.
        library.shareFile(true, both);
        Intent sendAll = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sendAll.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(alps), Uri.fromFile(beach)),
                sendAll.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
