/*
 * Base for fragments that keeps the hosting activity and a string map for analytics events from
 * attach time. It answers context requests with the application context rather than the activity.
 */
package cc.privarel.travel.components;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import cc.privarel.travel.application.HiApplication;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    public Object mDataIn;

    protected LayoutInflater inflater;

    protected Map<String, String> umengEvent;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // A new map is made on every attach, so event entries never carry over from an earlier
        // attachment.
        umengEvent = new HashMap<String, String>();
    }


    public Context getContext() {
        return HiApplication.getAppContext();
    }

    /**
     * 用于判断当前fragment所在的Activity是否存在，而且没有在结束中
     */
    protected boolean isAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

}
