/*
 * Hosts the sign-in screen, switching between five stacked panels in one layout (a main chooser,
 * email/password login, password reset, phone/SMS-code login and email registration) by showing,
 * hiding and animating them. mCurrentContentView records the visible panel; switchContentView
 * first resets the target panel's fields and button, then runs either the dedicated main↔email
 * transition or a generic out-then-in animation pair. The login, registration and Weixin requests
 * go through VolleyRequestManager, drive a button through a small state enum, and on a 200 code
 * hand the returned "data" object to handleLoginSuccess. handleLoginSuccess builds an Account, may
 * start the Easemob chat login and passes the Account to AccountManager, after which the activity
 * finishes with RESULT_OK. Weixin results arrive as a local "weixinLogin" broadcast, whose
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package cc.privarel.travel.view.user.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.Account;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.models.HTCustomer;
import cc.privarel.travel.models.HTEasemobCustomer;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.CryptHelper;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import in.srain.cube.util.LocalDisplay;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Tag passed to HTLog.d for the lifecycle and Weixin messages below.
     */
    public static final String LOG_TAG = "Login";

    /**
     * Vertical slide distance in dp, converted by LocalDisplay.dp2px, used by
     * popUpContentAnimation and pushDownContentAnimation: a leaving panel ends 50 dp above its
     * place and an arriving one starts there.
     */
    private static final int CONTENT_VIEW_TRANSFER_ANIMATION_OFFSET_Y = 50;
    /**
     * Distance in dp the main email button slides up in switchToEmailLogin and back down in
     * switchFromEmailLogin; both use the same value, so the button returns exactly to its layout
     * position.
     */
    private static final int EMAIL_BUTTON_ANIMATION_OFFSET_Y = 210;
    /**
     * Milliseconds for the slide animations; the plain fades in switchContentView and the email
     * transitions use a separate 250 ms.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Label and colour phases of the email and phone login buttons, applied by changeButtonState.
     */
    private enum LoginButtonState {
        LoginButtonStateDefault,
        LoginButtonStateLogining,
        LoginButtonStateError
    }

    /**
     * Phases of the reset-password button; only the Error phase shows mForgotWarningView.
     */
    private enum FindPwdButtonState {
        FindPwdButtonStateDefault,
        FindPwdButtonStateFinding,
        FindPwdButtonStateError,
        FindPwdButtonStateDone
    }

    /**
     * Phases of the register button; only the Error phase shows mRegisterWarningView.
     */
    private enum RegisterButtonState {
        RegisterButtonStateDefault,
        RegisterButtonStateRegistering,
        RegisterButtonStateError,
        RegisterButtonStateDone
    }

    private View mBackButton;
    private View mMainContentView;
    /**
     * Animated separately from the main panel during the main↔email transitions, so several
     * transitions set its visibility by hand.
     */
    private Button mMainEmailButton;

    private View mEmailContentView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mEmailLoginButton;
    private Button mEmailForgotButton;

    private Button mForgotButton;
    private View mForgotContentView;
    private EditText mForgotEmailView;
    private View mForgotWarningView;
    private Button mRegisterButton;

    private View mPhoneContentView;
    private EditText mPhoneView;
    private EditText mVerifyCodeView;
    private Button mGetVerifyCodeButton;
    private Button mPhoneLoginButton;

    private View mRegisterContentView;
    private EditText mRegisterEmailView;
    private EditText mRegisterPwdView;
    private EditText mRegisterConfirmPwdView;
    private View mRegisterWarningView;

    /**
     * Panel now on screen, compared by identity with the five panel fields to choose the
     * back-button action and the transition. The generic path in switchContentView updates it only
     * when the outgoing animation ends.
     */
    private View mCurrentContentView;

    /**
     * Chat credentials kept from the last handleLoginSuccess that carried them; easemobLogin reads
     * this field instead of taking parameters.
     */
    private HTEasemobCustomer easemobCustomer;

    /**
     * Main-thread handler used only to delay hiding the keyboard in onResume.
     */
    private Handler handler=new Handler();
    /**
     * Set in onPause and cleared in onResume, so the delayed keyboard hide runs only when
     * returning to the screen, not on first start.
     */
    private boolean paused;
    /**
     * Extra "coupon" from the launching intent; only whether it is non-null is tested, deciding
     * whether a newly registered user is sent to another screen after login.
     */
    private String coupon;
    /**
     * Kept in a field so onDestroy can cancel a running SMS countdown.
     */
    private CountDownTimer mVerifyCodeTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        Intent intent = getIntent();
        coupon = intent.getStringExtra("coupon");
        mBackButton = findViewById(R.id.login_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back goes up one level: the email, phone and register panels return to the main
                // panel and drop the keyboard, the reset panel returns to email login, and on the
                // main panel the activity closes.
                if(mCurrentContentView == mEmailContentView) {
                    switchContentView(mMainContentView);
                    ViewHelper.hideKeyboard(LoginActivity.this);
                }else if(mCurrentContentView == mPhoneContentView) {
                    switchContentView(mMainContentView);
                    ViewHelper.hideKeyboard(LoginActivity.this);
                }else if(mCurrentContentView == mRegisterContentView) {
                    switchContentView(mMainContentView);
                    ViewHelper.hideKeyboard(LoginActivity.this);
                }else if(mCurrentContentView == mForgotContentView) {
                    // The reset panel is opened only from the email panel's forgot button, so back
                    // returns there.
                    switchContentView(mEmailContentView);
                }else {
                    finish();
                }
            }
        });

        mMainContentView = findViewById(R.id.login_main_ll);
        // Only the main panel starts visible; the other four are set GONE below and shown later by
        // switchContentView.
        mMainContentView.setVisibility(View.VISIBLE);

        mMainEmailButton = (Button) findViewById(R.id.login_main_email_btn);
        mMainEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchContentView(mEmailContentView);
            }
        });

        Button mainPhoneButton = (Button) findViewById(R.id.login_main_phone_btn);
        mainPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchContentView(mPhoneContentView);
            }
        });

        Button mainWeixinButton = (Button) findViewById(R.id.login_main_weixin_btn);
        mainWeixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weixinLogin();
            }
        });

        Button mainRegisterButton = (Button) findViewById(R.id.login_main_register_btn);
        mainRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchContentView(mRegisterContentView);
            }
        });

        // init email login content view
        mEmailContentView = findViewById(R.id.login_email_ll);
        mEmailContentView.setVisibility(View.GONE);

        mEmailView = (EditText) findViewById(R.id.login_email);
        mPasswordView = (EditText) findViewById(R.id.login_password);

        // Enter (IME_NULL) or the custom action id R.id.login submits email login; returning true
        // consumes the event.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    login(false);
                    return true;
                }

                return false;
            }
        });

        mEmailLoginButton = (Button) findViewById(R.id.login_emial_login_btn);
        mEmailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login(false);
            }
        });


        // Shared by both email fields. Any edit resets the label, which removes an earlier failed
        // label, and picks the colour by whether the field just edited is empty. For example, the
        // first character typed into a blank password field switches to ht_login_btn, whatever the
        // email field holds.
        TextWatcher emailLoginButtonTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    mEmailLoginButton.setBackgroundColor(LoginActivity.this.getResources().getColor(R.color.ht_login_btn));
                } else {
                    mEmailLoginButton.setBackgroundColor(LoginActivity.this.getResources().getColor(R.color.hi_login_enable_color));
                }

                mEmailLoginButton.setText("登录");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        mEmailView.addTextChangedListener(emailLoginButtonTextWatcher);
        mPasswordView.addTextChangedListener(emailLoginButtonTextWatcher);

        mEmailForgotButton = (Button) findViewById(R.id.login_email_forgot_btn);
        mEmailForgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchContentView(mForgotContentView);
            }
        });

        // init forgot content view
        mForgotContentView = findViewById(R.id.login_forgot_ll);
        mForgotContentView.setVisibility(View.GONE);

        mForgotEmailView = (EditText) findViewById(R.id.forgot_email);
        // Colours the reset button by whether the address is empty; mForgotButton is assigned only
        // a few lines below, which works because the watcher first runs on a later edit, after
        // onCreate.
        mForgotEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (charSequence.length() > 0) {
                    mForgotButton.setBackgroundColor(LoginActivity.this.getResources().getColor(R.color.ht_login_btn));
                } else {
                    mForgotButton.setBackgroundColor(LoginActivity.this.getResources().getColor(R.color.hi_login_enable_color));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mForgotButton = (Button) findViewById(R.id.forgot_btn);
        mForgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPwd();
            }
        });

        mForgotWarningView = findViewById(R.id.forgot_warning);

        // init phone login content view
        mPhoneContentView = findViewById(R.id.login_phone_ll);
        mPhoneContentView.setVisibility(View.GONE);

        mPhoneView = (EditText) findViewById(R.id.login_phone);
        mVerifyCodeView = (EditText) findViewById(R.id.login_verify_code);
        mGetVerifyCodeButton = (Button) findViewById(R.id.login_get_verify_code);
        // This listener is removed while the SMS countdown runs and installed again by the timer's
        // onFinish.
        mGetVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });

        mPhoneLoginButton = (Button) findViewById(R.id.login_phone_login_btn);
        mPhoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phone login reuses login(), sending the number and SMS code in the email and
                // password slots.
                login(true);
            }
        });

        mRegisterContentView = findViewById(R.id.login_register_ll);
        mRegisterContentView.setVisibility(View.GONE);
        mRegisterEmailView = (EditText) findViewById(R.id.register_email);
        mRegisterPwdView = (EditText) findViewById(R.id.register_pwd);
        mRegisterConfirmPwdView = (EditText) findViewById(R.id.register_pwd2);
        mRegisterButton = (Button) findViewById(R.id.register_btn);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        mRegisterWarningView = findViewById(R.id.register_warning);


        // Must match the one visible panel set above, because switchContentView and the back
        // button rely on it.
        mCurrentContentView = mMainContentView;
        HTLog.d(LOG_TAG, "onCreate");
        // Receives the Weixin result broadcast for this activity's lifetime; the matching
        // unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mWeixinLoginReceiver, new IntentFilter("weixinLogin"));

        // Callers can open the screen straight on registration; this runs the generic transition
        // from the main panel.
        if (intent.getBooleanExtra("register", false)) {
            switchContentView(mRegisterContentView);
        }
    }

    /**
     * After a pause, posts a keyboard hide 300 ms later through handler, using mEmailView's window
     * token; on the first resume after onCreate paused is false, so nothing is posted.
     */
    public void onResume() {
        super.onResume();
        if (paused) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
                    //关闭软键盘开启方法
                }
            }, 300);
            paused = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {

        HTLog.d(LOG_TAG, "onDestroy");
        // Unregistering stops later Weixin broadcasts from reaching a destroyed activity, and
        // cancelling the timer stops onTick and onFinish from touching its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWeixinLoginReceiver);
        if (mVerifyCodeTimer != null) {
            mVerifyCodeTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Clears the target panel's inputs and returns its button to Default before it is shown, so
     * stale text or a failed label from an earlier visit does not reappear. The main panel has no
     * inputs and is left as it is.
     */
    private void resetContentView(View contentView) {
        if (contentView == mPhoneContentView) {
            mPhoneView.setText("");
            mVerifyCodeView.setText("");
            changeLoginButtonState(LoginButtonState.LoginButtonStateDefault, true);
        } else if (contentView == mEmailContentView) {
            mEmailView.setText("");
            mPasswordView.setText("");
            changeLoginButtonState(LoginButtonState.LoginButtonStateDefault, false);
        } else if (contentView == mForgotContentView) {
            mForgotEmailView.setText("");
            changeFindPwdButtonState(FindPwdButtonState.FindPwdButtonStateDefault);
        } else if (contentView == mRegisterContentView) {
            mRegisterEmailView.setText("");
            mRegisterPwdView.setText("");
            mRegisterConfirmPwdView.setText("");
            changeRegisterButtonState(RegisterButtonState.RegisterButtonStateDefault);
        }
    }

    /**
     * Main→email and email→main have their own transitions because the email button moves between
     * those panels. Every other pair plays animation1 on the outgoing panel and then, in its end
     * callback, animation2 on the incoming one. Going to main or email fades the old panel out and
     * pushes the new one down; going to any other panel pops the old one up and fades the new one
     * in.
     */
    private void switchContentView(final View toView) {
        resetContentView(toView);

        // These two early returns set mCurrentContentView at once, unlike the generic path below,
        // which sets it only after the outgoing animation ends.
        if ((mCurrentContentView == mMainContentView) && (toView == mEmailContentView)) {
            switchToEmailLogin();
            mCurrentContentView = toView;
            return;
        }

        if ((mCurrentContentView == mEmailContentView) && (toView == mMainContentView)) {
            switchFromEmailLogin();
            mCurrentContentView = toView;
            return;
        }

        AlphaAnimation alphaAnimation = null;
        Animation animation2 = null;
        Animation animation1 = null;
        // alphaAnimation points at whichever of the two animations is the plain fade, so the fill
        // settings and 250 ms duration below apply to it whether it plays first or second.
        if (toView == mMainContentView || toView == mEmailContentView) {
            alphaAnimation = new AlphaAnimation(1.f, 0.f);
            animation1 = alphaAnimation;
            animation2 = pushDownContentAnimation();
        } else {
            animation1 = popUpContentAnimation();
            alphaAnimation = new AlphaAnimation(0.f, 1.f);
            animation2 = alphaAnimation;

            // When leaving the main panel, the email button pops up with the same animation
            // object, because it is animated apart from its panel.
            if (mCurrentContentView == mMainContentView) {
                mMainEmailButton.startAnimation(animation1);
            }
        }

        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillBefore(true);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(250);
        // Copied to a final local so the anonymous listener below can reach it.
        final Animation contentAnimation = animation2;


        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after animation1 ends. clearAnimation drops the fill-after state the
                // finished animation left on each view; then the old panel and the email button
                // are hidden and toView is revealed with animation2.
                mCurrentContentView.clearAnimation();
                mCurrentContentView.setVisibility(View.GONE);
                mMainEmailButton.setVisibility(View.GONE);

                toView.clearAnimation();
                toView.setVisibility(View.VISIBLE);
                toView.startAnimation(contentAnimation);

                // Returning to main restores the email button with the same push-down animation as
                // its panel, so the two arrive together.
                if (toView == mMainContentView) {
                    mMainEmailButton.clearAnimation();
                    mMainEmailButton.setVisibility(View.VISIBLE);
                    mMainEmailButton.startAnimation(contentAnimation);
                } else if (toView == mPhoneContentView) {
                    mPhoneView.setFocusable(true);
                    mPhoneView.setFocusableInTouchMode(true);
                    mPhoneView.requestFocus();
                    ViewHelper.showKeyboard(LoginActivity.this, mPhoneView);
                }

                mCurrentContentView = toView;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mCurrentContentView.startAnimation(animation1);
    }

    /**
     * Main→email: the main panel pops up and fades while the email button slides 210 dp up over
     * 500 ms and stays there (fill-after). When the slide ends, the main panel is hidden and the
     * email panel fades in over 250 ms. Only after that fade are the three animations cleared, the
     * email field focused with the keyboard shown, and the email button hidden.
     */
    private void switchToEmailLogin() {

        mMainContentView.startAnimation(popUpContentAnimation());

        TranslateAnimation animation =
                new TranslateAnimation(0.f, 0.f, 0.f, -LocalDisplay.dp2px(EMAIL_BUTTON_ANIMATION_OFFSET_Y));


        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mMainContentView.setVisibility(View.GONE);

                mEmailContentView.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
                alphaAnimation.setFillEnabled(true);
                alphaAnimation.setFillBefore(true);
                alphaAnimation.setDuration(250);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainContentView.clearAnimation();

                        mMainEmailButton.clearAnimation();
                        mEmailContentView.clearAnimation();

                        mEmailView.setFocusable(true);
                        mEmailView.setFocusableInTouchMode(true);
                        mEmailView.requestFocus();
                        ViewHelper.showKeyboard(LoginActivity.this, mEmailView);

                        mMainEmailButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mEmailContentView.startAnimation(alphaAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mMainEmailButton.startAnimation(animation);
    }

    /**
     * Email→main, the reverse: the email panel fades out over 250 ms, and when it is done the main
     * panel is shown with the push-down animation. Meanwhile the email button is made visible at
     * once and slides from 210 dp up back to its place. The 250 ms start offset waits for the
     * fade, and fill-before holds the button at the raised position during that wait.
     */
    private void switchFromEmailLogin() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillBefore(true);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(250);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mEmailContentView.clearAnimation();
                mEmailContentView.setVisibility(View.GONE);

                mMainContentView.setVisibility(View.VISIBLE);
                mMainContentView.startAnimation(pushDownContentAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mEmailContentView.startAnimation(alphaAnimation);

        mMainEmailButton.setVisibility(View.VISIBLE);
        TranslateAnimation animation =
                new TranslateAnimation(0.f, 0.f, -LocalDisplay.dp2px(EMAIL_BUTTON_ANIMATION_OFFSET_Y), 0.f);

        animation.setDuration(ANIMATION_DURATION);
        animation.setFillEnabled(true);
        animation.setFillBefore(true);
        animation.setStartOffset(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMainContentView.clearAnimation();
                mMainEmailButton.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mMainEmailButton.startAnimation(animation);
    }

    /**
     * Outgoing-panel animation: the view slides up by 50 dp and fades from opaque to clear over
     * 500 ms. The set shares one interpolator (AnimationSet(true)) and keeps its final state, so
     * the view stays invisible until its visibility changes and the animation is cleared.
     */
    private Animation popUpContentAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);

        // The offset is negated before dp2px, giving a negative pixel distance, which moves the
        // view upward.
        TranslateAnimation popUpAnimation =
                new TranslateAnimation(0.f, 0.f, 0.f, LocalDisplay.dp2px(-CONTENT_VIEW_TRANSFER_ANIMATION_OFFSET_Y));

        popUpAnimation.setDuration(ANIMATION_DURATION);
        popUpAnimation.setFillEnabled(true);
        popUpAnimation.setFillBefore(true);

        animationSet.addAnimation(popUpAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillBefore(true);

        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    /**
     * Incoming-panel animation, the reverse of popUpContentAnimation: the view starts 50 dp above
     * its place and transparent and ends in place and opaque, again over 500 ms with fill-after.
     */
    private Animation pushDownContentAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);

        TranslateAnimation popUpAnimation =
                new TranslateAnimation(0.f, 0.f, LocalDisplay.dp2px(-CONTENT_VIEW_TRANSFER_ANIMATION_OFFSET_Y), 0.f);

        popUpAnimation.setDuration(ANIMATION_DURATION);
        popUpAnimation.setFillEnabled(true);
        popUpAnimation.setFillBefore(true);

        animationSet.addAnimation(popUpAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillBefore(true);

        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }


    /**
     * Posts email/password or phone/SMS-code login to the same endpoint. The fields are always
     * named email and password, and by_password tells the modes apart: "1" for email and "0" for
     * phone, where "password" carries the SMS code. phoneLogin also chooses which button shows
     * progress and errors.
     */
    private void login(boolean phoneLogin) {


        String email;
        String password;
        String byPassword = "0";

        if (phoneLogin) {
            email = mPhoneView.getText().toString();
            password = mVerifyCodeView.getText().toString();
        } else {
            email = mEmailView.getText().toString();
            password = mPasswordView.getText().toString();
            byPassword = "1";
        }

        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("email", email);
        postData.put("password", password);
        postData.put("by_password", byPassword);

        // The button shows the in-progress label before the request goes out; every outcome below
        // moves it to Default or Error.
        changeLoginButtonState(LoginButtonState.LoginButtonStateLogining, phoneLogin);
        VolleyRequestManager.getInstance().post(URLProvider.loginURL, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only code 200 in the JSON body counts as success; any other code,
                        // including a missing one (optInt gives 0), shows the Error label without
                        // a toast.
                        if (response.optInt("code") == 200) {
                            // The "data" object is re-parsed with fastjson so handleLoginSuccess
                            // can bind it to HTCustomer.
                            com.alibaba.fastjson.JSONObject dataBack = JSON.parseObject(response.opt("data").toString());
                            String new_registered = dataBack.get("new_registered").toString();
                            String customer_id=dataBack.get("customer_id").toString();
                            String email=dataBack.get("email").toString();
                            String telephone=dataBack.get("telephone").toString();
                            changeLoginButtonState(LoginButtonState.LoginButtonStateDefault, phoneLogin);
                            handleLoginSuccess(dataBack,
                                    (phoneLogin ? Account.AccountType.AccountTypePhone : Account.AccountType.AccountTypeDefault));
                            // Profile for MixpanelHelper.identify: the email and telephone from
                            // the response under the keys email and mobile, identified by
                            // customer_id.
                            JSONObject personObject=new JSONObject();
                            try {
                                personObject.put("email",email);
                                personObject.put("mobile",telephone);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MixpanelHelper.getInstance(LoginActivity.this).identify(customer_id,personObject);
                            // finish() only schedules the close, so the activities started after
                            // it still launch. Phone logins always get CongratulateActivity, and a
                            // launch that carried a coupon also opens UserActivity when the server
                            // marks the account newly registered with "1".
                            setResult(Activity.RESULT_OK);
                            finish();
                            if (phoneLogin) {
                                Intent cong = new Intent(LoginActivity.this, CongratulateActivity.class);
                                startActivity(cong);
                            }
                            if(coupon!=null && new_registered.equals("1")){
                                Intent toUserActivity = new Intent(LoginActivity.this, UserActivity.class);
                                startActivity(toUserActivity);
                            }
                        }else{
                            changeLoginButtonState(LoginButtonState.LoginButtonStateError, phoneLogin);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors get both the Error label and a retry toast.
                        changeLoginButtonState(LoginButtonState.LoginButtonStateError, phoneLogin);
                        Toast.makeText(LoginActivity.this, "登录失败，请重试", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Signs in to the Easemob chat server with the id and hashed password that handleLoginSuccess
     * stored in easemobCustomer. On success it loads groups and conversations on the UI thread and
     * sets MessageHelper's isLogin; failures are only logged, so the app login goes ahead without
     * chat.
     */
    private void easemobLogin(){

        EMChatManager.getInstance().login(easemobCustomer.easemob_customer_id, easemobCustomer.easemob_password, new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("id",easemobCustomer.customer_id);
                        EMGroupManager.getInstance().loadAllGroups();
                        EMChatManager.getInstance().loadAllConversations();
                        MessageHelper.getInstance().isLogin=true;
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, final String message) {
                Log.e("loginIM","登录聊天服务器失败:"+message);
            }
        });
    }

    private void changeLoginButtonState(LoginButtonState state, boolean phoneLogin) {
        if (phoneLogin) {
            changeButtonState(mPhoneLoginButton, state);
        } else {
            changeButtonState(mEmailLoginButton, state);
        }
    }

    /**
     * Default only restores the label and leaves the background colour unchanged; the email text
     * watcher sets the colour on the next edit.
     */
    private void changeButtonState(Button button, LoginButtonState state) {
        if (state == LoginButtonState.LoginButtonStateDefault) {
            button.setText("登录");
        } else if (state == LoginButtonState.LoginButtonStateLogining) {
            button.setText("登录中...");
            button.setBackgroundColor(getResources().getColor(R.color.hi_login_logining_color));
        } else {
            button.setText("登录失败");
            button.setBackgroundColor(getResources().getColor(R.color.hi_login_error_color));
        }
    }

    /**
     * The result is handled by mWeixinLoginReceiver when a "weixinLogin" broadcast arrives.
     */
    public void weixinLogin() {
        HiApplication.privarel.sendWXAuthRequest();
    }

    /**
     * Reads openid, nick_name, avatar_url and ouId from the broadcast extras and passes them on; a
     * missing extra arrives as null.
     */
    private BroadcastReceiver mWeixinLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String openid = intent.getStringExtra("openid");
            String nickName = intent.getStringExtra("nick_name");
            String avatarUrl = intent.getStringExtra("avatar_url");
            String ouId = intent.getStringExtra("ouId");

            HTLog.d(LOG_TAG, "openid=%s, nickName=%s, avatarUrl=%s", openid, nickName, avatarUrl);

            onWeixinLoginSuccessed(openid, nickName, avatarUrl, ouId);
        }
    };

    /**
     * Signs the Weixin identity for the server. A random int nonce is formatted in decimal, placed
     * after the openid with a fixed literal between them, and hashed by CryptHelper.SHA1; openid,
     * ouid, nonce, token, nick name and avatar URL are then posted. If hashing throws, a toast is
     * shown and no request is sent.
     */
    public void onWeixinLoginSuccessed(String openid, String nickName, String avatarUrl, String ouId) {

        // nextInt() covers the whole int range, so the nonce may be negative: -42 formats as
        // "-42", and that exact text is both hashed and sent.
        String nonce = String.format("%d", new Random().nextInt());

        String token = String.format("%sPrivarel%s", openid, nonce);

        try {
            token = CryptHelper.SHA1(token);
        } catch (Exception e) {
            HTLog.d(LOG_TAG, "Unable to SHA1 %s", e.toString());
            Toast.makeText(this, "无法微信登录，请使用其他方式登录", Toast.LENGTH_LONG).show();
            return;
        }



        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("openid", openid);
        parameters.put("ouid", ouId);
        parameters.put("nonce", nonce);
        parameters.put("token", token);
        parameters.put("nick_name", nickName);
        parameters.put("avatar_url", avatarUrl);

        VolleyRequestManager.getInstance().post(URLProvider.wechatLoginURL, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("code") == 200) {
                    Log.e("response", response.toString());
                    com.alibaba.fastjson.JSONObject dataBack = JSON.parseObject(response.opt("data").toString());

                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
                    // handleLoginSuccess ends by calling AccountManager.login; AccountManager's
                    // currentAccount is read next for the avatar and user id passed to
                    // MixpanelHelper.identify.
                    handleLoginSuccess(dataBack, Account.AccountType.AccountTypeWeChat);

                    LoginActivity.this.setResult(Activity.RESULT_OK);
                    Account account=AccountManager.getInstance().currentAccount;
                    JSONObject personObject=new JSONObject();
                    try {
                        personObject.put("avatar",account.getAvatarURL());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MixpanelHelper.getInstance(LoginActivity.this).identify(account.getUserId(),personObject);
                    // Here new_registered may be absent and is compared as an integer: 1 or "1"
                    // opens MyCouponsActivity, but only if the launch carried a coupon.
                    if(coupon!=null &&dataBack.get("new_registered")!=null &&Integer.parseInt(dataBack.get("new_registered").toString())==1){
                        Intent toCoupon = new Intent(LoginActivity.this, MyCouponsActivity.class);
                        startActivity(toCoupon);
                    }
                    // resultFinish sets RESULT_OK again and also hides the keyboard before
                    // finishing.
                    resultFinish();
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败，请重试", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Turns the server's customer data into the signed-in Account. The fastjson object is
     * serialised again and bound to HTCustomer. If it carries easemob_customer, that object is
     * saved in easemobCustomer with its password replaced by the first 16 characters of
     * StringUtil.encryptToSHA of it, and chat login starts. The Account takes the given type,
     * customer_id as user id, firstname as screen name, avatar_url, and email and telephone as
     * additional info before AccountManager.login receives it.
     */
    private void handleLoginSuccess(com.alibaba.fastjson.JSONObject jsonData, Account.AccountType accountType) {
        HTCustomer htCustomer = JSON.parseObject(jsonData.toString(), HTCustomer.class);
        hideSoftKeyboard();
        if(htCustomer.easemob_customer!=null){
            easemobCustomer=htCustomer.easemob_customer;
            // This 16-character hashed form is what both easemobLogin and
            // MessageHelper.initCustomer receive.
            easemobCustomer.easemob_password= StringUtil.encryptToSHA(easemobCustomer.easemob_password).substring(0,16);
            if(easemobCustomer!=null){
                easemobLogin();
            }
        }

        Account account = new Account(accountType);
        account.setUserId(String.valueOf(htCustomer.customer_id));
        if(easemobCustomer!=null){
            MessageHelper.getInstance().initCustomer(htCustomer.easemob_customer.easemob_customer_id,easemobCustomer.easemob_password);
        }

        account.setScreenName(htCustomer.firstname);
        account.setAvatarURL(htCustomer.avatar_url);

        HashMap<String, String> info = new HashMap<>();
        info.put("email", htCustomer.email);
        info.put("telephone", htCustomer.telephone);
        account.setAdditionalAccountInfo(info);

        AccountManager.getInstance().login(account);

    }

    /**
     * Checks the input before posting. The email must be non-empty and pass
     * StringUtil.isValidEmail, and the password must have at least 6 characters and equal the
     * confirmation: "abc12" is refused for length, and "abc123" with "abc124" for mismatch. A
     * failed check shows a toast and sends nothing.
     */
    private void register() {
        String email = mRegisterEmailView.getText().toString();
        String pwd = mRegisterPwdView.getText().toString();
        String confirm = mRegisterConfirmPwdView.getText().toString();

        if (email.length() == 0 || !StringUtil.isValidEmail(email)) {
            Toast.makeText(LoginActivity.this, "请输入正确的邮箱", Toast.LENGTH_LONG).show();
            return;
        }

        if (pwd.length() < 6 || !pwd.equals(confirm)) {
            Toast.makeText(LoginActivity.this, "密码长度至少为6位，且两次密码需要一致", Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("password", pwd);
        // confirm is sent too, although the check above has already made it equal to password.
        parameters.put("confirm", confirm);

        changeRegisterButtonState(RegisterButtonState.RegisterButtonStateRegistering);

        VolleyRequestManager.getInstance().post(URLProvider.registerURL, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("response",response.toString());
                // On 200 the new account is signed in at once through the same handleLoginSuccess
                // as email login; any other code shows the Error label and the warning view.
                if (response.optInt("code") == 200) {
                    com.alibaba.fastjson.JSONObject dataBack = JSON.parseObject(response.opt("data").toString());

                    changeRegisterButtonState(RegisterButtonState.RegisterButtonStateDone);
                    handleLoginSuccess(dataBack,Account.AccountType.AccountTypeDefault);
                    LoginActivity.this.setResult(Activity.RESULT_OK);
                    resultFinish();

                } else {

                    changeRegisterButtonState(RegisterButtonState.RegisterButtonStateError);
                }

            }
        });
    }

    /**
     * Only the Error state shows the warning view; every other state hides it, so starting a new
     * attempt clears an old warning.
     */
    private void changeRegisterButtonState(RegisterButtonState state) {
        if (state == RegisterButtonState.RegisterButtonStateDefault) {
            mRegisterButton.setText("注册");
            mRegisterButton.setBackgroundColor(getResources().getColor(R.color.hi_login_enable_color));
            mRegisterWarningView.setVisibility(View.GONE);
        } else if (state == RegisterButtonState.RegisterButtonStateRegistering) {
            mRegisterButton.setText("注册中...");
            mRegisterButton.setBackgroundColor(getResources().getColor(R.color.hi_login_logining_color));
            mRegisterWarningView.setVisibility(View.GONE);
        } else if (state == RegisterButtonState.RegisterButtonStateDone) {
            mRegisterButton.setText("注册成功");
            mRegisterButton.setBackgroundColor(getResources().getColor(R.color.hi_login_enable_color));
            mRegisterWarningView.setVisibility(View.GONE);
        } else {
            mRegisterButton.setText("注册失败");
            mRegisterButton.setBackgroundColor(getResources().getColor(R.color.hi_login_error_color));
            mRegisterWarningView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests an SMS code by GET with phone_no as a query parameter. Only an exact length of 11
     * is checked: a 10-digit entry or an empty field gets a toast and no request, and the
     * characters themselves are not checked.
     */
    private void getVerifyCode() {

        if (mPhoneView.getText().toString().length() != 11) {
            Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("phone_no", mPhoneView.getText().toString());
        String url = URLProvider.createUrl(URLProvider.verificationCodeBySMSURL, parameters);

        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("code") == 200) {
                    Toast.makeText(LoginActivity.this, "验证码已发送，请查收", Toast.LENGTH_LONG).show();
                    mGetVerifyCodeButton.setText("倒计时~");
                    // With the listener removed, taps do nothing during the countdown until
                    // onFinish installs it again.
                    mGetVerifyCodeButton.setOnClickListener(null);
                    mGetVerifyCodeButton.setBackgroundColor(Color.GRAY);
                    // 60 s in total, ticking every second. Each tick shows the whole seconds left
                    // by integer division: 59 987 ms remaining shows 59.
                    mVerifyCodeTimer = new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            double temSec = Math.floor(millisUntilFinished / 1000);
                            int leaveTime = (int) temSec;
                            mGetVerifyCodeButton.setText("(" + leaveTime + ")重新获取");
                        }

                        @Override
                        public void onFinish() {
                            mGetVerifyCodeButton.setText("获取验证码");
                            mGetVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getVerifyCode();
                                }
                            });

                            mGetVerifyCodeButton.setBackgroundColor(Color.parseColor("#FF2B9A0C"));
                        }
                    };

                    // Each successful response creates and starts a new timer in the field;
                    // onDestroy cancels whichever one is stored there.
                    mVerifyCodeTimer.start();
                } else {
                    Toast.makeText(LoginActivity.this, "无法获取验证码，请重试", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, "无法获取验证码，请重试", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Sends a reset-password GET with the email as a query parameter. Only emptiness is checked
     * here, while register() also checks the format.
     */
    private void forgotPwd() {
        if (mForgotEmailView.getText().toString().length() == 0) {
            Toast.makeText(LoginActivity.this, "请输入正确的邮箱", Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("email", mForgotEmailView.getText().toString());
        String url = URLProvider.createUrl(URLProvider.resetPasswordURL, parameters);

        changeFindPwdButtonState(FindPwdButtonState.FindPwdButtonStateFinding);

        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("code") == 200) {
                    changeFindPwdButtonState(FindPwdButtonState.FindPwdButtonStateDone);
                } else {
                    changeFindPwdButtonState(FindPwdButtonState.FindPwdButtonStateError);
                }

                // The server's "msg" is toasted after both success and failure; optString gives an
                // empty string when msg is absent.
                Toast.makeText(LoginActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                changeFindPwdButtonState(FindPwdButtonState.FindPwdButtonStateError);

                Toast.makeText(LoginActivity.this, "请求发送失败。请检查数据，或稍后再试。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared exit for a successful Weixin login or registration: sets the result, hides the
     * keyboard and finishes.
     */
    private void resultFinish(){
        setResult(Activity.RESULT_OK);

        hideSoftKeyboard();

        finish();
    }

    /**
     * getCurrentFocus() returns null when no view has focus; then there is no window token to pass
     * and the keyboard is left alone.
     */
    public void hideSoftKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Same pattern as changeRegisterButtonState: only Error shows mForgotWarningView, and Done
     * keeps the enabled colour with a success label.
     */
    private void changeFindPwdButtonState(FindPwdButtonState state) {
        if (state == FindPwdButtonState.FindPwdButtonStateDefault) {
            mForgotButton.setText("找回密码");
            mForgotButton.setBackgroundColor(getResources().getColor(R.color.hi_login_enable_color));
            mForgotWarningView.setVisibility(View.GONE);
        } else if (state == FindPwdButtonState.FindPwdButtonStateFinding) {
            mForgotButton.setText("找回密码中...");
            mForgotButton.setBackgroundColor(getResources().getColor(R.color.hi_login_logining_color));
            mForgotWarningView.setVisibility(View.GONE);
        } else if (state == FindPwdButtonState.FindPwdButtonStateDone) {
            mForgotButton.setText("密码重置成功");
            mForgotButton.setBackgroundColor(getResources().getColor(R.color.hi_login_enable_color));
            mForgotWarningView.setVisibility(View.GONE);
        } else {
            mForgotButton.setText("找回密码失败");
            mForgotButton.setBackgroundColor(getResources().getColor(R.color.hi_login_error_color));
            mForgotWarningView.setVisibility(View.VISIBLE);
        }
    }
}
