/*
 * Dialog-style screen that shows one phone number and an optional title from the intent. Tapping
 * the call row opens the dialer with that number and closes the screen, and tapping the shaded
 * backdrop only closes it. The number is read once in onCreate into the phone field, which the
 * click handler reads later.
 */
package cc.privarel.travel.view.common.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;

public class CallUsActivity extends Activity {


    private TextView callNum;

    private String phone;
    private String dialTitle;
    private View shade;
    private LinearLayout makeCall;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
        setContentView(R.layout.common_activity_call_us);

        phone=this.getIntent().getStringExtra("phone");
        // When no "title" extra is given, dial_title keeps the text from the layout.
        dialTitle=this.getIntent().getStringExtra("title");

        shade=findViewById(R.id.shade);
        shade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallUsActivity.this.finish();
            }
        });

        makeCall=(LinearLayout)findViewById(R.id.make_call_ll);
        makeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
                PackageManager pm = getPackageManager();
                // When no app handles tel: URIs nothing is started, but the dialog still closes.
                ComponentName cn = intent.resolveActivity(pm);
                if (cn != null){
                    startActivity(intent);
                }

                finish();
            }
        });

        callNum=(TextView)findViewById(R.id.call_num);
        callNum.setText(phone);

        TextView viewDialTitle=(TextView)findViewById(R.id.dial_title);
        if (dialTitle!=null){
            viewDialTitle.setText(dialTitle);
        }

    }



    /**
     * Overridden so that every close, from the backdrop or the call row, plays the same animation
     * pair used on entry.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
    }

}
