/*
 * Fills an order-detail screen from an order and its product that travel through the fragment
 * arguments as serializable values. onCreate unpacks them and caches the passenger, quantity and
 * special lists in fields. onCreateView then builds each section of the layout in turn, either
 * filling a row or hiding it when its data is blank. Two helpers turn the quantity list and the
 * order status into display text. Tapping the traveller row stores the order in the DataProvider
 * singleton and opens QuantityActivity with the order id.
 */
package cc.privarel.travel.view.order.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.models.HtQuantities;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.order.activity.QuantityActivity;

import java.util.List;
import java.util.Map;

/**
 * Shows the details of an order and its product.
 * Use the {@link OrderInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OrderInfoFragment extends BaseFragment {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ORDER = "order";
    private static final String PRODUCT = "product";

    /**
     * Set only in onCreate, and only when arguments exist; onCreateView and both helpers read
     * these without null checks, so the fragment relies on newInstance having supplied both
     * objects.
     */
    private HTOrder order;
    private List<Map<String, String>> passengers;
    private HTProduct product;
    private HTSpecial[] specials;
    private HtQuantities[] quantities;
    /**
     * Kept as a field rather than a local because getPrivarelInfo hides this view in its fallback
     * branch.
     */
    private TextView order_status_info;

    public OrderInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment OrderInfoFragment.
     */
    public static OrderInfoFragment newInstance(HTOrder order, HTProduct product) {
        // Putting the data in the arguments bundle, not in fields, lets the system restore it when
        // it recreates the fragment through the empty constructor.
        OrderInfoFragment fragment = new OrderInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ORDER, order);
        args.putSerializable(PRODUCT, product);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            order = (HTOrder) getArguments().getSerializable(ORDER);
            product = (HTProduct) getArguments().getSerializable(PRODUCT);
            // Copies taken from the order and product; a null order or product here throws a
            // NullPointerException, since getSerializable can return null.
            passengers = order.passenger;
            quantities = order.quantities;
            specials = product.specials;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_info, container, false);
        //乘客人数
        RelativeLayout pax_num_rl = (RelativeLayout) view.findViewById(R.id.pax_num_rl);
        // The passenger-count row appears only for product type 10 with a non-empty pax_num; every
        // other case hides it.
        if (product.type == 10) {
            if (StringUtil.isNotEmpty(product.pax_num)) {
                pax_num_rl.setVisibility(View.VISIBLE);
                TextView pax_num_tv = (TextView) view.findViewById(R.id.pax_num_tv);
                pax_num_tv.setText("乘客人数：" + product.pax_num);
            } else {
                pax_num_rl.setVisibility(View.GONE);
            }
        } else {
            pax_num_rl.setVisibility(View.GONE);
        }

        //房间数  room_num_en_title
        RelativeLayout room_rl = (RelativeLayout) view.findViewById(R.id.room_rl);
        // The room count shows the English and Chinese titles joined by a slash, then the count,
        // for example "Rooms/房间：2".
        if (product.isAirHotel()) {
            if (StringUtil.isNotEmpty(product.room_num)) {
                room_rl.setVisibility(View.VISIBLE);
                TextView room_tv = (TextView) view.findViewById(R.id.room);
                room_tv.setText(String.format("%s/%s：%s", product.room_num_en_title, product.room_num_title, product.room_num));
            } else {
                room_rl.setVisibility(View.GONE);
            }
        } else {
            room_rl.setVisibility(View.GONE);
        }

        //房型/仓位
        RelativeLayout room_type_rl = (RelativeLayout) view.findViewById(R.id.room_type_rl);
        TextView room_type_rl_tv1 = (TextView) view.findViewById(R.id.room_type_rl_tv1);
        TextView room_type_rl_tv2 = (TextView) view.findViewById(R.id.room_type_rl_tv2);
        // When either room name exists, the container keeps its layout visibility and each line
        // hides itself separately. Each line gets an " x1" suffix. Only when both names are empty
        // is the whole row hidden.
        if (StringUtil.isNotEmpty(product.room_name) || StringUtil.isNotEmpty(product.en_room_name)) {
            if (StringUtil.isNotEmpty(product.en_room_name)) {
                room_type_rl_tv1.setText(String.format("%s x1", product.en_room_name));
                room_type_rl_tv1.setVisibility(View.VISIBLE);
            } else {
                room_type_rl_tv1.setVisibility(View.GONE);
            }
            if (StringUtil.isNotEmpty(product.room_name)) {
                room_type_rl_tv2.setText(String.format("%s x1", product.room_name));
                room_type_rl_tv2.setVisibility(View.VISIBLE);
            } else {
                room_type_rl_tv2.setVisibility(View.GONE);
            }
        } else {
            room_type_rl.setVisibility(View.GONE);
        }
        //出行人信息

        RelativeLayout tourist_quantity_rl = (RelativeLayout) view.findViewById(R.id.tourist_quantity_rl);
        ImageView tourist_quantity_forward_iv = (ImageView) view.findViewById(R.id.tourist_quantity_forward_iv);
        // The row is made clickable even when no listener gets attached below.
        tourist_quantity_rl.setClickable(true);
        TextView tourist_quantity = (TextView) view.findViewById(R.id.tourist_quantity);

        // A null or empty result hides the whole traveller row. The forward arrow is handled
        // separately, by the passenger check that follows.
        String quan = getQuantitiesString();

        if (quan != null && quan.length() > 0) {
            tourist_quantity.setText(quan);
        } else {
            tourist_quantity_rl.setVisibility(View.GONE);
        }
        // The click handler and the forward arrow depend on passengers, not quantities. A row can
        // therefore show counts with no arrow and no click action.
        if (passengers != null && passengers.size() > 0) {
            tourist_quantity_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qty = new Intent(getActivity(), QuantityActivity.class);
                    qty.putExtra("orderId", order.order_id);
                    // The order is placed in the shared DataProvider under "order" plus its id,
                    // the same id sent as the intent extra, rather than being sent through the
                    // Intent itself.
                    DataProvider.getInstance().put("order" + order.order_id, order);
                    startActivity(qty);
                }
            });
        } else {
            tourist_quantity_forward_iv.setVisibility(View.GONE);
        }

        //出发日期
        RelativeLayout tour_date_rl = (RelativeLayout) view.findViewById(R.id.tour_date_rl);
        TextView tour_date_en = (TextView) view.findViewById(R.id.tour_date_tv1);
        TextView tour_date = (TextView) view.findViewById(R.id.tour_date_tv2);
        // Without a start date the row is hidden. With one, the English line needs its own title
        // or it is hidden, and the Chinese line falls back to the bare date when its title is
        // missing.
        if (StringUtil.isNotEmpty(product.tour_date)) {
            if (StringUtil.isNotEmpty(product.tour_date_en_title)) {
                tour_date_en.setText(String.format("%s：%s", product.tour_date_en_title, product.tour_date));
            } else {
                tour_date_en.setVisibility(View.GONE);
            }
            if (StringUtil.isNotEmpty(product.tour_date_title)) {
                tour_date.setText(String.format("%s：%s", product.tour_date_title, product.tour_date));
            } else {
                tour_date.setText(product.tour_date);
            }
        } else {
            tour_date_rl.setVisibility(View.GONE);
        }
        //结束日期，没有时隐藏控件
        RelativeLayout tour_end_date_rl = (RelativeLayout) view.findViewById(R.id.tour_end_date_rl);
        TextView tour_end_date_en = (TextView) view.findViewById(R.id.tour_end_date_tv1);
        TextView tour_end_date = (TextView) view.findViewById(R.id.tour_end_date_tv2);
        // Same rules as the start date, applied to the end date and its titles.
        if (StringUtil.isNotEmpty(product.tour_end_date)) {
            if (StringUtil.isNotEmpty(product.tour_end_date_en_title)) {
                tour_end_date_en.setText(String.format("%s：%s", product.tour_end_date_en_title, product.tour_end_date));
            } else {
                tour_end_date_en.setVisibility(View.GONE);
            }
            if (StringUtil.isNotEmpty(product.tour_end_date_title)) {
                tour_end_date.setText(String.format("%s：%s", product.tour_end_date_title, product.tour_end_date));
            } else {
                tour_end_date.setText(product.tour_end_date);
            }
        } else {
            tour_end_date_rl.setVisibility(View.GONE);
        }
        //出发地点
        RelativeLayout departure_info_rl = (RelativeLayout) view.findViewById(R.id.departure_point_rl);
        TextView departure_info1 = (TextView) view.findViewById(R.id.departure_point_tv1);
        TextView departure_info2 = (TextView) view.findViewById(R.id.departure_point_tv2);
        // Each departure line needs both its title and its value, joined with an ASCII colon. A
        // missing English pair hides only the first line, while a missing Chinese pair hides the
        // whole row.
        if (StringUtil.isNotEmpty(product.departure_en_title) && StringUtil.isNotEmpty(product.en_departure)) {
            String di1 = product.departure_en_title + ":" + product.en_departure;
            departure_info1.setText(di1);
        } else {
            departure_info1.setVisibility(View.GONE);
        }
        if (StringUtil.isNotEmpty(product.departure_title) && StringUtil.isNotEmpty(product.departure)) {
            String di2 = product.departure_title + ":" + product.departure;
            departure_info2.setText(di2);
        } else {
            departure_info_rl.setVisibility(View.GONE);
        }

        //优惠信息
        LinearLayout special_ll = (LinearLayout) view.findViewById(R.id.special_ll);
        // Each special with English or Chinese text gets its own inflated item view. Specials with
        // neither are skipped, so the list may end up empty.
        if (specials != null && specials.length > 0) {
            for (HTSpecial special : specials) {
                if (StringUtil.isNotEmpty(special.special) || StringUtil.isNotEmpty(special.en_special)) {
                    //动态添加优惠信息项
                    RelativeLayout special_item_rl = (RelativeLayout) getActivity().getLayoutInflater().
                            inflate(R.layout.order_special_info_layout, null, false);

                    TextView special_en_tv = (TextView) special_item_rl.findViewById(R.id.special_description_tv1);
                    TextView special_cn_tv = (TextView) special_item_rl.findViewById(R.id.special_description_tv2);
                    // Starts empty so that StringUtil.isEmpty below hides the English line when
                    // en_special is blank; a title with no text is never shown alone.
                    String special_en = "";
                    if (StringUtil.isNotEmpty(special.en_special)) {
                        if (StringUtil.isNotEmpty(special.special_en_title)) {
                            special_en = special.special_en_title + "：" + special.en_special;
                        } else {
                            special_en = special.en_special;
                        }
                    }
                    if (StringUtil.isEmpty(special_en)) {
                        special_en_tv.setVisibility(View.GONE);
                    } else {
                        special_en_tv.setText(special_en);
                    }
                    String special_cn = "";
                    if (StringUtil.isNotEmpty(special.special)) {
                        if (StringUtil.isNotEmpty(special.special_title)) {
                            special_cn = special.special_title + "：" + special.special;
                        } else {
                            special_cn = special.special;
                        }
                    }
                    if (StringUtil.isEmpty(special_cn)) {
                        special_cn_tv.setVisibility(View.GONE);
                    } else {
                        special_cn_tv.setText(special_cn);
                    }

                    // Items are inflated with a null parent and attached here, in array order.
                    special_ll.addView(special_item_rl);
                }
            }
        }

        //订单状态
        RelativeLayout order_status_rl = (RelativeLayout) view.findViewById(R.id.reserve_information_rl);
        TextView order_status_name = (TextView) view.findViewById(R.id.reserve_information_tv1);
        // The status name is drawn in fake bold through the text paint; with no name the whole
        // status block is hidden.
        if (StringUtil.isNotEmpty(order.status_name)) {
            order_status_name.setText(order.status_name);
            TextPaint tp = order_status_name.getPaint();
            tp.setFakeBoldText(true);
        } else {
            order_status_rl.setVisibility(View.GONE);
        }

        //订单状态描述
        order_status_info = (TextView) view.findViewById(R.id.reserve_information_tv2);
        // getPrivarelInfo runs twice here. On the fallback path it returns an empty string and has
        // already hidden order_status_info, so the else branch only repeats that.
        if (getPrivarelInfo().length() > 0) {
            order_status_info.setText(getPrivarelInfo());
        } else {
            order_status_info.setVisibility(View.GONE);
        }
        // Checked after the status name has been set up, so a shipped order hides the status block
        // whatever the earlier checks decided. status_id is stored as a string and parsed here.
        if (Integer.parseInt(order.status_id) == HTOrder.ORDER_SHIPPED) {
            order_status_rl.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Picks one message from the order state, checking needPay first, then payedButNotShipped,
     * then status 8. The paid-but-not-shipped message inserts the order id and shipping_desc. Any
     * other state returns an empty string and hides the description view.
     */
    private String getPrivarelInfo() {
        String privarelInfo = "";
        if (order.needPay()) {
            privarelInfo = "如果您对商品或者支付有任何疑问，可拨打乐游客服电话，将有乐游服务专员为您解答！";
        } else if (order.payedButNotShipped()) {
            privarelInfo = "您的订单 " + order.order_id + " 已下单成功，" + order.shipping_desc + "，如有问题，请拨打客服电话。";
        } else if (order.getStatus() == 8) {
            privarelInfo = "我们已收到您的退订申请，订单已进入退订审核流程，预计3个工作日确认。退订申请通过后，退款将在一周内以原支付方式退回至您的账户。";
        } else {
            // This side effect requires order_status_info to be assigned before the first call.
            order_status_info.setVisibility(View.GONE);
        }
        return privarelInfo;
    }

    /**
     * Returns null when quantities is null, and otherwise a possibly empty string. An entry counts
     * only when its qty is non-empty and not "0" and it has at least one name.
     */
    private String getQuantitiesString() {
        String s;
        if (quantities == null) {
            s = null;
        } else {
            int count = 0;
            StringBuilder qua = new StringBuilder();
            for (HtQuantities quantity : quantities) {
                // Example: entries (A/甲, 2), (B only, qty 0), (C only, 1), (D/丁, 3). A is appended
                // at count 0, B is skipped without advancing count, C at count 1, and D at count 2
                // gets "\n\n" first. The result is "A/甲:2    C:1    " then a blank line, then
                // "D/丁:3    ".
                if (StringUtil.isNotEmpty(quantity.qty) && !"0".equals(quantity.qty) && (StringUtil.isNotEmpty(quantity.en_name) || StringUtil.isNotEmpty(quantity.cn_name))) {
                    // two entries per line
                    if (count > 0 && count % 2 == 0) {
                        qua.append("\n\n");
                    }
                    // The three branches are mutually exclusive. Both names give "en/cn:qty",
                    // while a single name gives "name:qty", and each entry ends with four spaces.
                    if (StringUtil.isNotEmpty(quantity.en_name) && StringUtil.isNotEmpty(quantity.cn_name)) {
                        qua.append(quantity.en_name).append("/").append(quantity.cn_name).append(":").append(quantity.qty).append("    ");
                    }
                    if (StringUtil.isEmpty(quantity.en_name) && StringUtil.isNotEmpty(quantity.cn_name)) {
                        qua.append(quantity.cn_name).append(":").append(quantity.qty).append("    ");
                    }
                    if (StringUtil.isNotEmpty(quantity.en_name) && StringUtil.isEmpty(quantity.cn_name)) {
                        qua.append(quantity.en_name).append(":").append(quantity.qty).append("    ");
                    }
                    // count advances only for entries that were written, so the line break falls
                    // after every second shown entry and not after every second array element.
                    ++count;
                }
            }
            // Trailing spaces from the last entry stay in the returned string.
            s = qua.toString();
        }
        return s;
    }
}
