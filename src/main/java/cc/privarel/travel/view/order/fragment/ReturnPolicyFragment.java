package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiHtmlTagHandler;

/**
 * 订单详情里的退订政策：显示产品的 return_info（HTML）。
 * Use the {@link ReturnPolicyFragment#newInstance} factory method to create an instance.
 */
public class ReturnPolicyFragment extends BaseFragment {

    private static final String RETURN_INFO = "return_info";

    private String returnInfo;

    public ReturnPolicyFragment() {
        // Required empty public constructor
    }

    public static ReturnPolicyFragment newInstance(String returnInfo) {
        ReturnPolicyFragment fragment = new ReturnPolicyFragment();
        Bundle args = new Bundle();
        args.putString(RETURN_INFO, returnInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            returnInfo = getArguments().getString(RETURN_INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_return_policy, container, false);
        TextView return_policy_title_tv = (TextView) view.findViewById(R.id.return_policy_title_tv);
        TextView return_policy_tv = (TextView) view.findViewById(R.id.return_policy_tv);

        return_policy_title_tv.setText("退订政策");
        // The callers only add this fragment for a non-empty return_info; it is server HTML, so
        // it goes through the same tag handler as the other order texts.
        return_policy_tv.setText(Html.fromHtml(returnInfo, null, new HiHtmlTagHandler()));
        return view;
    }

}
