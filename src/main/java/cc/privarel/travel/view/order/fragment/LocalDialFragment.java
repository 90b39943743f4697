/*
 * Shows one local support contact as its phone number and a line that combines its language and
 * service hours. newInstance passes the contact and an order id as arguments, onCreate restores
 * them, and onCreateView reads the contact to fill the views.
 */
package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTLocalSupport;
import cc.privarel.travel.util.StringUtil;

/**
 * 当地联系方式
 */
public class LocalDialFragment extends BaseFragment {

    private static final String LOCAL_SUPPORT = "localSupport";
    private static final String ORDER_ID = "orderId";
    /**
     * Restored from the arguments in onCreate; onCreateView reads its fields directly, so it must
     * be present by then.
     */
    private HTLocalSupport localSupport;
    private String orderId;

    public LocalDialFragment() {
        // Required empty public constructor
    }

    public static LocalDialFragment newInstance(HTLocalSupport localSupport, String orderId) {
        LocalDialFragment fragment = new LocalDialFragment();
        Bundle args = new Bundle();
        args.putSerializable(LOCAL_SUPPORT, localSupport);
        args.putString(ORDER_ID, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            localSupport = (HTLocalSupport) getArguments().getSerializable(LOCAL_SUPPORT);
            orderId = getArguments().getString(ORDER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_local_dial, container, false);

        TextView phone_number_tv = (TextView) view.findViewById(R.id.phone_number_tv);
        // The phone text is set as given, with no formatting and no emptiness check.
        phone_number_tv.setText(localSupport.phone);


        TextView service_content_tv = (TextView) view.findViewById(R.id.service_content_tv);
        // Built from up to two labelled parts. Language "English" with hours "9:00-18:00" gives
        // "语言：English, 服务时间：9:00-18:00", and hours alone give "服务时间：9:00-18:00".
        String content = "";
        if (StringUtil.isNotEmpty(localSupport.language_name)) {
            content += "语言：" + localSupport.language_name;
        }

        if (StringUtil.isNotEmpty(localSupport.office_hours)) {
            // The ", " separator is added only when a language came first.
            if (StringUtil.isNotEmpty(content)) {
                content += ", ";
            }
            content += "服务时间：" + localSupport.office_hours;
        }

        // When neither part is present, the view is set to GONE so that no empty line is left in
        // the layout.
        if (StringUtil.isNotEmpty(content)) {
            service_content_tv.setText(content);
        } else {
            service_content_tv.setVisibility(View.GONE);
        }


        return view;
    }

}
