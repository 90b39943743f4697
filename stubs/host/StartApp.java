/*
 * The device's launcher stand-in (test scope; run by `mvn -q -Pstart test`, see pom.xml's "start"
 * profile). Replaces the phone's home screen and the system that starts what the app asks for:
 * it starts the backend replacement on the port of the app's own server_url setting, resolves
 * the launcher intent from the package manager, launches that activity under Robolectric, starts
 * the activities and services the app starts, and lets the main looper run (time passes for the
 * app's timers) until HomeActivity is up. It then prints the activity on screen and the texts
 * visible in its view tree, and draws the window into target/start-screenshot.png (Robolectric's
 * native graphics). The app's own code does the rest (HiApplication, SplashActivity,
 * HomeActivity).
 */

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import cc.privarel.travel.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final String HOME = "cc.privarel.travel.view.home.activity.HomeActivity";
    private static final File SCREENSHOT = new File("target/start-screenshot.png");

    private ActivityController<? extends Activity> onScreen;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer backend = BackendServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertTrue("the manifest names no launcher activity", launcher != null);
            ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
            launcher.setClassName(app, resolved.activityInfo.name);
            show(launcher);

            long deadline = System.currentTimeMillis() + 60000;
            while (!HOME.equals(onScreen.get().getClass().getName())) {
                assertTrue("HomeActivity did not come up; on screen: " + onScreen.get().getClass().getName(),
                        System.currentTimeMillis() < deadline);
                run(Duration.ofMillis(100));
            }
            // Lets the home screen load its data: runs until its texts stay the same for a second.
            List<String> texts = visibleTexts();
            for (int still = 0; still < 10 && System.currentTimeMillis() < deadline; ) {
                run(Duration.ofMillis(100));
                List<String> now = visibleTexts();
                still = now.equals(texts) ? still + 1 : 0;
                texts = now;
            }

            Activity activity = onScreen.get();
            System.out.println("On screen: " + activity.getClass().getName());
            System.out.println("Visible texts:");
            for (String text : texts) {
                System.out.println("  " + text.replace('\n', ' '));
            }
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // Images fade in from their first draw, as on a device: one frame, then the fade's time, then the shot.
            decor.draw(new Canvas(bitmap));
            run(Duration.ofMillis(500));
            decor.draw(new Canvas(bitmap));
            SCREENSHOT.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath()
                    + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            backend.stop();
        }
    }

    /** One step of the device: the main looper runs for the given time, the app's answers come in. */
    private void run(Duration time) throws Exception {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Service created = Robolectric.buildService(serviceClass(service), service).create().get();
            created.onStartCommand(service, 0, 1);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            show(next);
        }
        if (onScreen.get().isFinishing()) {
            assertTrue(onScreen.get().getClass().getName() + " finished with nothing after it", next != null);
        }
    }

    /** Brings the activity the intent names to the front, closing the one before it if it finished. */
    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> before = onScreen;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        onScreen = Robolectric.buildActivity(type, intent).setup();
        if (before != null) {
            if (before.get().isFinishing()) {
                before.pause().stop().destroy();
            } else {
                before.pause().stop();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    }

    /** The texts of the TextViews that show on the screen, in layout order. */
    private List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(onScreen.get().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
