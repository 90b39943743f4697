/*
 * Shows the top summary of an express ticket order in English and Chinese: a local-currency amount
 * row, an RMB amount row and a trade-time row. The order comes in through newInstance as a
 * Serializable argument and is read back in onCreate. onCreateView then fills the three rows from
 * it and hides each row whose source field is empty, so it depends on onCreate having restored the
 * order first.
 */
package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtExpressOrderTicket;
import cc.privarel.travel.util.StringUtil;

/**
 * 特快票订单，顶部订单总消费、交易时间view
 */
public class ExpressOrderInfoFragment extends BaseFragment {

    /**
     * Bundle key shared by newInstance, which writes the order, and onCreate, which reads it back.
     */
    private static final String ORDER = "order";

    /**
     * Set only in onCreate from the arguments; onCreateView reads it and also overwrites some of
     * its currency fields.
     */
    private HtExpressOrderTicket order;

    public ExpressOrderInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ExpressOrderInfoFragment.
     */
    public static ExpressOrderInfoFragment newInstance(HtExpressOrderTicket order) {
        ExpressOrderInfoFragment fragment = new ExpressOrderInfoFragment();
        Bundle args = new Bundle();
        // Because the order travels in the arguments, the framework can restore it when the
        // fragment is recreated.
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
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_express_order_info, container, false);

        RelativeLayout money_rl = (RelativeLayout) view.findViewById(R.id.money_rl);
        RelativeLayout rmb_money_rl = (RelativeLayout) view.findViewById(R.id.rmb_money_rl);
        TextView money_tv1 = (TextView) view.findViewById(R.id.money_tv1);
        TextView money_tv2 = (TextView) view.findViewById(R.id.money_tv2);
        TextView rmb_money_tv1 = (TextView) view.findViewById(R.id.rmb_money_tv1);
        TextView rmb_money_tv2 = (TextView) view.findViewById(R.id.rmb_money_tv2);


        // Only orig_local_price decides whether the consumption row shows; empty symbols or an
        // empty currency name do not hide it.
        if(StringUtil.isNotEmpty(order.orig_local_price)){
            money_rl.setVisibility(View.VISIBLE);

            // Empty symbols become "" on the shared order object itself, so the text built below
            // holds only non-empty symbols, and the change stays on that object.
            if(StringUtil.isEmpty(order.currency_symbol_left)){
                order.currency_symbol_left = "";
            }

            if(StringUtil.isEmpty(order.currency_symbol_right)){
                order.currency_symbol_right = "";
            }

            // Example: left "$", price "25" and right "" give "Consumption Amount: $25"; left ""
            // and right "kr" give "Consumption Amount: 25kr".
            money_tv1.setText(String.format("Consumption Amount: %s%s%s", order.currency_symbol_left, order.orig_local_price, order.currency_symbol_right));

            if(StringUtil.isEmpty(order.currency_name)){
                order.currency_name = "";
            }

            // The Chinese line puts the currency name after the price in place of the symbols;
            // price "25" and name "美元" give "消费金额: 25美元".
            money_tv2.setText(String.format("消费金额: %s%s", order.orig_local_price, order.currency_name));
        }else {
            money_rl.setVisibility(View.GONE);
        }



        // Only total drives the RMB row, and it does not depend on the local-price row, so either
        // row can appear alone.
        if(StringUtil.isNotEmpty(order.total)){
            rmb_money_rl.setVisibility(View.VISIBLE);

            // total is printed as given; "180" yields "RMB Face Value: ¥180" and "实付金额: 180人民币".
            rmb_money_tv1.setText(String.format("RMB Face Value: ¥%s", order.total));
            rmb_money_tv2.setText(String.format("实付金额: %s人民币", order.total));
        }else {
            rmb_money_rl.setVisibility(View.GONE);
        }


        RelativeLayout time_rl = (RelativeLayout) view.findViewById(R.id.time_rl);
        TextView time_tv1 = (TextView) view.findViewById(R.id.time_tv1);
        TextView time_tv2 = (TextView) view.findViewById(R.id.time_tv2);

        // trade_time appears unchanged in both languages and is never parsed or reformatted.
        if(StringUtil.isNotEmpty(order.trade_time)){
            time_rl.setVisibility(View.VISIBLE);

            time_tv1.setText(String.format("Trade time: %s", order.trade_time));
            time_tv2.setText(String.format("消费时间: %s", order.trade_time));
        }else {
            time_rl.setVisibility(View.GONE);
        }

        return view;
    }

}
