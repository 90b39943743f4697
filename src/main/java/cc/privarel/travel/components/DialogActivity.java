package cc.privarel.travel.components;

import android.os.Bundle;

import cc.privarel.travel.R;

/**
 * Base for the bottom pickers shown over the previous screen: they slide in with the dialog
 * animation pair on entry and slide out on every close, leaving the previous screen in place.
 */
public class DialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.dialog_hidden);
    }
}
