/*
 * Shows a fixed congratulation screen whose return button only finishes the activity, so the user
 * goes back to the screen that launched it; it loads no data and keeps no state.
 */
package cc.privarel.travel.view.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;

public class CongratulateActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_congratulate);

        RelativeLayout back = (RelativeLayout) findViewById(R.id.activity_btn_return);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }
}
