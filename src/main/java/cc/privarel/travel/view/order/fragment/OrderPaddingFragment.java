package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;

/**
 * 兑换未开始时的占位：type "14" 的凭证在倒计时结束前显示开始兑换的时间，代替兑换码。
 * paddingTimeText and localText must be set before the fragment is added; both are kept in the
 * saved state for a re-created fragment.
 */
public class OrderPaddingFragment extends BaseFragment {

    /** Redeem start time, as HTProduct.getBeginTime() formats it (e.g. "5月01日 10:00"). */
    public String paddingTimeText;

    /** Time zone note shown after the time, e.g. "当地时间". */
    public String localText;

    public OrderPaddingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            paddingTimeText = savedInstanceState.getString("paddingTimeText");
            localText = savedInstanceState.getString("localText");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("paddingTimeText", paddingTimeText);
        outState.putString("localText", localText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_padding_fragment, container, false);
        TextView padding_time_tv = (TextView) view.findViewById(R.id.padding_time_tv);
        TextView padding_local_tv = (TextView) view.findViewById(R.id.padding_local_tv);

        padding_time_tv.setText(String.format("兑换码将于%s开放", paddingTimeText));
        padding_local_tv.setText(String.format("（%s）", localText));
        return view;
    }

}
