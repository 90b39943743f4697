/*
 * Collects the booking contact's name, phone, email and WeChat for one product and returns
 * RESULT_OK only once name, phone and email all validate. onCreate finds the product's data holder
 * from the product_id extra, loads the single saved contact and binds views; initView then wires
 * the save button and calls updateView to prefill and pre-validate the fields. On save, check
 * styles each field and combines the results. Success writes a new HTContact into the holder and
 * into preferences; failure hides the keyboard and shows a dialog whose button moves focus to the
 * first invalid field.
 */
package cc.privarel.travel.view.booking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.Account;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HtInfoDialog;
import cc.privarel.travel.models.HTContact;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.PreferencesHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;

/**
 * The activity listens for focus on the name, phone and email fields so that focusing any of them
 * keeps the soft keyboard visible.
 */
public class ContactActivity extends BaseActivity implements View.OnFocusChangeListener {
    private TextView save;
    private EditText txtFirstName;
    private EditText txtTelephone;
    private EditText txtEmail;
    private EditText txtWechat;

    /**
     * Holder shared through DataProvider; updateContactData replaces its contact, so the caller
     * reads the result from the holder rather than from a result intent.
     */
    private HTProductDataHolder productDataHolder;

    private TextView booking_title_title;

    /**
     * Loaded from preferences in onCreate and may be null; updateView then uses the account's
     * screen name for the name and leaves the other fields blank.
     */
    private HTContact contact;

