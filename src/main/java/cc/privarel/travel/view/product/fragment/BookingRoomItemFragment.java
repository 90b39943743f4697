/*
 * Shows a room-count row in the booking form by reusing the passenger-item layout. It hides the
 * age range, multiply sign and price, swaps in a room icon, and wires the increase and decrease
 * buttons to listeners that the owner assigns. The owner changes roomChoiceNum and roomDiffPrice
 * and then calls updateView, which writes the count and switches the surcharge line between an
 * orange amount and a gray message. Validation always passes, with an empty error message.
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

public class BookingRoomItemFragment extends ProductBookingSubFragment {

    // UI references.
    private TextView txtPrice;
    private TextView txtQty;
    private ImageButton btnIncrease;
    private ImageButton btnDecrease;
    private TextView ticketDescriptionTxt;

    /**
     * Room count that updateView displays; it defaults to 1 and is changed only by outside code,
     * never by the buttons here.
     */
    public int roomChoiceNum = 1;
    /**
     * Surcharge amount: any value above 0 is shown in orange, while 0 or a negative value shows
     * the gray text.
     */
    public int roomDiffPrice = 0;

    /**
     * Must be assigned before onCreateView runs, because initView hands these listeners to the
     * buttons once; assigning them later does not rebind the buttons.
     */
    public View.OnClickListener increaseListener;
    public View.OnClickListener decreaseListener;

    public BookingRoomItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored in the inherited view field so that setEnabled in the base class can reach it.
        view = inflater.inflate(R.layout.product_booking_pax_item_fragment, container, false);

        initView();

        return view;
    }

    private void initView() {

        TextView ticketNameTxt = (TextView) view.findViewById(R.id.pax_ticket_name);
        ticketNameTxt.setText("房间数量");

        TextView ticketAgeRangeTxt = (TextView) view.findViewById(R.id.pax_ticket_range);
        ticketAgeRangeTxt.setVisibility(View.GONE);

        ticketDescriptionTxt = (TextView) view.findViewById(R.id.ticket_description);
        ticketDescriptionTxt.setTextColor(getResources().getColor(R.color.ht_order_orange));
        // Placeholder text that stays until updateView is first called.
        ticketDescriptionTxt.setText("需要补交单房差");

        ImageView multiplyIconImg = (ImageView) view.findViewById(R.id.pax_multiply_sign);
        multiplyIconImg.setVisibility(View.GONE);

        btnIncrease = (ImageButton) view.findViewById(R.id.pax_increase_button);
        btnIncrease.setOnClickListener(increaseListener);

        btnDecrease = (ImageButton) view.findViewById(R.id.pax_decrease_button);
        btnDecrease.setOnClickListener(decreaseListener);

        txtPrice = (TextView) view.findViewById(R.id.pax_price_txt);
        txtPrice.setVisibility(View.GONE);

        txtQty = (TextView) view.findViewById(R.id.pax_qty_txt);

        ImageView paxIcon = (ImageView) view.findViewById(R.id.pax_icon);
        paxIcon.setImageResource(R.mipmap.hotel_room);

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
     * Must only be called after onCreateView, because the text views it writes are looked up
     * there.
     */
    @Override
    public void updateView() {
        // Concatenating with "" turns the int into its decimal text, e.g. 2 becomes "2".
        txtQty.setText("" + roomChoiceNum);

        if(roomDiffPrice > 0) {
            ticketDescriptionTxt.setTextColor(getResources().getColor(R.color.ht_order_orange));
            // For example, a roomDiffPrice of 300 shows the label followed by "￥300".
            ticketDescriptionTxt.setText("需要补交单房差： ￥" + roomDiffPrice);
        } else {
            ticketDescriptionTxt.setTextColor(getResources().getColor(R.color.ht_dark_gray));
            ticketDescriptionTxt.setText("不需要补交单房差");
        }
    }
}
