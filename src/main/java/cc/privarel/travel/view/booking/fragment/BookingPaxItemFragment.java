/*
 * Shows one passenger's summary row in the booking form: a title, the passenger's name and an
 * arrow icon. The host sets passenger, index and listener before the view is created. onCreateView
 * wires the click listener and calls updateView, which the host can call again after edits.
 * updateView shows a prompt while the passenger fails validation and a filled label once it
 * passes.
 */
package cc.privarel.travel.view.booking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTPassenger;

/**
 * 旅客信息列表中单个旅客信息摘要Fragment
 */
public class BookingPaxItemFragment extends BaseFragment {
    private View view;
    /**
     * Attached to the whole row in initView, so it must be assigned before onCreateView; assigning
     * it later does not reach an existing view.
     */
    public View.OnClickListener listener;
    public HTPassenger passenger;

    public int index;           // 旅客的序号
    public int paxIndex;        // 旅客在旅客列表中的索引，与index无关

    public String productId;

    private TextView txtTitle;
    private TextView txtName;
    private ImageView pax_enter_iv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.booking_fragment_booking_pax_item,
                container, false);
        txtTitle = (TextView) view.findViewById(R.id.pax_title);
        txtName = (TextView) view.findViewById(R.id.pax_name);
        pax_enter_iv = (ImageView) view.findViewById(R.id.pax_enter);

        initView();
        return view;
    }

    private void initView() {
        view.setOnClickListener(listener);
        updateView();
        // Runs after updateView, so on first display the title is black whichever branch was
        // taken; later updateView calls on valid data leave it ht_black.
        txtTitle.setTextColor(getResources().getColor(R.color.black));
    }

    public void updateView() {
        String title = null;
        if (passenger.isLead) {
            title = "请填写主要出行人信息";
        } else if (passenger.ticketType.ticket_id
                .equals("1")) {
            title = "请填写出行人信息";
        } else {
            // For other ticket types the prompt joins the type's cn_name and index, e.g. index 2
            // yields "请填写" + cn_name + "2信息".
            title = "请填写" + passenger.ticketType.cn_name
                    + index + "信息";
        }

        if (!passenger.validateData(null)) {
            txtTitle.setText(title);
            txtName.setText(passenger.getName());
            pax_enter_iv.setImageResource(R.mipmap.booking_enter_black2);
        } else {
            String fillPaxTitle = null;
            if (passenger.isLead) {
                fillPaxTitle = "主要出行人";
            } else if (passenger.ticketType.ticket_id
                    .equals("1")) {
                fillPaxTitle = "出行人" + index;
            } else {
                fillPaxTitle = passenger.ticketType.cn_name
                        + index;
            }
            // Only the filled state clears the selection set by setViewSelect; a row whose data
            // still fails validation stays selected.
            view.setSelected(false);
            txtTitle.setTextColor(getResources().getColor(R.color.ht_black));
            txtTitle.setText(fillPaxTitle);
            txtName.setText(passenger.getName());
            pax_enter_iv.setImageResource(R.mipmap.booking_enter_black);
        }
    }

    public void setViewSelect() {
        view.setSelected(true);
    }
}
