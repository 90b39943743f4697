/*
 * Builds the payment-method picker at the bottom of the order form, with one child item fragment
 * per entry of PaymentMethod.allPaymentMethodList. The chosen method lives in the product's
 * HTProductDataHolder, looked up by productId, which must be set before the view is created. Items
 * send clicks back here, and this fragment stores the clicked method in the holder and refreshes
 * every item's selected state.
 */
package cc.privarel.travel.view.booking.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.payment.PaymentMethod;
import cc.privarel.travel.util.DataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 结束订购表单中，最下方支付方式选择Fragment
 */
public class BookingPaymentMethodFragment extends BaseFragment implements
        View.OnClickListener {
    private View view;
    public String productId;

    // 订单数据类
    private HTProductDataHolder productDataHolder;

    private List<BookingPaymentMethodItemFragment> itemFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(
                R.layout.booking_fragment_booking_payment_method, container,
                false);
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        // Item fragments are created and added only the first time this instance builds its view;
        // later onCreateView calls reuse the list instead of adding duplicates.
        if (itemFragments == null) {
            itemFragments = new ArrayList<>();
            initView();
        }
        // Each view creation resets the holder to the first listed method, matching the item
        // flagged initialSelected; an empty method list makes get(0) throw.
        productDataHolder.selectedPaymentMethod = PaymentMethod.allPaymentMethodList.get(0);
        return view;
    }

    private void initView() {
        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();
        boolean first = true;
        for (PaymentMethod paymentMethod : PaymentMethod.allPaymentMethodList) {
            BookingPaymentMethodItemFragment itemFragment = new BookingPaymentMethodItemFragment();
            itemFragment.paymentMethod = paymentMethod;
            itemFragment.listener = this;
            itemFragment.initialSelected = first;
            first = false;
            itemFragments.add(itemFragment);
            transaction.add(R.id.booking_payment_method_container,
                    itemFragment);
        }
        transaction.commit();
    }

    public void updateView() {
        for (BookingPaymentMethodItemFragment itemFrag : itemFragments) {
            // Matched on the method field rather than object identity.
            itemFrag.getView().setSelected(
                    itemFrag.paymentMethod.method.equals(productDataHolder.selectedPaymentMethod.method));
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < itemFragments.size(); i++) {
            // Items register this fragment on their root view, so the clicked view is compared
            // with each item's root; if none matches, the selection stays but updateView still
            // runs.
            if (itemFragments.get(i).getView() == v) {
                productDataHolder.selectedPaymentMethod = itemFragments.get(i).paymentMethod;
                break;
            }
        }
        updateView();
    }
}
