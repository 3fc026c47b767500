// The start: the host's part of a phone, run in Robolectric. It starts the web services' replacement
// (stubserver.StubServer), points the JVM's HTTP proxy at it, grants what a user would grant, starts
// claLaunch and follows the activities it starts to claScheletro; then prints the texts on screen and
// saves a PNG of it. -Dstubs.offline=true starts no server and reports no network (a phone offline).
package stubstart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvivik.itessera.view.claLaunch;
import com.lorvivik.itessera.view.claScheletro;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static StubServer server;

    /** Starts the server once, points the JVM's HTTP proxy at it and grants what a user would. */
    public static void network() {
        if (server == null && !Boolean.getBoolean("stubs.offline")) {
            server = StubServer.start(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        if (server != null) {
            // each Robolectric sandbox has its own server: the proxy points at this one's
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        } else {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        // AsyncTasks run where they are started; their results come with the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The activity on screen: idle draws its frames. */
    public static Activity screen;

    /** Runs the main looper until what is due has run, drawing frames as a phone's display does (view animations move as they are drawn). */
    public static void idle() {
        // Only work due within these two seconds runs; a phone's looper keeps running in real
        // time.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View decor = screen == null ? null : screen.getWindow().getDecorView();
            if (decor != null && decor.getWidth() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Starts the activity of the intent and each one it starts in turn, until claScheletro. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Robolectric launches nothing on startActivity, so this loop builds each activity
            // that the last one started.
            activity = screen = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            if (activity instanceof claScheletro) break;
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    /** Starts the app from its launcher entry, as a phone does. */
    public static Activity launch(Intent extras) throws ClassNotFoundException {
        network();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, claLaunch.class);
        if (extras != null) intent.putExtras(extras);
        return follow(intent);
    }

    /** The texts shown in a view tree, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("== screenshot: " + png);
    }
}
