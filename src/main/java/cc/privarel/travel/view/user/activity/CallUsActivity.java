package cc.privarel.travel.view.user.activity;

import android.os.Bundle;

/**
 * The "call us" sheet of the product and merchant pages. It is the common dial sheet with the
 * company's domestic customer-service line filled in when the starter passes no number.
 */
public class CallUsActivity extends cc.privarel.travel.view.common.activity.CallUsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("phone")) {
            getIntent().putExtra("phone", "4001234567");
            getIntent().putExtra("title", "悦行服务电话--国内");
        }
        super.onCreate(savedInstanceState);
    }
}
