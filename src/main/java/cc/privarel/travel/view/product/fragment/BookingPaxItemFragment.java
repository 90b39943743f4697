/*
 * Shows one ticket type row: its name, optional age range and description, the per-unit price and
 * the current count, with plus and minus buttons wired to listeners supplied by the parent. The
 * parent sets ticketType, qtyMap, priceMap and both listeners before the view is created, and
 * calls updateView after it changes quantities. Both maps are the parent's own objects and are
 * read afresh on every refresh.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTTicketType;

import java.util.Map;

public class BookingPaxItemFragment extends ProductBookingSubFragment {

    public HTTicketType ticketType;
    public Map<String, Integer> qtyMap;
    public Map<String, Map<String, String>> priceMap;
    /**
     * Attached to the buttons once in initView, so assigning a new listener after the view is
     * built does not reach the buttons.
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
        ticketName.setText(ticketType.cn_name);

        TextView ticketAgeRangeTxt = (TextView) view.findViewById(R.id.pax_ticket_range);

        // An empty age-range text hides the line so no blank row is left.
        if (ticketType.getAgeRangeDesc().isEmpty()) {
            ticketAgeRangeTxt.setVisibility(View.GONE);
        } else {
            ticketAgeRangeTxt.setVisibility(View.VISIBLE);
            ticketAgeRangeTxt.setText(ticketType.getAgeRangeDesc());
        }

        TextView ticketDescriptionTxt = (TextView) view.findViewById(R.id.ticket_description);
        // A null or empty description hides its line the same way.
        if (ticketType.description == null || ticketType.description.isEmpty()) {
            ticketDescriptionTxt.setVisibility(View.GONE);
        } else {
            ticketDescriptionTxt.setVisibility(View.VISIBLE);
            ticketDescriptionTxt.setText(ticketType.description);
        }

        this.btnIncrease = (ImageButton) view.findViewById(R.id.pax_increase_button);
        this.btnIncrease.setOnClickListener(increaseListener);

        this.btnDecrease = (ImageButton) view.findViewById(R.id.pax_decrease_button);
        this.btnDecrease.setOnClickListener(decreaseListener);

        this.txtPrice = (TextView) view.findViewById(R.id.pax_price_txt);
        this.txtQty = (TextView) view.findViewById(R.id.pax_qty_txt);

        // Fills price and count immediately, using whatever the shared maps hold at creation time.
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

    @Override
    public void updateView() {
        // txtPrice is null until initView runs, so calls made before the view exists are ignored;
        // creating the view refreshes it anyway.
        if (this.txtPrice != null) {
            txtPrice.setText(this.getPrice());
            // The count is read from the shared qtyMap on each call, so it reflects the parent's
            // latest accepted change.
            txtQty.setText("" + String.valueOf(this.qtyMap.get(ticketType.ticket_id)));
        }
    }

    private String getPrice() {

        // A ticket not yet priced by the parent's subtotal shows "0" instead of a missing value.
        Map<String, String> map = priceMap.get(ticketType.ticket_id);
        return map != null ? map.get("price") : "0";
    }
}
