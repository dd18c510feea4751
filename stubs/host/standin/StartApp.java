/*
 * Stand-in for the launcher: the command that starts the app, as Android does, over a folder of
 * videos.
 *   mvn -q test -Dtest=StartApp -Dvideos=/path/to/folder -Dsurefire.failIfNoSpecifiedTests=false
 * It installs the host (Host.install: media store over the folder, storage permissions granted),
 * starts the package's launcher activity, prints the rows the My Library page shows and writes a
 * screenshot of the screen to target/home.png. Its name matches none of surefire's default test
 * patterns, so a plain "mvn test" does not run it.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File videos = new File(System.getProperty("videos", "videos"));
        Host.install(videos);

        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowMainLooper().idle();

        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView_videosList);
        int count = recyclerView.getAdapter().getItemCount();
        System.out.println("My Library (" + videos.getAbsolutePath() + "): " + count + " videos");
        for (int i = 0; i < count; i++) {
            recyclerView.scrollToPosition(i);
            shadowMainLooper().idle();
            View row = recyclerView.findViewHolderForAdapterPosition(i).itemView;
            System.out.println(((TextView) row.findViewById(R.id.tv_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.tv_resolution)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.tv_duration)).getText());
        }
        recyclerView.scrollToPosition(0);
        shadowMainLooper().idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
