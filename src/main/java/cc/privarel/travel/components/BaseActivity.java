package cc.privarel.travel.components;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the app's activities: a fresh event map and the request code the activity was started
 * with, both set in onCreate before the subclass code runs, plus shortcuts for views of the
 * content layout.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Extra that carries the request code to the started activity. Android does not hand the
     * code to the callee, so every start for a result made from here writes it into the intent.
     */
    public static final String EXTRA_REQUEST_CODE = "base_activity_request_code";

    protected Map<String, String> umengEvent;

    /**
     * The code this activity was started for a result with, -1 when it was started without one.
     * A start from a fragment carries the code the fragment passed.
     */
    protected int requestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        umengEvent = new HashMap<String, String>();
        requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (requestCode != -1) {
            intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * FragmentActivity starts a fragment's request through Activity.startActivityForResult
     * directly, past the override above, so the code is written here as well.
     */
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode != -1) {
            intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        }
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    public Button getButton(int id) {
        return (Button) findViewById(id);
    }

    public ImageButton getImageButton(int id) {
        return (ImageButton) findViewById(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) findViewById(id);
    }

    public LinearLayout getLinearLayout(int id) {
        return (LinearLayout) findViewById(id);
    }

    public RelativeLayout getRelativeLayout(int id) {
        return (RelativeLayout) findViewById(id);
    }

    public void hideView(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

    public void setTextOfTextView(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public void loadImageOfHTImageView(int id, String url) {
        ((HTImageView) findViewById(id)).loadImage(url);
    }

    /**
     * versionName of the installed app; throws when the package manager does not know it.
     */
    public String getVersionName() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
}
