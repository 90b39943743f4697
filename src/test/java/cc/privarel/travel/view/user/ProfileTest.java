/*
 * Robolectric tests for the profile tab of HomeActivity, the settings screen, password change and
 * the stored login. Tests reach their starting state through signIn, the DataProvider cache, the
 * package manager shadow, files in the update directory or reflection on static singletons, then
 * click rows and check the intents started, the texts shown, saved preferences and the requests
 * the backend recorded. Coupon counts, update offers and downloads arrive asynchronously, so each
 * is awaited with waitFor before anything depends on it.
 */
package cc.privarel.travel.view.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.components.HtUpdateDialog;
import cc.privarel.travel.models.HtAppUpdate;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.FSHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;
import cc.privarel.travel.view.user.activity.ChangePwdActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;
import cc.privarel.travel.view.user.activity.UserActivity;
import cc.privarel.travel.view.user.activity.UserFavListActivity;
import cc.privarel.travel.view.user.activity.UserSetActivity;
import cc.privarel.travel.wxapi.WXEntryActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    /**
     * Clicking the user tab shows the profile inside HomeActivity, so profile views are read from
     * home; the user is logged out unless the test signed in first.
     */
    private static HomeActivity profileTab() {
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.main_tab_user_tv).performClick();
        return home;
    }

    private static String text(android.app.Activity screen, int id) {
        // The TextView cast also covers buttons and edit fields, which extend TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What a new start of the app reads back: the account manager is made afresh from the preferences. */
    private static void restartAccountManager() throws Exception {
        // getDeclaredConstructor finds the no-argument constructor even when it is private, and
        // setAccessible lets it be called; NoSuchMethodException is thrown if none is declared.
        Constructor<AccountManager> fresh = AccountManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        // Replacing the object in sharedInstance drops any login held only in memory, so the
        // checks that follow see what the preferences kept.
        setStatic(AccountManager.class, "sharedInstance", fresh.newInstance());
    }

    private static List<JSONObject> devicesSent() {
        // Tests index this list by position, get(0) for the launch and get(1) for the login, so
        // they rely on it keeping arrival order.
        return backend.requests("/appV2/saveDevice");
    }

    @Test
    public void profileTabCountsAvailableCouponsAndClaimedDiscounts() {
        signIn("10001", "小明");
        HomeActivity home = profileTab();
        // Both counts sit in one condition so neither is read before both have loaded.
        waitFor("counts", () -> text(home, R.id.user_coupon_count).equals("2")
                && text(home, R.id.user_discount_count).equals("1"));
        assertEquals("小明", text(home, R.id.user_name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_logout).getVisibility());

        home.findViewById(R.id.user_coupon).performClick();
        Intent coupons = shadowOf(home).getNextStartedActivity();
        assertEquals(UserFavListActivity.class.getName(), coupons.getComponent().getClassName());
        // The coupon row opens the favourites list screen, told by goWhere 23 which list to show.
        assertEquals(23, coupons.getIntExtra("goWhere", 0));
        home.findViewById(R.id.user_about).performClick();
        // The about row opens a screen that gets aboutUsURL in its "url" extra.
        assertEquals(URLProvider.aboutUsURL, shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        home.findViewById(R.id.online_service_rl).performClick();
        Intent service = shadowOf(home).getNextStartedActivity();
        assertEquals(IMRobotActivity.class.getName(), service.getComponent().getClassName());
        // The online service row opens the chat robot tagged with "home_tab" as its origin.
        assertEquals("home_tab", service.getStringExtra("fromWhere"));
    }

    @Test
    public void profileShowsALoginMadeOnAnotherScreenOnce() {
        // Built by hand rather than through launch so the test can step the lifecycle itself.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = screen.get();
        home.findViewById(R.id.main_tab_user_tv).performClick();
        // One full hide and show while still logged out; the single request counted at the end
        // shows this cycle loaded no coupons.
        screen.pause().stop().restart().start().resume();
        // the login screen covers the profile tab while the user logs in
        screen.pause().stop();
        signIn("10001", "小明");
        // Showing the tab again after a login made while it was hidden is what triggers the load.
        screen.restart().start().resume();
        waitFor("counts", () -> text(home, R.id.user_coupon_count).equals("2"));
        assertEquals("小明", text(home, R.id.user_name));
        // Exactly one coupon list request across both resumes: none while logged out, one after.
        assertEquals(1, backend.requests("/appV2/couponList").size());
    }

    @Test
    public void loggedOutProfileAsksToLogInFirst() {
        HomeActivity home = profileTab();
        // Logged out, the name field carries the first-login prompt and the logout row is hidden.
        assertEquals("首次登录，即送50元优惠券!", text(home, R.id.user_name));
        assertEquals(View.GONE, home.findViewById(R.id.user_logout).getVisibility());
        // The discount row, logged out, opens LoginActivity instead of a list.
        home.findViewById(R.id.user_discount).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Coupon "0" is the same value the login test's welcome path looks for.
        assertEquals("0", next.getStringExtra("coupon"));
        // No coupon list is requested for a logged-out user.
        assertTrue(backend.requests("/appV2/couponList").isEmpty());
    }

    @Test
    public void accountIsKeptAcrossRestartsUntilLogout() throws Exception {
        signIn("10002", "小红");
        // A fresh manager still reports the login, so it was written to the preferences.
        restartAccountManager();
        assertTrue(AccountManager.getInstance().isLogined());
        assertEquals("10002", AccountManager.getInstance().currentAccount.getUserId());

        HomeActivity home = profileTab();
        assertEquals("小红", text(home, R.id.user_name));
        home.findViewById(R.id.user_logout).performClick();
        // Logout asks for confirmation; the short advance lets the dialog show before the test
        // presses its positive button.
        advance(Duration.ofMillis(100));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(Duration.ofMillis(100));
        // After logout the name field goes back to the first-login prompt.
        assertEquals("首次登录，即送50元优惠券!", text(home, R.id.user_name));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("privarel.pref", Context.MODE_PRIVATE);
        // The default of true means the key must be stored as false; an absent key would fail.
        assertFalse(prefs.getBoolean("AccountManager.logined", true));
        // The stored user id must be gone or null.
        assertNull(prefs.getString("userId", null));
        // A second fresh manager proves the logout reached the preferences.
        restartAccountManager();
        assertFalse(AccountManager.getInstance().isLogined());
    }

    @Test
    public void deviceIsRegisteredAtLaunchAndAgainAtLogin() throws Exception {
        // Clears the static field named instance on PushAgent, so the launch starts without an
        // object an earlier test left there.
        setStatic(PushAgent.class, "instance", null);
        launch(SplashActivity.class, launcherIntent());
        waitFor("device registration", () -> !devicesSent().isEmpty());
        JSONObject atLaunch = devicesSent().get(0).getJSONObject("params");
        // Before any login the device is saved with customer_id "0", type "2" and a non-empty
        // token.
        assertEquals("0", atLaunch.getString("customer_id"));
        assertEquals("2", atLaunch.getString("type"));
        assertFalse(atLaunch.getString("token").isEmpty());

        signIn("10001", "小明");
        // Signing in must send a second registration, awaited by count.
        waitFor("registration at login", () -> devicesSent().size() == 2);
        JSONObject atLogin = devicesSent().get(1).getJSONObject("params");
        assertEquals("10001", atLogin.getString("customer_id"));
        // The login registration reuses the token from launch.
        assertEquals(atLaunch.getString("token"), atLogin.getString("token"));
    }

    @Test
    public void settingsShowTheVersionAndSwitchPushOff() throws Exception {
        HomeActivity home = profileTab();
        // The update answer, down to its text, must be cached before settings opens, so the
        // version rows show the server's answer.
        waitFor("update answer", () -> DataProvider.getInstance().get("appUpdate") != null
                && ((HtAppUpdate) DataProvider.getInstance().get("appUpdate")).text_content != null);
        home.findViewById(R.id.setting).performClick();
        UserSetActivity settings = follow(home, UserSetActivity.class);
        // Local version 1.3.4 with an up-to-date answer shows the latest-version text and hides
        // the update button.
        assertEquals("当前版本号:1.3.4", text(settings, R.id.local_version_code));
        assertEquals("已是最新版本", text(settings, R.id.current_version_code));
        assertEquals(View.GONE, settings.findViewById(R.id.update_btn).getVisibility());

        ImageView pushIcon = (ImageView) settings.findViewById(R.id.user_set_btnEnable);
        // The icon is checked by the resource id its drawable was made from.
        assertEquals(R.mipmap.user_set_open_btn, shadowOf(pushIcon.getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.user_set_push_rl).performClick();
        assertEquals(R.mipmap.user_set_close_btn, shadowOf(pushIcon.getDrawable()).getCreatedFromResId());
        // With a default of true, the stored value must have been written as false.
        assertFalse(settings.getSharedPreferences("pushSP", Context.MODE_PRIVATE).getBoolean("needpush", true));

        File downloaded = new File(FSHelper.getUpdateDir(), "privarel-1.3.apk");
        // A package file placed in the update directory must be deleted by clearing the cache.
        assertTrue(downloaded.createNewFile());
        settings.findViewById(R.id.user_set_clear_rl).performClick();
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded.exists());

        settings.findViewById(R.id.user_set_recommend_rl).performClick();
        advance(Duration.ofMillis(100));
        // The recommend row goes out to WeChat, whose callback activity finishes straight away.
        WXEntryActivity weChat = followFromApp(WXEntryActivity.class);
        assertTrue(weChat.isFinishing());

        settings.findViewById(R.id.user_set_push_rl).performClick();
        assertEquals(R.mipmap.user_set_open_btn, shadowOf(pushIcon.getDrawable()).getCreatedFromResId());
        // The default of false here means the second toggle must have written true.
        assertTrue(settings.getSharedPreferences("pushSP", Context.MODE_PRIVATE).getBoolean("needpush", false));
    }

    @Test
    public void offeredUpdateInstallsTheDownloadedPackage() throws Exception {
        HtAppUpdate update = new HtAppUpdate();
        update.can_update = true;
        update.version = "1.4";
        // The offer is put straight into the cache, with a package file for version 1.4 already in
        // the update directory.
        DataProvider.getInstance().put("appUpdate", update);
        assertTrue(new File(FSHelper.getUpdateDir(), "privarel-1.4.apk").createNewFile());
        // Settings is launched on its own, with no home screen behind it.
        UserSetActivity settings = launch(UserSetActivity.class, new Intent());
        assertEquals("最新版本号:1.4", text(settings, R.id.current_version_code));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.update_btn).getVisibility());

        settings.findViewById(R.id.user_set_update_rl).performClick();
        // The installer intent is read from the application's shadow and points at the package
        // file already present.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().getPath().endsWith("privarel-1.4.apk"));
    }

    @Test
    public void updatePutOffIsDownloadedFromTheSettingsRow() throws Exception {
        // Lowering the installed versionName to 1.3.3 makes the server's version newer, so home
        // offers an update dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.3.3";
        HomeActivity home = profileTab();
        waitFor("update offer", () -> ShadowDialog.getLatestDialog() instanceof HtUpdateDialog);
        // Cancelling puts the update off; the settings row must still offer it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        home.findViewById(R.id.setting).performClick();
        UserSetActivity settings = follow(home, UserSetActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.update_btn).getVisibility());

        settings.findViewById(R.id.user_set_update_rl).performClick();
        // peek waits without consuming; getNextStartedActivity then takes the same intent.
        waitFor("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Byte equality with the backend's file proves the whole package was downloaded.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/privarel-1.3.4.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void updateRowDownloadsTheNewVersionOverAnEarlierPackage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.3.3";
        // An older package file already in the update directory must not be what gets installed.
        assertTrue(new File(FSHelper.getUpdateDir(), "privarel_1.3.3.apk").createNewFile());
        HomeActivity home = profileTab();
        waitFor("update offer", () -> ShadowDialog.getLatestDialog() instanceof HtUpdateDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        home.findViewById(R.id.setting).performClick();
        follow(home, UserSetActivity.class).findViewById(R.id.user_set_update_rl).performClick();
        waitFor("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/privarel-1.3.4.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void changePasswordChecksLocallyThenAsksTheServer() {
        signIn("10001", "小明");
        HomeActivity home = profileTab();
        home.findViewById(R.id.user_changepwd).performClick();
        ChangePwdActivity change = follow(home, ChangePwdActivity.class);
        ((EditText) change.findViewById(R.id.changepwd_oldpwd)).setText("privarel123");
        ((EditText) change.findViewById(R.id.changepwd_newpwd)).setText("abc");
        ((EditText) change.findViewById(R.id.changepwd_confirmpwd)).setText("abc");
        // "abc" is three characters, under the six-character minimum, so the error lands on the
        // field and no request is sent.
        change.findViewById(R.id.changepwd_save).performClick();
        assertEquals("新密码必须是6-20位", ((EditText) change.findViewById(R.id.changepwd_newpwd)).getError().toString());
        assertTrue(backend.requests("/appV2/changePassword").isEmpty());

        ((EditText) change.findViewById(R.id.changepwd_oldpwd)).setText("not-my-password");
        ((EditText) change.findViewById(R.id.changepwd_newpwd)).setText("newsecret");
        ((EditText) change.findViewById(R.id.changepwd_confirmpwd)).setText("newsecret");
        // A wrong old password with a valid new one reaches the server.
        change.findViewById(R.id.changepwd_save).performClick();
        waitFor("refusal", () -> "修改密码失败:原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal keeps the screen open.
        assertFalse(change.isFinishing());

        ((EditText) change.findViewById(R.id.changepwd_oldpwd)).setText("privarel123");
        // Only the old password is retyped; the new and confirm fields still hold "newsecret".
        change.findViewById(R.id.changepwd_save).performClick();
        waitFor("change", change::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // Index 1 is this successful request: the short password sent nothing and the
        // wrong-password attempt is index 0.
        assertEquals("10001", backend.requests("/appV2/changePassword").get(1).getJSONObject("params").getString("customer_id"));
    }

    @Test
    public void userScreenHostsTheProfileAndReturnsOk() {
        signIn("10001", "小明");
        // UserActivity shows the same profile on a screen of its own, under its own title.
        UserActivity user = launch(UserActivity.class, new Intent());
        assertEquals("我", text(user, R.id.title_word));
        waitFor("counts", () -> text(user, R.id.user_coupon_count).equals("2"));
        // On this screen the settings row starts UserSetActivity.
        user.findViewById(R.id.user_set_enter_rl).performClick();
        assertEquals(UserSetActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        user.findViewById(R.id.back).performClick();
        assertTrue(user.isFinishing());
        // Leaving by the back button finishes the screen with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(user).getResultCode());
    }
}
