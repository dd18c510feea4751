/*
 * Stand-in for what a device gives the app around it: the media store over a folder of videos
 * (MediaStoreProvider), the storage permissions a user grants, and a direct executor for the
 * AsyncTask loaders so that runs are deterministic (their onPostExecute runs when the main looper
 * is idled). The start command (StartApp) and the tests call install before starting an activity.
 * Robolectric's MimeTypeMap already maps the video extensions (video/mp4 -> mp4), so no mapping is
 * added here.
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static MediaStoreProvider install(File videosFolder) {
        Application application = RuntimeEnvironment.getApplication();
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mediaStore.scan(videosFolder);
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        return mediaStore;
    }
}
