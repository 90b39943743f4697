/*
 * Builds the customer service panel for an order: an online chat entry, two fixed hotline entries
 * and, when local contacts exist, a local call entry. newInstance passes the order id, product
 * name and contact list as arguments, and onCreate restores them. The click listeners set in
 * onCreateView read those fields when the click happens. A chat click first records an analytics
 * event in two trackers and then opens the chat screen with the order details.
 */
package cc.privarel.travel.view.order.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTLocalSupport;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.common.activity.CallLocalActivity;
import cc.privarel.travel.view.common.activity.IMRobotActivity;

import java.util.ArrayList;

public class PrivaRelCustomerServiceFragment extends BaseFragment {

    private static final String ORDER_ID = "order_id";
    private static final String PRODUCT_NAME = "product_name";
    private static final String SUPPORT_LIST = "support_list";

    private String product_name;
    private String order_id;
    /**
     * May be null or empty; onCreateView checks for both before it offers local calls.
     */
    private ArrayList<HTLocalSupport> supportArrayList;

    public PrivaRelCustomerServiceFragment() {
        // Required empty public constructor
    }


    public static PrivaRelCustomerServiceFragment newInstance(String order_id, String product_name, ArrayList<HTLocalSupport> supportArrayList) {
        PrivaRelCustomerServiceFragment fragment = new PrivaRelCustomerServiceFragment();
        Bundle args = new Bundle();
        args.putString(ORDER_ID, order_id);
        args.putString(PRODUCT_NAME, product_name);
        args.putSerializable(SUPPORT_LIST, supportArrayList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            order_id = getArguments().getString(ORDER_ID);
            product_name = getArguments().getString(PRODUCT_NAME);
            // Unchecked cast: the Bundle stores the list only as Serializable, so its element type
            // is not checked here.
            supportArrayList = (ArrayList<HTLocalSupport>) getArguments().getSerializable(SUPPORT_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_hi_tour_customer_service, container, false);

        //  在线客服
        RelativeLayout online_service_rl = (RelativeLayout) view.findViewById(R.id.online_service_rl);
        online_service_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both trackers record the same event name and the same from_order value, which
                // StringUtil.arg2String builds from the order id and product name.
                umengEvent.put("from_order", StringUtil.arg2String(order_id, product_name));
                UmengEvent.postUmengEvent(UmengEvent.IM, umengEvent);

                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_order", StringUtil.arg2String(order_id, product_name));

                // The chat screen gets the order context as extras, with "order" as both the
                // origin and the type.
                Intent intent = new Intent(getActivity(), IMRobotActivity.class);
                intent.putExtra("fromWhere", "order");
                intent.putExtra("need_expand_message", true);
                intent.putExtra("type", "order");
                intent.putExtra("order_id", order_id);
                intent.putExtra("order_product_cn_name", product_name);
                // The user id is read from AccountManager's current account when the click
                // happens, not when the view is built.
                intent.putExtra("user_id", AccountManager.getInstance().currentAccount.getUserId());
                startActivity(intent);
            }
        });


        // 国内拨打电话
        view.findViewById(R.id.view_dial_in_china).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each hotline button passes a display label and a fixed number to
                // IntentHelper.dial; the domestic and overseas entries differ only in these two
                // values.
                IntentHelper.dial(getActivity(), "悦行服务电话--国内", "4001234567");
            }
        });

        // 国外拨打电话
        view.findViewById(R.id.view_dial_out_of_china).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.dial(getActivity(), "悦行服务电话--海外", "861012345678");
            }
        });

        // 当地拨打电话
        LinearLayout view_dial_location_ll = (LinearLayout) view.findViewById(R.id.view_dial_location_ll);
        // The local entry is shown only for a non-null, non-empty list; otherwise it is set to
        // GONE and gets no click listener.
        if (supportArrayList != null && supportArrayList.size() > 0) {
            view_dial_location_ll.setVisibility(View.VISIBLE);

            view_dial_location_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole list goes to CallLocalActivity under "support_list"; the intent is
                    // built with the application context but started from the host activity.
                    Intent intent = new Intent(HiApplication.getAppContext(), CallLocalActivity.class);
                    intent.putExtra("support_list", supportArrayList);
                    getActivity().startActivity(intent);
                }
            });
        } else {
            view_dial_location_ll.setVisibility(View.GONE);
        }

        return view;
    }
}
