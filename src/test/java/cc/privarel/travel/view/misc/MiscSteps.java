package cc.privarel.travel.view.misc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What a user does to reach the activity, search, chat and viewer screens, shared by their tests. */
public abstract class MiscSteps extends AppTestCase {

    /** The app from its launcher icon to the home screen. */
    protected static HomeActivity startHome() {
        SplashActivity splash = launch(SplashActivity.class, launcherIntent());
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        advance(Duration.ofSeconds(6));
        HomeActivity home = follow(splash, HomeActivity.class);
        waitFor("city page", () -> DataProvider.getInstance().get("cityInfo") != null);
        advance(Duration.ofMillis(500));
        return home;
    }

    /** Email sign-in from the profile tab, which also logs the chat in. */
    protected static HomeActivity signIn() {
        HomeActivity home = startHome();
        home.findViewById(R.id.main_tab_user_tv).performClick();
        home.findViewById(R.id.user_header).performClick();
        LoginActivity login = follow(home, LoginActivity.class);
        login.findViewById(R.id.login_main_email_btn).performClick();
        ((EditText) login.findViewById(R.id.login_email)).setText("demo@privarel.cc");
        ((EditText) login.findViewById(R.id.login_password)).setText("privarel123");
        login.findViewById(R.id.login_emial_login_btn).performClick();
        waitFor("chat login", () -> MessageHelper.getInstance().isLogin);
        return home;
    }

    /**
     * Opens the screen the activity just started, with Robolectric's getCurrentFocus() answering a
     * focused view as a device does (Robolectric's own answers null unless told).
     */
    protected static <T extends Activity> T followFocused(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        shadowOf(controller.get()).setCurrentFocus(controller.get().getWindow().getDecorView());
        T activity = controller.setup().get();
        advance(Duration.ofMillis(100));
        return activity;
    }

    /** The first visible TextView below root showing exactly this text. */
    protected static TextView withText(View root, String text) {
        TextView found = findText(root, text);
        assertNotNull("no view shows \"" + text + "\"", found);
        return found;
    }

    private static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view where the user sees it: the nearest view up from it that takes taps. */
    protected static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners()) {
            assertNotNull("nothing takes a tap on " + view, target.getParent());
            target = (View) target.getParent();
        }
        target.performClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity started through the application context, without opening it. */
    protected static Intent nextFromApp() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started from the application", next);
        return next;
    }
}
