/*
 * Builds one BookingPaxItemFragment per passenger a booking needs. Passengers come from the
 * holder's ticketQtyMap: package tickets are split into their sub-tickets multiplied by quantity,
 * and the holder's pax rule decides which passenger is the lead and which fields each one gets.
 * The item list is cached in DataProvider under "paxItemFragments" plus productId. On first
 * creation initView builds it from initPaxInfo; later creations go through initPaxChangeView,
 * which keeps existing passengers of a matching ticket id. validate reads paxInfoList, and onClick
 * maps a tapped item to its position and opens PaxActivity.
 */
package cc.privarel.travel.view.booking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTPassenger;
import cc.privarel.travel.models.HTPaxMeta;
import cc.privarel.travel.models.HTPaxRule;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTTicketType;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.booking.activity.PaxActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookingPaxFragment extends BaseFragment implements View.OnClickListener {
    private View view;

    public String productId;

    private HTProductDataHolder productDataHolder;
    /**
     * Same list object as productDataHolder.paxInfoList; the change path clears and refills it in
     * place, so the holder always sees the current passengers.
     */
    private List<HTPassenger> paxInfoList;
    /**
     * Item fragments in display order, index-aligned with paxInfoList; the same list object is
     * kept in DataProvider across view recreations.
     */
    private List<BookingPaxItemFragment> itemFragments;

    /**
     * Rebuilt on each initPaxChangeView call and copied into itemFragments at its end.
     */
    private List<BookingPaxItemFragment> newitemFragments;
    /**
     * Passenger list rebuilt by initPaxChangeInfo from current ticket quantities, before items are
     * matched against it.
     */
    private List<HTPassenger> newPaxInfoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.booking_fragment_booking_pax, container, false);

        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        paxInfoList = productDataHolder.paxInfoList;
        // Null the first time a view is built for this productId, which picks the initView path.
        itemFragments = (List<BookingPaxItemFragment>) DataProvider.getInstance().get("paxItemFragments" + productId);

        if (itemFragments == null){
            initView();
        }else{
            initPaxChangeView();
        }

        // Stored after either path so the next view creation takes the change path; the change
        // path refills this same list object.
        DataProvider.getInstance().put("paxItemFragments" + productId, itemFragments);

        return this.view;
    }

    /**
     * Each new passenger takes over the first old item with the same ticket_id, keeping its
     * passenger data and both indices; that old item is then removed so it cannot match again. For
     * example, old items A(1), A(2), B(1) and new passengers A, A, A reuse both A items and give
     * the third A paxIndex 4 and index 3. The B item is dropped.
     */
    private void initPaxChangeView() {
        List<HTPassenger> tempNewPaxInfoList = new ArrayList<HTPassenger>();
        BookingPaxItemFragment mitemFragment ;
        initPaxChangeInfo();
        // New items are numbered on from the count of old items before any are removed. For
        // example, 3 old items give new paxIndex values starting at 4.
        int paxIndex = itemFragments.size() + 1;
        // Highest per-ticket index seen so far in this pass; a fresh item takes the next number
        // after it.
        Map<String,Integer> idxMap = new HashMap<>();
        newitemFragments = new ArrayList<BookingPaxItemFragment>();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (HTPassenger passenger: newPaxInfoList ){
            boolean flag = true;
            if (itemFragments.size() > 0){
                // reuse an existing item of the same ticket type, keeping its entered data
                for (BookingPaxItemFragment itemFragment: itemFragments) {
                    if(passenger.ticketType.ticket_id.equals(itemFragment.passenger.ticketType.ticket_id)){
                        mitemFragment = new BookingPaxItemFragment();
                        mitemFragment.productId = productId;
                        mitemFragment.passenger = itemFragment.passenger;
                        mitemFragment.listener = this;
                        mitemFragment.paxIndex = itemFragment.paxIndex;
                        mitemFragment.index = itemFragment.index;
                        idxMap.put(itemFragment.passenger.ticketType.ticket_id,itemFragment.index);
                        tempNewPaxInfoList.add(mitemFragment.passenger);
                        newitemFragments.add(mitemFragment);

                        // Removing inside the for-each is safe only because break follows at once,
                        // so the iterator is never advanced after the change.
                        itemFragments.remove(itemFragment);
                        flag=false;
                        break;
                    }
                }
            }
            if (flag){
                mitemFragment = new BookingPaxItemFragment();
                mitemFragment.productId = productId;
                mitemFragment.passenger = passenger;
                mitemFragment.listener = this;
                mitemFragment.paxIndex = paxIndex++;
                mitemFragment.index = 1;
                // If no earlier item of this ticket id came first in this pass, numbering for that
                // ticket restarts at 1.
                if (idxMap.get(passenger.ticketType.ticket_id)!=null){
                    mitemFragment.index=idxMap.get(passenger.ticketType.ticket_id)+1;
                }else {
                    mitemFragment.index = 1;
                }
                idxMap.put(passenger.ticketType.ticket_id,mitemFragment.index);
                tempNewPaxInfoList.add(passenger);
                newitemFragments.add(mitemFragment);

            }
        }

        for (BookingPaxItemFragment itemFragment: newitemFragments) {
            transaction.add(R.id.booking_pax_container, itemFragment);
        }

        transaction.commit();

        idxMap.clear();
        // paxInfoList now holds the passengers in the new order, so positions match the item list
        // built above.
        paxInfoList.clear();
        paxInfoList.addAll(tempNewPaxInfoList);

        // Refilled in place so the list cached in DataProvider stays current.
        itemFragments.clear();
        itemFragments.addAll(newitemFragments);

    }

    /**
     * Same expansion as initPaxInfo, but it fills newPaxInfoList. Its lead check reads
     * newPaxInfoList, so with lead-plus-others the first new passenger is the lead.
     */
    public void initPaxChangeInfo() {
        HTTicketType ticketType = null;
        Integer paxCount = null;

        Map<String, HTTicketType> realTicketMap = new LinkedHashMap<String, HTTicketType>();
        Map<String, Integer> realPaxQtyMap = new LinkedHashMap<String, Integer>();
        newPaxInfoList = new ArrayList<HTPassenger>();

        // Copied so that sub-ticket types added below do not change the holder's own map.
        realTicketMap.putAll(productDataHolder.ticketTypeMap);
        for (String ticketId : productDataHolder.ticketQtyMap.keySet()) {
            ticketType = realTicketMap.get(ticketId);
            paxCount = productDataHolder.ticketQtyMap.get(ticketId);

            if (ticketType.isPackage()) {
                for (Map subType : ticketType.package_rule) {
                    // A package of quantity 2 whose rule lists a sub-ticket with quantity "3" adds
                    // 6 to that sub-ticket's count, on top of any count already there. The
                    // quantity is parsed with Integer.valueOf, which throws NumberFormatException
                    // on non-numeric text.
                    realPaxQtyMap.put((String) subType.get("ticket_id"), paxCount * Integer.valueOf((String) subType.get("quantity")) + (realPaxQtyMap.containsKey((String) subType.get("ticket_id")) ? realPaxQtyMap.get((String) subType.get("ticket_id")) : 0));

                    // The sub-ticket type built from the nested map carries only its id, names and
                    // description.
                    HTTicketType tmpTicketType = simpleTicketTypeByMap((Map) subType.get("ticket_type"));
                    realTicketMap.put((String) subType.get("ticket_id"), tmpTicketType);
                }
            } else {
                realPaxQtyMap.put(ticketId, paxCount + (realPaxQtyMap.containsKey(ticketId) ? realPaxQtyMap.get(ticketId) : 0));
            }
        }

        HTPaxRule paxRule = productDataHolder.paxRule;

        // Iteration follows insertion order: ticketQtyMap order, with each package replaced by its
        // rule's sub-tickets.
        for (String ticketId : realPaxQtyMap.keySet()) {
            int qty = realPaxQtyMap.get(ticketId);
            ticketType = realTicketMap.get(ticketId);

            for (int i = 0; i < qty; i++) {
                boolean isLead = false;
                // Lead-only makes the first passenger the lead and returns after it, so exactly
                // one passenger is created. Lead-plus-others makes only the first the lead. With
                // neither rule, no passenger is the lead.
                if (paxRule.isNeedLeadOnly()) {
                    isLead = true;
                } else if (paxRule.isNeedLeadOthers()) {
                    if (newPaxInfoList.size() == 0) {
                        isLead = true;
                    } else {
                        isLead = false;
                    }
                }

                List<HTPaxMeta> metaList = new ArrayList<>();
                List<String> metaIdList = null;
                if (isLead) {
                    // The lead gets the rule's lead field ids; other passengers get the field ids
                    // for their ticket.
                    metaIdList = paxRule.lead_ids;
                } else {
                    metaIdList = paxRule.paxMetaIdsByTicketId(ticketId);
                }

                for (String metaId : metaIdList) {
                    // Each field id is looked up in paxMetaMap, so an id missing from that map
                    // adds a null entry.
                    metaList.add(productDataHolder.paxMetaMap.get(metaId));
                }

                HTPassenger passenger = new HTPassenger(ticketType, isLead);
                passenger.paxMetaList = metaList;


                newPaxInfoList.add(passenger);

                if (paxRule.isNeedLeadOnly()) {
                    return;
                }
            }
        }
    }

    /**
     * First-time path: builds passengers, then one item per passenger in the same order, all added
     * in a single child transaction.
     */
    private void initView() {
        itemFragments = new ArrayList<BookingPaxItemFragment>();

        initPaxInfo();

        // paxIndex is 1-based here, and initPaxChangeView continues from one past the item count,
        // which keeps this numbering.
        int paxIndex = 1;
        Map<String,Integer> idxMap = new HashMap<>();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (HTPassenger passenger: paxInfoList) {
            BookingPaxItemFragment itemFragment = new BookingPaxItemFragment();
            itemFragment.productId = productId;
            itemFragment.passenger = passenger;
            itemFragment.listener = this;
            itemFragment.paxIndex = paxIndex++;
            // Index counts per ticket while paxIndex counts overall: ticket ids A, A, B give
            // indices 1, 2, 1 and paxIndex 1, 2, 3.
            if (idxMap.get(passenger.ticketType.ticket_id)!=null){
                itemFragment.index=idxMap.get(passenger.ticketType.ticket_id)+1;

            }else {
                itemFragment.index = 1;
            }
            idxMap.put(passenger.ticketType.ticket_id,itemFragment.index);
            itemFragments.add(itemFragment);

            transaction.add(R.id.booking_pax_container, itemFragment);
        }

        transaction.commit();
    }

    /**
     * Appends to paxInfoList without clearing it. The lead-plus-others check reads the list's
     * size, so the first passenger becomes the lead only if the list is empty when this is called.
     * Expansion and rules otherwise match initPaxChangeInfo.
     */
    public void initPaxInfo() {
        HTTicketType ticketType = null;
        Integer paxCount = null;

        Map<String, HTTicketType> realTicketMap = new LinkedHashMap<String, HTTicketType>();
        Map<String, Integer> realPaxQtyMap = new LinkedHashMap<String, Integer>();

        realTicketMap.putAll(productDataHolder.ticketTypeMap);
        for (String ticketId : productDataHolder.ticketQtyMap.keySet()) {
            ticketType = realTicketMap.get(ticketId);
            paxCount = productDataHolder.ticketQtyMap.get(ticketId);

            if (ticketType.isPackage()) {
                for (Map subType : ticketType.package_rule) {
                    realPaxQtyMap.put((String) subType.get("ticket_id"), paxCount * Integer.valueOf((String) subType.get("quantity")) + (realPaxQtyMap.containsKey((String) subType.get("ticket_id")) ? realPaxQtyMap.get((String) subType.get("ticket_id")) : 0));

                    HTTicketType tmpTicketType = simpleTicketTypeByMap((Map) subType.get("ticket_type"));
                    realTicketMap.put((String) subType.get("ticket_id"), tmpTicketType);
                }
            } else {
                realPaxQtyMap.put(ticketId, paxCount + (realPaxQtyMap.containsKey(ticketId) ? realPaxQtyMap.get(ticketId) : 0));
            }
        }

        HTPaxRule paxRule = productDataHolder.paxRule;

        for (String ticketId : realPaxQtyMap.keySet()) {
            int qty = realPaxQtyMap.get(ticketId);
            ticketType = realTicketMap.get(ticketId);

            for (int i = 0; i < qty; i++) {
                boolean isLead = false;
                if (paxRule.isNeedLeadOnly()) {
                    isLead = true;
                } else if (paxRule.isNeedLeadOthers()) {
                    if (paxInfoList.size() == 0) {
                        isLead = true;
                    } else {
                        isLead = false;
                    }
                }

                List<HTPaxMeta> metaList = new ArrayList<>();
                List<String> metaIdList = null;
                if (isLead) {
                    metaIdList = paxRule.lead_ids;
                } else {
                    metaIdList = paxRule.paxMetaIdsByTicketId(ticketId);
                }

                for (String metaId : metaIdList) {
                    metaList.add(productDataHolder.paxMetaMap.get(metaId));
                }

                HTPassenger passenger = new HTPassenger(ticketType, isLead);
                passenger.paxMetaList = metaList;

                paxInfoList.add(passenger);

                if (paxRule.isNeedLeadOnly()) {
                    return;
                }
            }
        }
    }

    /**
     * Builds a partial ticket type from the package rule's nested map; the values are cast to
     * String, so a non-string value throws ClassCastException.
     */
    private HTTicketType simpleTicketTypeByMap(Map data) {
        HTTicketType ticketType = new HTTicketType();
        ticketType.ticket_id = (String)data.get("ticket_id");
        ticketType.cn_name = (String)data.get("cn_name");
        ticketType.en_name = (String)data.get("en_name");
        ticketType.description = (String)data.get("description");

        return ticketType;
    }


    /**
     * Asks every item to redraw, for example after a passenger is edited in PaxActivity.
     */
    public void updateView() {
        for (BookingPaxItemFragment itemFrag: itemFragments){
            itemFrag.updateView();
        }
    }

    /**
     * Marks only the first item whose passenger fails validation, in display order.
     */
    public void setSelect(){
        for (BookingPaxItemFragment itemFrag: itemFragments){
            if (!itemFrag.passenger.validateData(null)){
                itemFrag.setViewSelect();
                break;
            }
        }
    }

    /**
     * Stops at the first invalid passenger, so sbError gets messages from at most that one; an
     * empty list passes.
     */
    public boolean validate(StringBuilder sbError){
        boolean result = true;
        for (HTPassenger passenger: paxInfoList){
            if (!passenger.validateData(sbError)){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * v is matched against each item's root view. Its position i is sent as passenger_idx, which
     * works because itemFragments and paxInfoList share the same order. The result goes to the
     * activity with FLAG_PAX.
     */
    @Override
    public void onClick(View v) {
        for (int i=0; i< itemFragments.size(); i++){
            BookingPaxItemFragment fragment = itemFragments.get(i);
            if (fragment.getView() == v){
                Intent paxIntent = new Intent(getContext(), PaxActivity.class);
                paxIntent.putExtra("product_id", productId);
                paxIntent.putExtra("passenger_idx", i);
                getActivity().startActivityForResult(paxIntent, DataProvider.FLAG_PAX);
                getActivity().overridePendingTransition(R.anim.activity_right_show, R.anim.activity_right_hidden);
                break;
            }
        }

    }
}
