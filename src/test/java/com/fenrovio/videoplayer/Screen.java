package com.fenrovio.videoplayer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.helper.DatabaseClass;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.SampleVideo;

/**
 * Steps the page tests share: videos written into a folder, the app started over them, and the
 * rows read and pressed as the user sees them.
 */
class Screen {

    /** A real video of the given length whose media store date is the given epoch ms. */
    static File video(File folder, String name, int seconds, long date) throws IOException {
        File file = SampleVideo.write(new File(folder, name), seconds);
        file.setLastModified(date);
        return file;
    }

    static Activity_Home startHome() {
        Activity_Home home = Robolectric.buildActivity(Activity_Home.class).setup().get();
        shadowMainLooper().idle();
        return home;
    }

    static <T extends Fragment> T page(Activity_Home home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static DatabaseClass database() {
        return new DatabaseClass(RuntimeEnvironment.getApplication());
    }

    /** The media store id of the video with that title (file name without extension). */
    static int id(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title = ?", new String[]{title}, null);
        int id = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return id;
    }

    /** Grants or withholds write-settings as the user would (withheld is a device's default). */
    static void writeSettings(boolean granted) {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** Drags a player's brightness bar to the progress and lets go; the system brightness after (-1 if unset). */
    static int dragBrightness(Activity player, int progress) {
        SeekBar bar = player.findViewById(R.id.seekBar_brightness);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        return Settings.System.getInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowMainLooper().idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The tv_title of every row, top to bottom. */
    static List<String> titles(RecyclerView list) {
        shadowMainLooper().idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i), R.id.tv_title));
        }
        return titles;
    }

    /** Long-presses the row, then presses the action mode's item with that id. */
    static void longPressAndPick(RecyclerView list, int position, int itemId) {
        View row = row(list, position);
        row.performLongClick();
        shadowMainLooper().idle();
        ActionMenuItemView item = actionItem(row.getRootView(), itemId);
        item.performClick();
        shadowMainLooper().idle();
    }

    /** The action mode bar's button for that item, or null when it is not shown. */
    static ActionMenuItemView actionItem(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId)
            return view.isShown() && view.getParent() != null ? (ActionMenuItemView) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = actionItem(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
