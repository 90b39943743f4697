package cc.privarel.travel.components;

import android.os.Bundle;

import cc.privarel.travel.R;

/**
 * Base for the bottom pickers shown over the previous screen: they slide in and out with the
 * dialog animation pair, on entry and on every close.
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
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
    }
}
