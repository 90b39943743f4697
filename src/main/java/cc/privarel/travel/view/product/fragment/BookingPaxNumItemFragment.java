/*
 * Reuses the ticket row layout as a traveller-count row. The name is fixed, and the age range,
 * multiply sign, price and description are hidden while the icon is swapped, leaving only the
 * count and the plus and minus buttons. The parent sets both listeners before the view is built,
 * writes roomChoiceNum, then calls updateView to show it. All bounds checks live in the parent.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;

public class BookingPaxNumItemFragment extends ProductBookingSubFragment {

    /**
     * Count shown by updateView; the parent writes it from paxNumChoose or from the holder's
     * paxNum.
     */
    public int roomChoiceNum = 1;
    /**
     * Attached in initView, so these must be set before the view is created.
     */
    public View.OnClickListener increaseListener;
    public View.OnClickListener decreaseListener;
    private TextView txtPrice;
    private TextView txtQty;
    private ImageButton btnIncrease;
    private ImageButton btnDecrease;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.product_booking_pax_item_fragment, container, false);
        this.initView();

        return this.view;
    }

    private void initView() {
        TextView ticketName = (TextView) view.findViewById(R.id.pax_ticket_name);
        ticketName.setText("出行人数");

        TextView ticketAgeRangeTxt = (TextView) view.findViewById(R.id.pax_ticket_range);

        ticketAgeRangeTxt.setVisibility(View.GONE);
        // A local named view shadows the field here, so the later lookups use this.view
        // explicitly.
        View view = this.view.findViewById(R.id.pax_multiply_sign);
        view.setVisibility(View.GONE);

        this.btnIncrease = (ImageButton) this.view.findViewById(R.id.pax_increase_button);
        this.btnIncrease.setOnClickListener(increaseListener);

        this.btnDecrease = (ImageButton) this.view.findViewById(R.id.pax_decrease_button);
        this.btnDecrease.setOnClickListener(decreaseListener);

        this.txtPrice = (TextView) this.view.findViewById(R.id.pax_price_txt);
        // The price text is hidden because this row carries no per-unit price.
        txtPrice.setVisibility(View.GONE);
        this.txtQty = (TextView) this.view.findViewById(R.id.pax_qty_txt);
        ImageView icon = (ImageView) this.view.findViewById(R.id.pax_icon);
        icon.setImageResource(R.mipmap.booking_pax_black);
        TextView ticketDescription = (TextView) this.view.findViewById(R.id.ticket_description);
        ticketDescription.setVisibility(View.GONE);

        this.updateView();
    }

    @Override
    public boolean checkValidate() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }

    /**
     * Requires initView to have run, since txtQty is assigned there.
     */
    @Override
    public void updateView() {

        txtQty.setText("" + String.valueOf(roomChoiceNum));

    }

}
