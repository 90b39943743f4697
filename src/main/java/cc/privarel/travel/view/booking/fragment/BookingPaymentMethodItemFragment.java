/*
 * Renders one payment method row, icon and title, inside the payment picker; the parent sets
 * paymentMethod, listener and initialSelected before adding it.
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
import cc.privarel.travel.payment.PaymentMethod;

/**
 * 支付方式项Fragment
 */
public class BookingPaymentMethodItemFragment extends BaseFragment {
    public PaymentMethod paymentMethod;
    public BookingPaymentMethodFragment listener;
    public boolean initialSelected;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(
                R.layout.booking_fragment_booking_payment_method_item,
                container, false);
        // Without a method the plain layout is returned with no icon, text, selection or click
        // handler.
        if (paymentMethod == null) {
            return view;
        }
        // logo is a drawable name resolved at runtime in this app's mipmap resources;
        // getIdentifier returns 0 when no such resource exists.
        int resID = getResources().getIdentifier(paymentMethod.logo, "mipmap",
                getContext().getPackageName());
        ((ImageView) view.findViewById(R.id.payment_method_item_icon))
                .setImageResource(resID);
        ((TextView) view.findViewById(R.id.payment_method_item_name))
                .setText(paymentMethod.title);
        view.setSelected(initialSelected);
        // Clicks on the row go to the parent, which identifies this item by its root view.
        view.setOnClickListener(listener);
        return view;
    }
}
