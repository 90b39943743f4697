/*
 * Robolectric tests that drive the login screen opened from the logged-out profile tab through its
 * email, phone-code, registration, forgotten-password and WeChat paths. Each test clicks and types
 * into views, waits on a condition, then checks the requests the backend recorded, the
 * AccountManager singleton, toasts and the result code the screen set. The helpers below keep the
 * tests short: tap clicks and then advances time, type and text reach fields and button labels by
 * id, and lastSent reads the params of the newest request to a path.
 */
package cc.privarel.travel.view.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.user.activity.CongratulateActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;
import cc.privarel.travel.view.user.activity.UserActivity;
import cc.privarel.travel.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    /** The profile tab's header, as a logged-out user taps it. */
    private static LoginActivity openLoginFromProfile() {
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // The user tab must be clicked before the header, since the header sits on the profile tab
        // that this click shows.
        home.findViewById(R.id.main_tab_user_tv).performClick();
        home.findViewById(R.id.user_header).performClick();
        // follow hands back the LoginActivity that the header click asked home to start, so each
        // test works on that same instance.
        return follow(home, LoginActivity.class);
    }

    /**
     * Every tap is followed by advance of one second, so even clicks that start no timed work cost
     * that second.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        advance(Duration.ofSeconds(1));
    }

    /**
     * The cast requires the id to name an EditText, or a ClassCastException is thrown; setText
     * replaces the old text, which is how the phone test retypes the code.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The id must name a Button; tests read these labels because several screens report success or
     * failure by relabelling the button they clicked.
     */
    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static JSONObject lastSent(String path) {
        List<JSONObject> sent = backend.requests(path);
        // Checked first so an absent request fails with this message instead of get(-1) throwing
        // IndexOutOfBoundsException.
        assertFalse("nothing sent to " + path, sent.isEmpty());
        return sent.get(sent.size() - 1).getJSONObject("params");
    }

    @Test
    public void emailLoginSignsInAndLogsIntoChat() {
        LoginActivity login = openLoginFromProfile();
        tap(login, R.id.login_main_email_btn);
        // The email button swaps panels: the email form shows and the main button panel is removed
        // from layout.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_email_ll).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_main_ll).getVisibility());
        type(login, R.id.login_email, "demo@privarel.cc");
        type(login, R.id.login_password, "privarel123");
        tap(login, R.id.login_emial_login_btn);
        // Request and account checks run only once the screen is finishing, after the login answer
        // has been handled.
        waitFor("login", login::isFinishing);

        JSONObject sent = lastSent("/appV2/login");
        assertEquals("demo@privarel.cc", sent.getString("email"));
        // "1" marks a password login; the phone test expects "0" on the same path for a code
        // login.
        assertEquals("1", sent.getString("by_password"));
        assertEquals("the device id goes with the login", StringUtil.getDeviceID(), sent.getString("sn"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(AccountManager.getInstance().isLogined());
        assertEquals("10001", AccountManager.getInstance().currentAccount.getUserId());
        // The chat login comes after the app login, so it gets its own wait before the connection
        // is checked.
        waitFor("chat login", () -> MessageHelper.getInstance().isLogin);
        assertTrue(EMChatManager.getInstance().isConnected());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = openLoginFromProfile();
        tap(login, R.id.login_main_email_btn);
        type(login, R.id.login_email, "demo@privarel.cc");
        type(login, R.id.login_password, "wrong-password");
        tap(login, R.id.login_emial_login_btn);
        // The refusal is read from the login button's new label, not from a toast.
        waitFor("refusal", () -> "登录失败".equals(text(login, R.id.login_emial_login_btn)));

        assertFalse(login.isFinishing());
        assertFalse(AccountManager.getInstance().isLogined());
    }

    @Test
    public void phoneLoginWithSmsCodeRegistersAndWelcomes() {
        // The anonymous stream copies each byte to the real console and to backendLog, so the
        // backend's SMS line can be parsed while still being printed.
        ByteArrayOutputStream backendLog = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                backendLog.write(b);
            }
        }, true));
        LoginActivity login;
        try {
            login = openLoginFromProfile();
            tap(login, R.id.login_main_phone_btn);
            type(login, R.id.login_phone, "13700137000");
            tap(login, R.id.login_get_verify_code);
            waitFor("code sent", () -> text(login, R.id.login_get_verify_code).contains("重新获取"));
        } finally {
            // Restoring in finally keeps System.out from staying redirected when a step above
            // fails; only output from this window is captured.
            System.setOut(console);
        }
        assertEquals("验证码已发送，请查收", ShadowToast.getTextOfLatestToast());
        // \D* skips any words before the code and the group keeps the first six digits, e.g. "SMS
        // to 13700137000: your code 482913" gives "482913".
        Matcher sms = Pattern.compile("SMS to 13700137000: \\D*(\\d{6})").matcher(backendLog.toString());
        assertTrue("the backend logs the code", sms.find());

        // Picks a code sure to differ from the one sent: "000000" becomes "111111", any other code
        // becomes "000000".
        type(login, R.id.login_verify_code, sms.group(1).equals("000000") ? "111111" : "000000");
        tap(login, R.id.login_phone_login_btn);
        waitFor("wrong code refused", () -> "登录失败".equals(text(login, R.id.login_phone_login_btn)));
        assertFalse(AccountManager.getInstance().isLogined());

        // The field is retyped with the real code; the phone number typed earlier is still in
        // place.
        type(login, R.id.login_verify_code, sms.group(1));
        tap(login, R.id.login_phone_login_btn);
        waitFor("login", login::isFinishing);
        assertEquals("0", lastSent("/appV2/login").getString("by_password"));
        // The phone number lands in the account's additional info under "telephone", not in the
        // user id.
        assertEquals("13700137000", AccountManager.getInstance().currentAccount.getAdditionalAccountInfo().get("telephone"));

        // a new customer who came from the profile tab (coupon "0") also gets the profile, under the welcome
        follow(login, UserActivity.class);
        CongratulateActivity welcome = follow(login, CongratulateActivity.class);
        // The return button closes the welcome screen itself.
        welcome.findViewById(R.id.activity_btn_return).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void registerByEmailChecksTheAddressFirst() {
        LoginActivity login = openLoginFromProfile();
        tap(login, R.id.login_main_register_btn);
        // An address with no @ part is refused on the screen: a toast and no register request.
        type(login, R.id.register_email, "new.traveller");
        type(login, R.id.register_pwd, "secret1");
        type(login, R.id.register_pwd2, "secret1");
        tap(login, R.id.register_btn);
        assertEquals("请输入正确的邮箱", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("/appV2/register").isEmpty());

        // Only the address is retyped; both password fields keep "secret1".
        type(login, R.id.register_email, "new.traveller@privarel.cc");
        tap(login, R.id.register_btn);
        waitFor("register", login::isFinishing);
        assertEquals("secret1", lastSent("/appV2/register").getString("confirm"));
        // get(0) is the successful request, because the refused attempt sent nothing.
        assertEquals("the password goes in a POST body", "POST", backend.requests("/appV2/register").get(0).getString("method"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The screen name is the part of the address before the @: "new.traveller@…" gives
        // "new.traveller".
        assertEquals("new.traveller", AccountManager.getInstance().currentAccount.getScreenName());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        LoginActivity login = openLoginFromProfile();
        tap(login, R.id.login_main_email_btn);
        // The forgot link lives in the email panel, so that panel is opened first.
        tap(login, R.id.login_email_forgot_btn);
        type(login, R.id.forgot_email, "nobody@privarel.cc");
        tap(login, R.id.forgot_btn);
        waitFor("refusal", () -> "找回密码失败".equals(text(login, R.id.forgot_btn)));
        assertEquals("该邮箱尚未注册", ShadowToast.getTextOfLatestToast());
        // Beside the toast, the warning view under the form is shown for the unknown address.
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgot_warning).getVisibility());

        // The same form and button are reused; the label changes from the failure text to the
        // success text.
        type(login, R.id.forgot_email, "demo@privarel.cc");
        tap(login, R.id.forgot_btn);
        waitFor("reset", () -> "密码重置成功".equals(text(login, R.id.forgot_btn)));
        assertEquals("新密码已发送到您的邮箱", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginCancelledInWeChatLeavesTheUserOut() {
        LoginActivity login = openLoginFromProfile();
        tap(login, R.id.login_main_weixin_btn);
        WXEntryActivity callback = followFromApp(WXEntryActivity.class);

        // the activity reads the answer itself: one toast, none from onResp
        assertEquals(1, ShadowToast.shownToastCount());
        // The single toast is the cancel message shown by the callback activity.
        assertEquals("操作被取消", ShadowToast.getTextOfLatestToast());
        assertTrue(callback.isFinishing());
        assertFalse(login.isFinishing());
        assertFalse(AccountManager.getInstance().isLogined());
        // A cancelled answer ends before any WeChat login request reaches the backend.
        assertTrue(backend.requests("/appV2/wechatLogin").isEmpty());
    }
}
