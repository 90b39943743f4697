package cc.privarel.travel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.volley.RequestQueue;

import backend.BackendServer;
import cc.privarel.travel.account.Account;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs under Robolectric (its host) against the backend replacement
 * (stubs/server) at the address the app's own setting names. Each test class runs in its own JVM
 * (surefire reuseForks=false), so the app's static state starts fresh for every class; between the
 * tests of one class the backend's state and the app's caches are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendServer backend;

    @Before
    public void startBackendAndResetState() throws Exception {
        if (backend == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
            backend = BackendServer.start(port);
        } else {
            backend.reset();
        }
        // A cached request still in flight when the last test ended never finishes (its answer was
        // dropped with that test's main looper), and Volley holds back every equal request behind
        // it; each test gets its own queue. The old queue's requests are cancelled too, so that an
        // answer arriving now is not delivered to the last test's screens under this test's state.
        Field queue = VolleyUtil.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).cancelAll(request -> true);
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        }
        setStatic(DataProvider.class, "instance", null);
        Field account = AccountManager.class.getDeclaredField("sharedInstance");
        account.setAccessible(true);
        java.lang.reflect.Constructor<AccountManager> ctor = AccountManager.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        account.set(null, ctor.newInstance());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (and lets worker threads such as Volley's answer) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            runDueTasks();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Runs the main-looper tasks that are due now, a bounded number of them: a view that reposts itself
     * without delay (the pull-to-refresh header does) would keep Looper idle() from ever returning.
     */
    protected static void runDueTasks() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /**
     * Runs the main looper frame by frame (16 ms of clock a frame), as a device does, until the
     * condition holds. For animations that post themselves again at once (pull-to-refresh headers),
     * which an idle() of the looper would run for ever.
     */
    protected static void frames(String what, BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int i = 0; i < 100 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity of this package. */
    protected static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Lets the app's main-looper timers run, as if the given time had passed. */
    protected static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Opens the screen the given activity just started, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        assertTrue("started " + next.getComponent() + ", expected " + expected.getName(),
                next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName()));
        return launch(expected, next);
    }

    /** Opens the screen started through the application context (HiApplication.privarel with NEW_TASK). */
    protected static <T extends Activity> T followFromApp(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started from the application", next != null);
        assertTrue("started " + next.getComponent() + ", expected " + expected.getName(),
                expected.getName().equals(next.getComponent().getClassName()));
        return launch(expected, next);
    }

    /** Opens the product as the app does (IntentHelper) and waits until its page is built. */
    protected static ProductDetailActivity openProduct(String id, int type) {
        IntentHelper.goProductDetail(id, type);
        ProductDetailActivity page = followFromApp(ProductDetailActivity.class);
        waitFor("product page", () -> page.productDetail != null
                && page.findViewById(R.id.loading_fragment).getVisibility() != View.VISIBLE);
        return page;
    }

    /** Signs a seed account in through the app's own AccountManager, as LoginActivity does on success. */
    protected static void signIn(String customerId, String name) {
        Account account = new Account(Account.AccountType.AccountTypeDefault);
        account.setUserId(customerId);
        account.setScreenName(name);
        AccountManager.getInstance().login(account);
    }

    /** The texts of the visible TextViews below the view, in layout order. */
    protected static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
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