    /**
     * These use different ids from the FloatLabeledEditText fields below; check() only recolours
     * their hints when the matching txt field is empty.
     */
    private EditText editName;
    private EditText editPhone;
    private EditText editMail;
    private EditText editWechat;
    private ImageView wechantInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_activity_contact);

        Intent intent = getIntent();
        // Key used to look up the shared holder; the caller must use the same id to find the saved
        // contact afterwards.
        String productId = intent.getStringExtra("product_id");

        // get the product data holder for this product
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);

        save = (TextView) findViewById(R.id.head_save);
        ViewHelper.changeTitle("联系人信息", ContactActivity.this);
        save.setText("保存");
        // Read before initView runs, because updateView prefills the fields from it.
        contact = PreferencesHelper.getSingleContact();
        editName = (EditText) findViewById(R.id.contact_edit_name);
        editMail = (EditText) findViewById(R.id.contact_edit_email);
        editPhone = (EditText) findViewById(R.id.contact_edit_phone);
        editWechat = (EditText) findViewById(R.id.contact_edit_wechat);
        wechantInfo = (ImageView)findViewById(R.id.wechat_info);

        // Declared final so the click listener below can capture it.
        final ArrayList<String> images = new ArrayList<String>();
        images.add("http://cdn.example/c1065c2f7c695c3b06bdd4edabdf7807.png");

        wechantInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.goZoomViewPager(images, 1);
            }
        });

        // Must run after the views are found and contact is loaded, because updateView reads both.
        initView();
    }


    private void initView() {
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setResult comes before finish so the caller gets RESULT_OK, and
                // updateContactData also runs before finish so the holder and preferences already
                // hold the new contact when the caller resumes.
                if (check()) {
                    setResult(Activity.RESULT_OK);
                    updateContactData();
                    finish();
                    ContactActivity.this.overridePendingTransition(
                            R.anim.activity_left_show, R.anim.activity_left_hidden);
                } else {
                    // The keyboard is hidden while the dialog is up; the dialog's button shows it
                    // again on the field to fix.
                    hideSoftKeyboard(ContactActivity.this);
                    notifyErrorDialog();
                }
            }
        });

        // Each FloatLabeledEditText is looked up again to start its floating hint gray; the check
        // methods later switch it to red or back to gray.
        txtFirstName = ((FloatLabeledEditText) findViewById(R.id.contact_firstname)).getEditText();
        ((FloatLabeledEditText) findViewById(R.id.contact_firstname)).setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
        txtTelephone = ((FloatLabeledEditText) findViewById(R.id.contact_telephone)).getEditText();
        ((FloatLabeledEditText) findViewById(R.id.contact_telephone)).setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
        txtEmail = ((FloatLabeledEditText) findViewById(R.id.contact_email)).getEditText();
        ((FloatLabeledEditText) findViewById(R.id.contact_email)).setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
        txtWechat = ((FloatLabeledEditText) findViewById(R.id.contact_wechat)).getEditText();
        ((FloatLabeledEditText) findViewById(R.id.contact_wechat)).setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
        // Runs only after the txt fields are assigned, since it writes into them.
        updateView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back sets a cancel result and plays the slide animation; every key, back included,
        // still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            ContactActivity.this.overridePendingTransition(
                    R.anim.activity_left_show, R.anim.activity_left_hidden);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateView() {

        Account account = AccountManager.getInstance().currentAccount;
        // first name
        if ((contact != null) && contact.firstname != null && contact.firstname.length() > 0) {
            txtFirstName.setText(contact.firstname);
        } else {
            txtFirstName.setText(account.getScreenName());
        }
        // mobile phone
        if ((contact != null) && contact.telephone != null && contact.telephone.length() > 0) {
            txtTelephone.setText(contact.telephone);
        }
        // Runs even when nothing was prefilled: empty text returns false and leaves styling alone,
        // while a saved phone is coloured by its validity.
        checkTelephone();
        // email
        if ((contact != null) && contact.email != null && contact.email.length() > 0) {
            txtEmail.setText(contact.email);
        }
        checkEmail();
        //wechat
        if ((contact != null) && !StringUtil.isEmpty(contact.wechat)) {
            txtWechat.setText(contact.wechat);
        }

        txtFirstName.setOnFocusChangeListener(this);
        txtTelephone.setOnFocusChangeListener(this);
        txtEmail.setOnFocusChangeListener(this);
        // Starting on the name field fires onFocusChange, which asks for the keyboard.
        txtFirstName.requestFocus();
    }

    private void updateContactData() {
        // A new object on each save, so the contact read at startup is not changed; all four
        // values are stored as typed, WeChat possibly empty.
        productDataHolder.contact = new HTContact();
        productDataHolder.contact.firstname = txtFirstName.getText().toString();
        productDataHolder.contact.telephone = txtTelephone.getText().toString();
        productDataHolder.contact.email = txtEmail.getText().toString();
        productDataHolder.contact.wechat = txtWechat.getText().toString();

        // The saved contact becomes the prefill the next time this screen opens.
        PreferencesHelper.saveSingleContact(productDataHolder.contact);
    }

    // on focus on the special edittext,and the keyboard shows
    @Override
    public void onFocusChange(View view, boolean b) {
        // Only gaining focus acts; losing focus leaves the soft input mode unchanged.
        if (b) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean check() {
        // These three blocks only mark empty fields; the check calls below style the non-empty
        // ones.
        if (StringUtil.isEmpty(txtFirstName.getText().toString())) {
            editName.setHintTextColor(getResources().getColor(R.color.ht_red));
        }
        if (StringUtil.isEmpty(txtTelephone.getText().toString())) {
            editPhone.setHintTextColor(getResources().getColor(R.color.ht_red));
        }
        if (StringUtil.isEmpty(txtEmail.getText().toString())) {
            editMail.setHintTextColor(getResources().getColor(R.color.ht_red));
        }
        // Calling each check here styles every field, because the && on the return line stops at
        // the first false and would skip the later ones; e.g. with an empty name the return never
        // reaches checkTelephone.
        checkTelephone();
        checkEmail();
        checkName();
        // True only when all three pass; a valid name and phone with an empty email gives false.
        return checkTelephone() && checkEmail() && checkName();
    }

    /**
     * Empty text returns false and changes no styling; any non-empty name passes, setting the text
     * black and both hints gray.
     */
    private boolean checkName() {
        Boolean checkName = false;
        if (StringUtil.isNotEmpty(txtFirstName.getText().toString())) {
            if (!txtFirstName.getText().toString().equals("")) {
                txtFirstName.setTextColor(getResources().getColor(R.color.black));
                txtFirstName.setHintTextColor(getResources().getColor(R.color.ht_gray));
                ((FloatLabeledEditText) findViewById(R.id.contact_firstname)).setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
                checkName = true;
            } else {
                txtFirstName.setHintTextColor(getResources().getColor(R.color.ht_red));
                ((FloatLabeledEditText) findViewById(R.id.contact_firstname)).setHintTextViewTextColor(getResources().getColor(R.color.ht_red));
            }
        }
        return checkName;
    }

    /**
     * Same pattern as checkName, but non-empty text must also pass StringUtil.isValidPhone;
     * failing text sets the hints red and returns false.
     */
    private boolean checkTelephone() {
        Boolean checkPhone = false;
        if (StringUtil.isNotEmpty(txtTelephone.getText().toString())) {
            if (StringUtil.isValidPhone(txtTelephone.getText().toString())) {
                txtTelephone.setTextColor(getResources().getColor(R.color.black));
                txtTelephone.setHintTextColor(getResources().getColor(R.color.ht_gray));
                ((FloatLabeledEditText) findViewById(R.id.contact_telephone)).setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
                checkPhone = true;
            } else {
                txtTelephone.setHintTextColor(getResources().getColor(R.color.ht_red));
                ((FloatLabeledEditText) findViewById(R.id.contact_telephone)).setHintTextViewTextColor(getResources().getColor(R.color.ht_red));
            }
        }
        return checkPhone;
    }

    /**
     * Same pattern again, using StringUtil.isValidEmail.
     */
    private boolean checkEmail() {
        Boolean checkEmail = false;
        if (StringUtil.isNotEmpty(txtEmail.getText().toString())) {
            if (StringUtil.isValidEmail(txtEmail.getText().toString())) {
                txtEmail.setTextColor(getResources().getColor(R.color.black));
                txtEmail.setHintTextColor(getResources().getColor(R.color.ht_gray));
                ((FloatLabeledEditText) findViewById(R.id.contact_email)).setHintTextViewTextColor(getResources().getColor(R.color.ht_gray));
                checkEmail = true;
            } else {
                txtEmail.setHintTextColor(getResources().getColor(R.color.ht_red));
                ((FloatLabeledEditText) findViewById(R.id.contact_email)).setHintTextViewTextColor(getResources().getColor(R.color.ht_red));
            }
        }
        return checkEmail;
    }

    /**
     * hide the keyboard
     *
     * @param activity activity
     */
    private void hideSoftKeyboard(Activity activity) {
        // Hides the keyboard using the window token of the view that currently has focus.
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * show the keyboard
     *
     * @param activity activity
     */
    private void showSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Asks for input on the focused view's window, then also toggles the soft input.
        inputMethodManager.showSoftInputFromInputMethod(
                activity.getCurrentFocus().getWindowToken(), 0);
        inputMethodManager.toggleSoftInput(2, 1);
    }

    /**
     * The dialog's positive button both dismisses it and sends the user back to the first field to
     * fix.
     */
    public void notifyErrorDialog() {
        final HtInfoDialog dialog = new HtInfoDialog(this);
        dialog.setMessage("请正确填写联系人信息");
        dialog.setTitle("提示");
        dialog.setImg(R.mipmap.dialog_error);
        dialog.setPositiveText("确定");
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // setFocus runs before showSoftKeyboard so the keyboard opens on the field needing
                // correction.
                setFocus();
                showSoftKeyboard(ContactActivity.this);
            }
        });
        dialog.show();
    }

    /**
     * Focuses the first failing field in the order name, phone, email; if all pass, focus stays
     * put. Running the checks again also refreshes field colours.
     */
    private void setFocus() {
        if (!checkName()) {
            txtFirstName.requestFocus();
        } else if (!checkTelephone()) {
            txtTelephone.requestFocus();
        } else if (!checkEmail()) {
            txtEmail.requestFocus();
        }
    }
}
