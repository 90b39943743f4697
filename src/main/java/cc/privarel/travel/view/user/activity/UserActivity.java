/*
 * Shows the user screen. onCreate puts a UserFragment into the user_fragment container and sets
 * the title bar text, colour and back icon through ViewHelper. It then wires a back control that
 * finishes with RESULT_OK and a settings entry that opens UserSetActivity.
 */
package cc.privarel.travel.view.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.user.fragment.UserFragment;

public class UserActivity extends BaseActivity {

    private UserFragment userFragment;
    private RelativeLayout activity_btn_return,user_set_enter_rl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        userFragment = new UserFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace rather than add, so this fragment is the only one in the container.
        fragmentManager.beginTransaction().replace(R.id.user_fragment, userFragment).commit();

        ViewHelper.changeTitle( "我", this, getResources().getColor( R.color.white ), R.mipmap.back_white_new );

        activity_btn_return = (RelativeLayout) findViewById(R.id.back);
        activity_btn_return.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) {
                // The result is set before finish, so the launching activity receives RESULT_OK
                // when this screen is closed from the back control.
                UserActivity.this.setResult(RESULT_OK);
                UserActivity.this.finish();

            }

        });

        user_set_enter_rl = (RelativeLayout) findViewById(R.id.user_set_enter_rl);
        user_set_enter_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings screen on top of this one, which stays underneath on the back
                // stack.
                Intent setIntent = new Intent(UserActivity.this, UserSetActivity.class);
                startActivity(setIntent);
            }
        });
    }

}
