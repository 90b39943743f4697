/*
 * Settings screen that applies the stored push preference to the push agent on every create and
 * lets the user toggle it, clear cached data, send the app content through HiApplication and view
 * version and update status. The push switch is stored under "needpush" in the "pushSP"
 * preferences, and the icon always follows what the agent reports as enabled. Update information
 * is read from the "appUpdate" object that DataProvider must already hold.
 */
package cc.privarel.travel.view.user.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HtAppUpdate;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.util.ApplicationInfo;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.FSHelper;
import cc.privarel.travel.util.UpdateUtil;
import cc.privarel.travel.util.ViewHelper;

import com.umeng.message.PushAgent;

public class UserSetActivity extends BaseActivity {
    public RelativeLayout user_set_recommend_rl;
    public RelativeLayout user_set_clear_rl;
    private PushAgent mPushAgent;
    private SharedPreferences pushSP;
    private ImageView user_set_btnEnable;
    public RelativeLayout update_block;
    public LinearLayout user_set_update_ll;
    public View block;
    public TextView versionCode;
    public TextView currentVersionCode;
    public TextView updateBtn;
    public TextView cancelBtn;
    public TextView localVersionCode;
    public RelativeLayout updateRl;
    public LinearLayout newLl;
    public TextView update_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set);
        pushSP=getSharedPreferences("pushSP",MODE_PRIVATE);
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

        // Defaults to true, so push is enabled when no preference has been saved yet.
        if(pushSP.getBoolean("needpush",true)){
            mPushAgent.enable();
        }else{
            mPushAgent.disable();
        }

        localVersionCode = (TextView) findViewById(R.id.local_version_code);
        currentVersionCode = (TextView) findViewById(R.id.current_version_code);
        update_btn = (TextView) findViewById(R.id.update_btn);
        user_set_update_ll = (LinearLayout) findViewById(R.id.user_set_update_rl);
        update_block=(RelativeLayout)findViewById(R.id.update_block);
        updateRl=(RelativeLayout)findViewById(R.id.update_ll);
        versionCode=(TextView)findViewById(R.id.version_code);
        newLl=(LinearLayout)findViewById(R.id.info);
        cancelBtn=(TextView)findViewById(R.id.cancel_to_up);
        updateBtn=(TextView)findViewById(R.id.update);
        block=findViewById(R.id.back);
        // Must run after the findViewById calls above, because it writes to localVersionCode,
        // currentVersionCode and update_btn.
        changeUpdate();
        ViewHelper.changeTitle("设置",this);
        user_set_recommend_rl=(RelativeLayout)findViewById(R.id.user_set_recommend_rl);
        user_set_recommend_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HiApplication.privarel.sendWXAppContent();
            }
        });
        user_set_clear_rl=(RelativeLayout)findViewById(R.id.user_set_clear_rl);
        user_set_clear_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            //清空缓存
            public void onClick(View v) {
                // Clears Volley's response cache and the update directory, then confirms with a
                // short toast.
                VolleyUtil.getRequestQueue().getCache().clear();
                FSHelper.clearUpdateDir();
                Toast.makeText(getApplicationContext(),"缓存已清除",Toast.LENGTH_SHORT).show();
            }
        });
        user_set_btnEnable=(ImageView)findViewById(R.id.user_set_btnEnable);
        RelativeLayout user_set_push_rl = (RelativeLayout) findViewById(R.id.user_set_push_rl);
        user_set_push_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current state is read from the agent, not the preference. commit writes
                // synchronously, so the saved value is in place before the icon refreshes.
                if(!mPushAgent.isEnabled()){
                    mPushAgent.enable();
                    pushSP.edit().putBoolean("needpush", true).commit();
                    updateStatus();
                }else{
                    mPushAgent.disable();
                    pushSP.edit().putBoolean("needpush", false).commit();
                    updateStatus();
                }
            }
        });

        updateStatus();
    }
    public void updateStatus(){
        user_set_btnEnable.setImageResource(mPushAgent.isEnabled() ? R.mipmap.user_set_open_btn : R.mipmap.user_set_close_btn);
    }


    public void changeUpdate(){
        // "appUpdate" must already be cached; a null value throws at the can_update check.
        HtAppUpdate appUpdate = (HtAppUpdate) DataProvider.getInstance().get("appUpdate");
        localVersionCode.setText(getLocalVersion());
        if(appUpdate.can_update){
            update_btn.setVisibility(View.VISIBLE);
            currentVersionCode.setText(getCurrentVersion(appUpdate.version));
            // The row gets a click handler only when an update is available; otherwise tapping it
            // does nothing.
            user_set_update_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateUtil.installApk();
                }
            });
        }else{
            update_btn.setVisibility(View.GONE);
            currentVersionCode.setText("已是最新版本");
        }
    }

    /**
     * Prefixes the app's version name with a fixed label; getCurrentVersion does the same for the
     * server's version string.
     */
    public String getLocalVersion(){
        return "当前版本号:" + ApplicationInfo.getVersionName();
    }
    public String getCurrentVersion(String version){
        return "最新版本号:" + version;
    }

}
