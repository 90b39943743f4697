/*
 * Shows a dialog-style list of local support phone numbers passed in through the intent, with one
 * tappable row for each entry that has a phone. Tapping a row opens the dialer with that number
 * and closes the screen, and tapping the shaded backdrop also closes it. onCreate builds every row
 * once. finish is overridden so the exit plays the same pair of animations as the entry.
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
import cc.privarel.travel.models.HTLocalSupport;
import cc.privarel.travel.util.StringUtil;

import java.util.ArrayList;

/**
 * 公共版拨打当地接听电话
 */
public class CallLocalActivity extends Activity {

    /**
     * Intent extra key under which callers put a serializable ArrayList of HTLocalSupport entries.
     */
    private static final String SUPPORT_LIST="support_list";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate so the dialog animation pair replaces the default window
        // transition; finish reuses the same pair.
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);

        this.setContentView(R.layout.common_activity_call_local);
        View shade=findViewById(R.id.shade);
        // Tapping the dimmed area outside the panel dismisses the screen without dialing.
        shade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallLocalActivity.this.finish();
            }
        });

        //电话号码展示列表
        ArrayList<HTLocalSupport> supportArrayList = (ArrayList)getIntent().getSerializableExtra(SUPPORT_LIST);
        LinearLayout make_call_ll=(LinearLayout)findViewById(R.id.make_call_ll);

        // With a null or empty list nothing is inflated, so make_call_ll keeps only what the
        // layout itself holds.
        if (supportArrayList!=null && supportArrayList.size()>0){
            for (final HTLocalSupport localSupport:supportArrayList){
                LinearLayout call_local_item_ll;
                // Entries without a phone get no row at all, so the number of rows can be smaller
                // than the list size.
                if (StringUtil.isNotEmpty(localSupport.phone)){

                    call_local_item_ll =(LinearLayout)getLayoutInflater().inflate(R.layout.fragment_local_dial,null);
                    TextView phone_number_tv=(TextView)call_local_item_ll.findViewById(R.id.phone_number_tv);
                    TextView service_content_tv=(TextView)call_local_item_ll.findViewById(R.id.service_content_tv);
                    phone_number_tv.setText(localSupport.phone);
                    call_local_item_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // ACTION_DIAL only fills the number into the dialer; the user still
                            // places the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + localSupport.phone));
                            PackageManager pm = getPackageManager();
                            // resolveActivity returns null when no installed app handles tel:
                            // URIs; then nothing is started, which avoids
                            // ActivityNotFoundException, and only finish runs.
                            ComponentName cn = intent.resolveActivity(pm);
                            if (cn != null) {
                                //跳转到拨打电话页面
                                startActivity(intent);
                            }
                            finish();
                        }
                    });
                    // Builds the secondary line. For example, language "English" and hours
                    // "9:00-18:00" give "语言：English, 服务时间：当地9:00-18:00". When neither is set the
                    // text view is hidden.
                    String content="";
                    if (StringUtil.isNotEmpty(localSupport.language_name)){
                        content=content+"语言："+localSupport.language_name;
                    }
                    if (StringUtil.isNotEmpty(localSupport.office_hours)){
                        content=content+(StringUtil.isNotEmpty(content)?", ":"")+"服务时间："+"当地"+localSupport.office_hours;
                    }
                    if (StringUtil.isNotEmpty(content)){
                        service_content_tv.setText(content);
                    }else {
                        service_content_tv.setVisibility(View.GONE);
                    }

                    make_call_ll.addView(call_local_item_ll);
                }
            }

        }

    }
    /**
     * Every exit path, whether a backdrop tap or a dial tap, goes through here, so each one plays
     * the dialog animation pair after super.finish.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
    }


}
