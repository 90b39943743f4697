/*
 * Builds the receipt view for one express-ticket order. newInstance stores the order in the
 * fragment arguments, onCreate reads it back, and onCreateView fills the currency symbol, amount,
 * optional trade time and order id from it. onCreateView reads the order's fields, so the fragment
 * has to be made through newInstance rather than the bare constructor.
 */
package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtExpressOrderTicket;
import cc.privarel.travel.util.StringUtil;

/**
 * 特快票订单的小票：消费金额（当地货币）、交易时间和订单号，放在订单详情的凭证位置。
 */
public class OrderVoucherExpressFragment extends BaseFragment {

    /**
     * Bundle key that newInstance writes and onCreate reads; the two must match.
     */
    private static final String ORDER = "order";

    /**
     * Taken from the arguments, which the fragment keeps when it is re-created, so no saved-state
     * handling is needed.
     */
    private HtExpressOrderTicket order;

    public OrderVoucherExpressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment OrderVoucherExpressFragment.
     */
    public static OrderVoucherExpressFragment newInstance(HtExpressOrderTicket order) {
        OrderVoucherExpressFragment fragment = new OrderVoucherExpressFragment();
        Bundle args = new Bundle();
        // Stored as Serializable, so HtExpressOrderTicket must implement Serializable.
        args.putSerializable(ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            order = (HtExpressOrderTicket) getArguments().getSerializable(ORDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_voucher_express_fragment, container, false);

        TextView order_currency_symbol_tv = (TextView) view.findViewById(R.id.order_currency_symbol_tv);
        TextView order_money_tv = (TextView) view.findViewById(R.id.order_money_tv);
        TextView order_time_tv = (TextView) view.findViewById(R.id.order_time_tv);
        TextView order_id_tv = (TextView) view.findViewById(R.id.order_id_tv);

        // A currency uses only one side, so the missing side reads as "" rather than "null".
        String symbolLeft = StringUtil.isEmpty(order.currency_symbol_left) ? "" : order.currency_symbol_left;
        String symbolRight = StringUtil.isEmpty(order.currency_symbol_right) ? "" : order.currency_symbol_right;
        order_currency_symbol_tv.setText(symbolLeft + symbolRight);

        // Without a local price the receipt shows the RMB total instead.
        if (StringUtil.isNotEmpty(order.orig_local_price)) {
            order_money_tv.setText(order.orig_local_price);
        } else {
            // Replaces the symbol set above, so any local symbols are dropped. Example:
            // orig_local_price empty and total "120" shows "￥" and "120".
            order_currency_symbol_tv.setText("￥");
            order_money_tv.setText(order.total);
        }

        if (StringUtil.isNotEmpty(order.trade_time)) {
            order_time_tv.setText(String.format("消费时间：%s", order.trade_time));
        } else {
            // GONE rather than blank, so the row takes no space in the layout.
            order_time_tv.setVisibility(View.GONE);
        }

        order_id_tv.setText(String.format("订单号：%s", order.order_id));

        return view;
    }

}
