/*
 * Builds the booking quantity panel for one product. initPaxFragments adds one child row per
 * ticket type, in sorted ticket-id order, into a single container. Depending on the product detail
 * type, it also adds either a room row or a traveller-count row. Every plus or minus tap goes
 * through a listener to tryChangePaxQty, tryChangeRoomNum or tryChangePaxNum, which check limits
 * and then refresh the rows and totals. Quantities live in the data holder's ticketQtyMap, which
 * every ticket row shares by reference, while ticketPriceMap is rebuilt on each subtotal. Totals,
 * room and traveller counts are written back to the holder, and the subtotal is pushed to the buy
 * button of ProductDetailActivity.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.models.HTTicketType;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookingPaxFragment extends ProductBookingSubFragment {

    /**
     * Key used to fetch the shared product data holder from DataProvider; it must be assigned
     * before initPaxFragments runs.
     */
    public String productId;
    private HTProductDataHolder productDataHolder;
    public BookingPaxNumItemFragment paxNumItemFragment;
    private ArrayList<BookingPaxItemFragment> paxItemFragments;
    private BookingRoomItemFragment roomItemFragment;
    /**
     * Same map object as productDataHolder.ticketQtyMap, so writes here change the holder's
     * quantities and are seen by every ticket row.
     */
    private Map<String, Integer> ticketQtyMap;
    /**
     * Per ticket id, the price entry (keys price and orig_price) chosen for its current quantity.
     * updateSubTotal clears and refills it in place, and the ticket rows share it by reference.
     */
    private Map<String, Map<String, String>> ticketPriceMap;
    /**
     * Tiered prices for the selected special: ticket id, then quantity step as a string, then a
     * price entry. Only updatePriceMap sets it, and it may stay null.
     */
    private Map<String, Map<String, Map<String, String>>> priceMap;
    /**
     * Lowest room count allowed for the current quantities, recomputed by updateRoom;
     * tryChangeRoomNum refuses any choice below it.
     */
    private int minRoomNum = 1;
    public int roomNumChoose = 1;
    private int paxNumChoose = 1;
    /**
     * Surcharge for unfilled room places, added to both the subtotal and the market total; it
     * stays zero while updateRoom has not run.
     */
    public int roomDiffPrice = 0;
    /**
     * Set after an error toast so repeated failing taps do not stack more toasts; only the next
     * accepted quantity change clears it.
     */
    private boolean errorDisplayed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.product_booking_pax_fragment, container, false);

        return this.view;
    }

    /**
     * Runs once productId is set, and updateView depends on the holder and row list it creates.
     * Each ticket row receives this fragment's own qty and price map objects, so later in-place
     * changes reach it without reassignment.
     */
    public void initPaxFragments() {
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        this.ticketQtyMap = productDataHolder.ticketQtyMap;
        // Starts empty; a row whose ticket id has no entry yet shows price 0 until updateSubTotal
        // fills it.
        this.ticketPriceMap = new HashMap<>();
        paxItemFragments = new ArrayList<>(2);

        FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();

        List<String> ticketIds = new ArrayList<>();
        ticketIds.addAll(productDataHolder.ticketTypeMap.keySet());
        // Sorting the ids fixes the row order independently of the key-set iteration order of the
        // ticket type map.
        Collections.sort(ticketIds);
        for (String ticketId : ticketIds) {
            BookingPaxItemFragment paxItemFragment = new BookingPaxItemFragment();
            paxItemFragment.ticketType = productDataHolder.ticketTypeMap.get(ticketId);
            paxItemFragment.priceMap = this.ticketPriceMap;
            paxItemFragment.qtyMap = this.ticketQtyMap;
            // Each row's listeners carry its ticket id, so a tap changes only that ticket's count.
            paxItemFragment.increaseListener = new IncreaseClickListener(ticketId);
            paxItemFragment.decreaseListener = new DecreaseClickListener(ticketId);
            fragmentTransaction.add(R.id.product_booking_pax_fragment, paxItemFragment);
            paxItemFragments.add(paxItemFragment);
        }

        // Type "15" adds a room row, and the holder's traveller count is seeded from paxNumChoose
        // at this point.
        if (productDataHolder.productDetail.type.equals("15")) {
            this.roomItemFragment = new BookingRoomItemFragment();
            roomItemFragment.increaseListener = new IncreaseRoomListener();
            roomItemFragment.decreaseListener = new DecreaseRoomListener();
            productDataHolder.paxNum = paxNumChoose;
            fragmentTransaction.add(R.id.product_booking_pax_fragment, this.roomItemFragment);
        }

        // Type "10" adds the traveller-count row; otherwise paxNumItemFragment stays null, which
        // updatePaxNum checks.
        if (productDataHolder.productDetail.type.equals("10")) {
            this.paxNumItemFragment = new BookingPaxNumItemFragment();
            paxNumItemFragment.increaseListener = new IncreasePaxNumListener();
            paxNumItemFragment.decreaseListener = new DecreasePaxNumListener();
            fragmentTransaction.add(R.id.product_booking_pax_fragment, this.paxNumItemFragment);
        }
        // The whole batch of rows is committed at once, or not at all when the activity is
        // finishing; commitAllowingStateLoss lets it run even after state has been saved.
        if (!activity.isFinishing()) {
            fragmentTransaction.commitAllowingStateLoss();
        }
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
     * Order matters. The traveller count is read from the holder first, then the price tiers are
     * loaded, then a subtotal fills ticketPriceMap before the rows read it. The room check may
     * change roomDiffPrice, so the subtotal is computed again at the end.
     */
    @Override
    public void updateView() {
        this.updatePaxNum();
        this.updatePriceMap();
        this.updateSubTotal();
        for (BookingPaxItemFragment subFragment : this.paxItemFragments) {
            subFragment.priceMap = this.ticketPriceMap;
            subFragment.qtyMap = this.ticketQtyMap;
            subFragment.updateView();
        }
        if (productDataHolder.productDetail.type.equals("15")) {
            this.updateRoom();
        }
        this.updateSubTotal();
    }

    /**
     * Without a price plan and a selected special, priceMap keeps its old value, which is null on
     * the first call, so the following getShowPrice falls back to the placeholder price.
     */
    public void updatePriceMap() {
        if (productDataHolder.currentPricePlan != null && productDataHolder.getSelectedSpecialId() != null) {
            priceMap = productDataHolder.currentPricePlan.getPriceMapBySpecialId(productDataHolder.getSelectedSpecialId());
        } else {
            // With no plan or no selected special, the product id is reported to both analytics
            // services and a long toast asks the user to order through customer service.
            umengEvent.put("product", StringUtil.arg2String(productId));
            UmengEvent.postUmengEvent(UmengEvent.PRODUCTPAXCRASH, umengEvent);
            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTPAXCRASH, "product", productId);
            Toast.makeText(getContext(), "该商品异常，请联系客服下单", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the holder's traveller count into this fragment and the count row; it does nothing
     * when no count row was created.
     */
    public void updatePaxNum() {
        if (paxNumItemFragment != null) {
            this.paxNumChoose = productDataHolder.paxNum;
            this.paxNumItemFragment.roomChoiceNum = productDataHolder.paxNum;
            this.paxNumItemFragment.updateView();
        }
    }

    /**
     * Expects entries for ticket ids "2" and "3" in ticketQtyMap. The first is counted against the
     * two-per-room limit, and both together against the three-per-room limit.
     */
    public void updateRoom() {
        int bigNum = ticketQtyMap.get("2");
        int littleNum = ticketQtyMap.get("3");
        // at most two adults, or three people in total, per room
        double num_1 = (double) bigNum / 2;
        double num_2 = (double) (bigNum + littleNum) / 3;
        // Example: 3 and 2 give ceil(1.5)=2 and ceil(5/3)=2, so at least 2 rooms. With 5 and 0,
        // the result is max(3, 2)=3.
        minRoomNum = (int) Math.max(Math.ceil(num_1), Math.ceil(num_2));
        // A manual choice above the minimum is kept; only a choice below it is raised.
        if (roomNumChoose < minRoomNum) {
            roomNumChoose = minRoomNum;
        }
        this.roomItemFragment.roomChoiceNum = roomNumChoose;

        // Each room counts as two places, and each empty place costs single_room_diff_price.
        // Example: 2 rooms holding 3 people leave 1 place, so roomDiffPrice is 1 ×
        // single_room_diff_price. Both branches recompute the subtotal so the new surcharge
        // reaches the totals and the buy button.
        if (roomNumChoose * 2 - bigNum - littleNum > 0) {
            roomDiffPrice = (roomNumChoose * 2 - bigNum - littleNum) * productDataHolder.currentPricePlan.single_room_diff_price;
            this.updateSubTotal();
        } else {
            roomDiffPrice = 0;
            this.updateSubTotal();
        }
        this.roomItemFragment.roomDiffPrice = roomDiffPrice;
        this.roomItemFragment.updateView();

    }

    /**
     * Sums price × qty and orig_price × qty over every ticket id, adds the room surcharge to both,
     * and stores totals and counts in the holder. It always reports the subtotal to the buy button
     * as bookable. Example: qty 2 at price 300 plus qty 1 at price 150 gives 750 before the
     * surcharge.
     */
    public void updateSubTotal() {
        int subTotal = 0;
        int marketTotal = 0;
        // Clearing in place keeps the same map object that the ticket rows hold.
        this.ticketPriceMap.clear();
        for (String ticketId : this.ticketQtyMap.keySet()) {
            int qty = this.ticketQtyMap.get(ticketId);
            Map<String, String> thePricesMap = this.getShowPrice(ticketId, qty);
            this.ticketPriceMap.put(ticketId, thePricesMap);
            // Prices are parsed from strings. A quantity of 0 adds nothing to the totals, though
            // getShowPrice still looks up the step-1 price for display.
            subTotal += Integer.valueOf(thePricesMap.get("price")) * qty;
            marketTotal += Integer.valueOf(thePricesMap.get("orig_price")) * qty;
        }

        subTotal += roomDiffPrice;
        marketTotal += roomDiffPrice;
        productDataHolder.subTotal = subTotal;
        productDataHolder.marketTotal = marketTotal;
        productDataHolder.roomNum = roomNumChoose;
        productDataHolder.paxNum = paxNumChoose;

        this.notifyProductActivity(true, subTotal);
    }

    // Picks the price step for the largest quantity not above qty; otherwise the first, last or cheapest step.
    private Map<String, String> getShowPrice(String ticketId, int qty) {
        // A zero or negative quantity is priced as one unit, so its row still shows a unit price.
        if (qty <= 0) {
            qty = 1;
        }
        Map<String, String> resultPriceMap = new HashMap<>();
        // Both prices start at the placeholder 99999, which is returned when no tiers exist for
        // the ticket.
        resultPriceMap.put("price", "99999");
        resultPriceMap.put("orig_price", "99999");
        if (this.priceMap != null && this.priceMap.containsKey(ticketId)) {

            boolean priceFound = false;
            // Walks down from qty to 1 looking for a step keyed by that exact count. Example: with
            // steps 1 and 4, qty 3 picks step 1 and qty 5 picks step 4.
            for (int i = qty; i > 0; i--) {
                if (priceMap.get(ticketId).containsKey(String.valueOf(i))) {
                    resultPriceMap = priceMap.get(ticketId).get(String.valueOf(i));
                    priceFound = true;
                    break;
                }
            }
            // Reached when no key from 1 to qty exists. Example: steps 2 and 5 with qty 1 fall
            // below the smallest step and take step 2.
            if (!priceFound) {
                Map<String, String> firstStepPriceMap = null;
                Map<String, String> lastStepPriceMap = null;
                // Scans every step for the smallest key, the largest key and the lowest price; the
                // cheapest search starts from the 99999 placeholder.
                int minQty = 9999;
                int maxQty = 0;
                Map<String, String> minPriceMap = resultPriceMap;
                for (String qtyStr : priceMap.get(ticketId).keySet()) {
                    Map<String, String> thePriceMap = priceMap.get(ticketId).get(qtyStr);
                    if (Integer.valueOf(qtyStr) < minQty) {
                        minQty = Integer.valueOf(qtyStr);
                        firstStepPriceMap = thePriceMap;
                    }
                    if (Integer.valueOf(qtyStr) > maxQty) {
                        maxQty = Integer.valueOf(qtyStr);
                        lastStepPriceMap = thePriceMap;
                    }
                    if (Integer.valueOf(thePriceMap.get("price")) < Integer.valueOf(minPriceMap.get("price"))) {
                        minPriceMap = thePriceMap;
                    }
                }
                // A quantity below the smallest step takes the first step, one above the largest
                // takes the last step, and anything else takes the cheapest step found.
                if (qty < minQty) {
                    resultPriceMap = firstStepPriceMap;
                } else if (qty > maxQty) {
                    resultPriceMap = lastStepPriceMap;
                } else {
                    resultPriceMap = minPriceMap;
                }
            }
        }
        return resultPriceMap;
    }

    /**
     * Applies the step to a copy of the quantities, so validateQty can judge the result without
     * touching ticketQtyMap. A result below zero is dropped silently. A failing check shows its
     * message once, until the next accepted change. An accepted change is written back and
     * refreshes everything.
     */
    public void tryChangePaxQty(String ticketId, int step) {
        Map<String, Integer> tmpQtyMap = new HashMap<>();
        StringBuffer errorSb = new StringBuffer();
        tmpQtyMap.putAll(this.ticketQtyMap);
        // The ticket id must already have an entry, since its current count is unboxed here.
        tmpQtyMap.put(ticketId, tmpQtyMap.get(ticketId) + step);
        if (tmpQtyMap.get(ticketId) >= 0) {
            if (this.validateQty(tmpQtyMap, errorSb)) {
                this.ticketQtyMap.put(ticketId, tmpQtyMap.get(ticketId));
                this.updateView();
                this.updateSubTotal();
                errorDisplayed = false;
            } else if (errorSb.length() > 0 && !errorDisplayed) {
                errorDisplayed = true;
                Toast.makeText(this.getContext(), errorSb.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the lower bound is enforced here. A choice below minRoomNum shows a toast naming that
     * minimum; otherwise updateRoom recomputes the surcharge and totals.
     */
    public void tryChangeRoomNum(int step) {
        if (roomNumChoose + step < minRoomNum) {
            Toast.makeText(this.getContext(), "所选房间数不能少于" + minRoomNum + "间", Toast.LENGTH_SHORT).show();
        } else {
            roomNumChoose = roomNumChoose + step;
            this.updateRoom();
        }
    }

    /**
     * The bounds start at 0 to 9 and are narrowed by each selected special's non-zero limits: the
     * smallest maximum and the largest minimum win. Example: specials with max 7, max 5 and min 2
     * give the range 2 to 5. An accepted count goes to the holder and the count row, which must
     * exist.
     */
    public void tryChangePaxNum(int step) {
        int maxNum = 9;
        int minNum = 0;
        for (HTSpecial special : productDataHolder.selectedSpecialList) {
            if (special.item_limit != null && special.item_limit.max_pax_num != 0) {
                maxNum = Math.min(maxNum, special.item_limit.max_pax_num);
            }
            if (special.item_limit != null && special.item_limit.min_pax_num != 0) {
                minNum = Math.max(minNum, special.item_limit.min_pax_num);
            }
        }
        if (paxNumChoose + step < minNum) {
            Toast.makeText(this.getContext(), "选择车型容纳人数不能少于" + minNum + "人", Toast.LENGTH_SHORT).show();
        } else if (paxNumChoose + step > maxNum) {
            Toast.makeText(this.getContext(), "选择车型容纳人数不能多于" + maxNum + "人", Toast.LENGTH_SHORT).show();
        } else {
            paxNumChoose = paxNumChoose + step;
            productDataHolder.paxNum = paxNumChoose;
            this.paxNumItemFragment.roomChoiceNum = paxNumChoose;
            this.paxNumItemFragment.updateView();
        }
    }

    /**
     * Returns false at the first failing rule and, when errorSb is given, appends one message for
     * it. Each ticket's count must be at least minPaxNum and, when maxPaxNum is positive, at most
     * that; the loop stops at the first breach. Then the total must fit the sale rule's max and
     * min.
     */
    public boolean validateQty(Map<String, Integer> qtyMap, StringBuffer errorSb) {
        boolean result = true;
        int allQty = 0;
        int independentQty = 0;
        boolean existDependentQtyZero = false;
        StringBuffer dependentTicketStr = new StringBuffer();
        for (String ticketId : qtyMap.keySet()) {
            HTTicketType ticketType = productDataHolder.ticketTypeMap.get(ticketId);
            int qty = qtyMap.get(ticketId);
            allQty += qty;
            if (ticketType.isIndependent()) {
                independentQty += qty;
            } else {
                if (qty > 0) {
                    // Each dependent ticket that is bought is appended with a trailing joiner
                    // character, which deleteCharAt strips from the end when the message is built.
                    dependentTicketStr.append(ticketType.cn_name).append("和");
                } else {
                    existDependentQtyZero = true;
                }
            }
            if (qty < ticketType.minPaxNum()) {
                result = false;
                if (errorSb != null) {
                    errorSb.append(ticketType.cn_name).append("不能小于").append(String.valueOf(ticketType.minPaxNum()));
                }
                break;
            } else if (qty > ticketType.maxPaxNum() && ticketType.maxPaxNum() > 0) {
                result = false;
                if (errorSb != null) {
                    errorSb.append(ticketType.cn_name).append("不能大于").append(String.valueOf(ticketType.maxPaxNum()));
                }
                break;
            }
        }
        if (result && allQty > productDataHolder.saleRule.getMaxNum()) {
            result = false;
            if (errorSb != null) {
                errorSb.append("最多可以购买的数量是").append(String.valueOf(productDataHolder.saleRule.getMaxNum()));
            }
        } else if (result && allQty < productDataHolder.saleRule.getMinNum()) {
            result = false;
            if (errorSb != null) {
                errorSb.append("最少需要购买的数量是").append(String.valueOf(productDataHolder.saleRule.getMinNum()));
            }
        } else if (result && independentQty == 0 && (productDataHolder.hasIndependentTicketType || existDependentQtyZero)) {
            result = false;
            if (errorSb != null) {
                if (dependentTicketStr != null && dependentTicketStr.length() > 0) {
                    errorSb.append("不能单独购买").append(dependentTicketStr.deleteCharAt(dependentTicketStr.length() - 1));
                } else {
                    errorSb.append("请重新打开商品选择");
                }
            }
        }
        return result;
    }


    /**
     * Only a ProductDetailActivity host gets the buy-button update; with any other host, the
     * totals live only in the holder.
     */
    private void notifyProductActivity(boolean canBooking, int subTotal) {
        if (getActivity() instanceof ProductDetailActivity) {
            ((ProductDetailActivity) getActivity()).updateBuyButton(canBooking, subTotal);
        }
    }

    /**
     * These listeners bind each row's buttons to a try method with a step of +1 or -1; the ticket
     * listeners also carry their ticket id.
     */
    class IncreaseClickListener implements View.OnClickListener {
        private String ticketId;

        public IncreaseClickListener(String ticketId) {
            this.ticketId = ticketId;
        }

        @Override
        public void onClick(View v) {
            BookingPaxFragment.this.tryChangePaxQty(ticketId, 1);
        }
    }

    class DecreaseClickListener implements View.OnClickListener {
        private String ticketId;

        public DecreaseClickListener(String ticketId) {
            this.ticketId = ticketId;
        }

        @Override
        public void onClick(View v) {
            BookingPaxFragment.this.tryChangePaxQty(ticketId, -1);
        }
    }

    class IncreaseRoomListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BookingPaxFragment.this.tryChangeRoomNum(1);
        }
    }

    class DecreaseRoomListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BookingPaxFragment.this.tryChangeRoomNum(-1);
        }
    }

    class IncreasePaxNumListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BookingPaxFragment.this.tryChangePaxNum(1);
        }
    }

    class DecreasePaxNumListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BookingPaxFragment.this.tryChangePaxNum(-1);
        }
    }
}
