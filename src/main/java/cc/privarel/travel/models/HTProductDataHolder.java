/*
 * Holds one product's booking session: product detail and sale rules parsed from JSON, the user's
 * choices (date, specials, departure, ticket quantities, passengers, coupon, payment) and the
 * request maps built from them. updateSaleDataWithJson must run first, because it fills
 * pricePlanList, departureRuleList, ticketTypeMap and saleRule and seeds ticketQtyMap through
 * evaluateInitQty. setSelectedDate then narrows the price plan, the special combos and the
 * departures to that date. getSpecialListForGroup reads those narrowed lists to offer only choices
 * that can still form a combo. getOrderParameters and getCouponParameters read the whole state, so
 * every part they use must be set before they are called.
 */
package cc.privarel.travel.models;

import android.util.Log;

import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.PreferencesHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HTProductDataHolder implements Serializable {

    /* Json数据中的字段定义 */
    public HTGtaFiltrate filtrate;                      //筛选信息
    public HTProductDetail productDetail;               //产品详情信息

    public HTDateRule dateRule;                         //日期规则
    /**
     * Each combo carries a special_id and a group_info string; getSelectedSpecialId matches a
     * combo when group_info equals the '|'-joined specialWithGroup() values of the selected
     * specials.
     */
    public List<HTSpecialCombo> specialComboList = new ArrayList<>();           //时间组合
    public List<HTSpecialGroup> specialGroupList = new ArrayList<>();           //出发时间描述
    /**
     * Rebuilt as a new LinkedHashMap on every updateSaleDataWithJson call, so groups keep the
     * order in which their first special code arrived.
     */
    public Map<String, Map<String, HTSpecial>> specialMap;     //出发时间描述组，格式为{group_id: {special_code: special}}
    public List<HTDepartureRule> departureRuleList;     //集合地点list
    public Map<String, HTPaxMeta> paxMetaMap;           //乘员说明资料
    /**
     * Keys are ticket ids, the same ids used in ticketQtyMap and in a price plan's showPrices.
     */
    public LinkedTreeMap<String, HTTicketType> ticketTypeMap;           //票的性质乘员乘客的资料
    public HTPaxRule paxRule;                           //乘员乘客规则
    public HTSaleRule saleRule;                         //销售规则（内含最少购买数量）
    public List<HTPricePlan> pricePlanList;             //价格设定的信息

    public HTActivityInfo activityInfo;                 //产品活动信息
    public HTActivityRule activityRule;                 //活动的规则

    /* 变量定义 */
    public boolean hasIndependentTicketType;            //是否包含独立类型的票

    public int marketTotal;
    /**
     * Replaced by the room price in updateRoom; sent as sub_total and used as the base of the
     * coupon discount.
     */
    public int subTotal;
    /**
     * Sent as total in both parameter maps; no method here computes it.
     */
    public int paymentTotal;

    //用户选定的产品时间组合
    public HTSpecial getSelectedSpecial(String specialGroupId) {
        // Returns the first selected special in the given group, or null when that group has no
        // choice yet.
        for (HTSpecial special : selectedSpecialList) {
            if (special.group_id.equals(specialGroupId)) {
                return special;
            }
        }
        return null;
    }

    public void setSelectedSpecial(HTSpecial special) {
        HTSpecial oldSpecial = getSelectedSpecial(special.group_id);
        if (oldSpecial != null) {
            // Removing and re-inserting at the same index keeps the group's position, and so its
            // place in the joined group info string that the combo checks compare.
            int idx = selectedSpecialList.indexOf(oldSpecial);
            selectedSpecialList.remove(idx);
            selectedSpecialList.add(idx, special);
            //修正人数
            if (productDetail.type.equals("10")) {
                if (special.item_limit != null &&
                        (special.item_limit.min_pax_num != 0 || special.item_limit.max_pax_num != 0)) {

                    if (!validatePaxNum()) {
                        evaluateInitPaxNum();
                    }
                }
            }

        } else {
            // A group chosen for the first time is appended, so list order follows the order in
            // which groups were first picked.
            selectedSpecialList.add(special);
        }
    }


    /**
     * Rebuilt by filterPricePlanByTourDate; the two lists run in parallel, with one group_info
     * entry per date-valid combo.
     */
    private List<HTSpecialCombo> currentSpecialComboList = new ArrayList<>();
    private List<String> currentSpecialGroupInfoList = new ArrayList<>();

    public Date selectedDate;
    public HTPricePlan currentPricePlan;

    public void setSelectedDate(Date date) {
        selectedDate = date;
        filterPricePlanByTourDate();
        filterDepartureByTourDate();
    }

    /**
     * With no date chosen, today's date from DateHelper is used; the first plan in list order
     * whose isMatchDate passes becomes currentPricePlan.
     */
    public void filterPricePlanByTourDate() {
        Date date = selectedDate;
        if (date == null) {
            date = DateHelper.date();
        }

        //改变价格数据和specialComboList
        for (HTPricePlan plan : pricePlanList) {
            if (plan.isMatchDate(date)) {
                currentPricePlan = plan;
                break;
            }
        }

        // If currentPricePlan is null, the combo lists and the current selection are left as they
        // are.
        if (currentPricePlan != null) {
            // Only combos whose special_id the plan offers on this date are kept, in
            // specialComboList order.
            List<String> currentSpecialIdList = currentPricePlan.specialIdsByDate(date);
            currentSpecialComboList.clear();
            currentSpecialGroupInfoList.clear();

            for (HTSpecialCombo specialCombo : specialComboList) {
                if (currentSpecialIdList.contains(specialCombo.special_id)) {
                    currentSpecialComboList.add(specialCombo);
                    currentSpecialGroupInfoList.add(specialCombo.group_info);
                }
            }
            //检查已经选择的情况
            checkSelectedSpecial();
        }
    }


    public List<HTDepartureRule> currentDepartureRuleList = new ArrayList<>();
    public HTDepartureRule selectedDeparture;
    public HTContact contact;


    public void filterDepartureByTourDate() {
        Date date = selectedDate;
        if (date == null) {
            date = DateHelper.date();
        }

        // Refilled on every call; a chosen departure that is not among the matches for the new
        // date is dropped.
        currentDepartureRuleList.clear();
        for (HTDepartureRule departureRule : departureRuleList) {
            if (departureRule.isMatchDate(date)) {
                currentDepartureRuleList.add(departureRule);
            }
        }

        if (!currentDepartureRuleList.contains(selectedDeparture)) {
            selectedDeparture = null;
        }
    }

    /**
     * Joins the selection with '|' and keeps it only if it is a prefix of some date-valid
     * group_info. For example, the selection "A|B" stays when "A|B|C" is offered and is cleared
     * when only "A|C" is. An empty selection passes as soon as any group info exists.
     */
    private void checkSelectedSpecial() {
        StringBuilder specialCombo = new StringBuilder();
        for (HTSpecial special : selectedSpecialList) {
            specialCombo.append(special.specialWithGroup()).append("|");
        }
        if (specialCombo.length() >= 2) {
            specialCombo.deleteCharAt(specialCombo.length() - 1);
        }
        boolean valid = false;
        for (String specialGroupInfo : currentSpecialGroupInfoList) {
            if (specialGroupInfo.startsWith(specialCombo.toString())) {
                valid = true;
                break;
            }
        }

        if (!valid) {
            selectedSpecialList.clear();
        }
    }

    /**
     * Walks the groups in order and each group's codes, collecting the specials found in
     * specialMap and stamping each with its group's title. The stamp changes the shared HTSpecial
     * objects. Each group_id must have an entry in specialMap.
     */
    public ArrayList<HTSpecial> getCarSpecialListByGroupCodes() {
        ArrayList<HTSpecial> specialList = new ArrayList<>();
        if (specialGroupList != null && specialGroupList.size() > 0 &&
                specialMap != null && specialMap.size() > 0) {
            for (HTSpecialGroup group : specialGroupList) {
                for (String code : group.codes) {
                    if (specialMap.get(group.group_id).containsKey(code)) {
                        specialMap.get(group.group_id).get(code).special_group_title = group.title;
                        specialList.add(specialMap.get(group.group_id).get(code));
                    }
                }
            }
        }
        return specialList;
    }

    /**
     * Sent as room_num only when the product type is "18".
     */
    public int roomNum;
    public HtGtaRoomCategoryItem room;

    /**
     * Starts at 1 and is reset to 1 by evaluateInitPaxNum; sent as pax_num for type "10".
     */
    public int paxNum = 1;

    public List<HTSpecial> selectedSpecialList = new ArrayList<>();

    public void updateFiltrate(HTGtaFiltrate filtrateIn) {
        this.filtrate = filtrateIn;
    }

    /**
     * The room price replaces subTotal outright.
     */
    public void updateRoom(HtGtaRoomCategoryItem gtaRoom) {
        this.room = gtaRoom;
        subTotal = gtaRoom.price;
    }

    /**
     * The org.json object is turned into text and parsed again by fastjson into the model class.
     */
    public void updateProductDetailWithJson(JSONObject productDetailIn) {
        productDetail = JSON.parseObject(productDetailIn.toString(), HTProductDetail.class);
    }

    public void updateProductActivityInfoWithJson(JSONObject activityInfoIn) {
        activityInfo = JSON.parseObject(activityInfoIn.toString(), HTActivityInfo.class);
    }

    /**
     * Every section is read with optJSONObject or optString from the nested "data" object.
     */
    public void updateSaleDataWithJson(JSONObject saleData) {
        JSONObject data = saleData.optJSONObject("data");

        dateRule = JSON.parseObject(data.optString("date_rule"), HTDateRule.class);

        JSONObject specialData = data.optJSONObject("special_info");
        // specialMap is reset even when special_info is absent, while specialGroupList and
        // specialComboList then keep their earlier values.
        specialMap = new LinkedHashMap<>();
        if(specialData != null) {
            specialGroupList = JSON.parseArray(specialData.optString("groups"), HTSpecialGroup.class);
            specialComboList = JSON.parseArray(specialData.optString("specials"), HTSpecialCombo.class);
            List<HTSpecial> specialList = JSON.parseArray(specialData.optString("special_codes"), HTSpecial.class);
            // Groups the special codes as {group_id: {special_code: special}}; a repeated code
            // within a group overwrites the earlier entry.
            for(HTSpecial special : specialList) {
                if(specialMap.get(special.group_id) == null) {
                    specialMap.put(special.group_id, new HashMap<String, HTSpecial>());
                }
                specialMap.get(special.group_id).put(special.special_code, special);
            }
        }

        departureRuleList = JSON.parseArray(data.optString("departure_rule"), HTDepartureRule.class);
        paxMetaMap = JSON.parseObject(data.optString("pax_meta"),
                new TypeReference<Map<String, HTPaxMeta>>() {});
        ticketTypeMap = JSON.parseObject(data.optString("ticket_types"),
                new TypeReference<LinkedTreeMap<String, HTTicketType>>() {});

        paxRule = JSON.parseObject(data.optString("pax_rule"), HTPaxRule.class);
        saleRule = JSON.parseObject(data.optString("sale_rule"), HTSaleRule.class);
        pricePlanList = JSON.parseArray(data.optString("price_plan"), HTPricePlan.class);

        // Runs last because it needs the freshly parsed ticketTypeMap and saleRule.
        evaluateInitQty();
    }

    /* 实用方法 */
    public LinkedTreeMap<String, Integer> ticketQtyMap = new LinkedTreeMap<>();

    /**
     * Seeds each ticket with its minPaxNum and then tops the total up to saleRule's minimum.
     * Example: tickets "1" and "2" with minimum 0 and none independent both become 1, total 2.
     * With a sale minimum of 4, the shortfall of 2 goes to "1", giving "1"=3 and "2"=1.
     */
    private void evaluateInitQty() {
        hasIndependentTicketType = false;
        int origInitialNum = 0;

        List<String> ticketIds = new ArrayList<>();
        ticketIds.addAll(ticketTypeMap.keySet());
        // The sort is on strings, so "10" sorts before "2"; this fixes which ticket receives the
        // shortfall.
        Collections.sort(ticketIds);

        for (String ticketId : ticketIds) {
            HTTicketType ticketType = ticketTypeMap.get(ticketId);
            ticketQtyMap.put(ticketId, ticketType.minPaxNum());
            origInitialNum += ticketQtyMap.get(ticketId);

            if (ticketType.isIndependent()) {
                hasIndependentTicketType = true;
            }
        }
        // Without independent types, every ticket still at zero is raised to 1 and counted into
        // the total.
        if (!hasIndependentTicketType) {
            for (String ticketId : ticketIds) {
                if (ticketQtyMap.get(ticketId) == 0) {
                    ticketQtyMap.put(ticketId, 1);
                    origInitialNum += 1;
                }
            }
        }

        int orderAllowMinPaxNum = saleRule.getMinNum();
        if (origInitialNum < orderAllowMinPaxNum) {
            // The whole shortfall goes to the first eligible ticket in sorted order: the first
            // independent one, or the first ticket of any kind when none is independent.
            for (String ticketId : ticketIds) {
                HTTicketType ticketType = ticketTypeMap.get(ticketId);
                if (ticketType.isIndependent() || !hasIndependentTicketType) {
                    ticketQtyMap.put(ticketId, ticketQtyMap.get(ticketId) + orderAllowMinPaxNum - origInitialNum);
                    return;
                }
            }
        }
    }

    private void evaluateInitPaxNum() {
        paxNum = 1;
    }

    /**
     * Bounds start at 0..9 and are narrowed by each selected special's non-zero limits; a zero
     * limit means no bound. Example: max limits 6 and 4 with a min of 2 give the range 2..4, so a
     * paxNum of 5 fails. An empty selection gives 0..9.
     */
    public boolean validatePaxNum() {
        int maxNum = 9;
        int minNum = 0;
        for (HTSpecial special : selectedSpecialList) {
            if (special.item_limit != null && special.item_limit.max_pax_num != 0) {
                maxNum = Math.min(maxNum, special.item_limit.max_pax_num);
            }
            if (special.item_limit != null && special.item_limit.min_pax_num != 0) {
                minNum = Math.max(minNum, special.item_limit.min_pax_num);
            }
        }
        return paxNum <= maxNum && paxNum >= minNum;
    }

    /**
     * Returns the specials of one group, in the group's code order, that can extend the selections
     * made in earlier groups into some date-valid combo. It relies on filterPricePlanByTourDate
     * having set currentSpecialComboList and currentPricePlan.
     */
    public List<HTSpecial> getSpecialListForGroup(String specialGroupId) {
        List<HTSpecial> validSpecialList = new ArrayList<>();

        List<HTSpecial> sortedSpecialList = new ArrayList<>();
        HTSpecialGroup specialGroup = null;
        for (HTSpecialGroup group : specialGroupList) {
            if (group.group_id.equals(specialGroupId)) {
                specialGroup = group;
                break;
            }
        }

        if (specialGroup != null) {

            for (String specialCode : specialGroup.codes) {
                sortedSpecialList.add(specialMap.get(specialGroupId).get(specialCode));
            }

            List<HTSpecial> tmpSpecialList = new ArrayList<>();
            List<HTSpecial> prefixSelectedSpecialListWithout = new ArrayList<>();

            // Stops at the first selection in this group, so choices in this group and any later
            // ones do not constrain the candidates.
            for (HTSpecial special : selectedSpecialList) {
                if (special.group_id.equals(specialGroupId)) {
                    break;
                }
                prefixSelectedSpecialListWithout.add(special);
            }

            for (HTSpecial special : sortedSpecialList) {
                tmpSpecialList.clear();
                tmpSpecialList.addAll(prefixSelectedSpecialListWithout);
                tmpSpecialList.add(special);

                for (HTSpecialCombo specialCombo : currentSpecialComboList) {
                    if (specialCombo.allowCombo(tmpSpecialList)) {
                        // When the candidate completes a combo (same item count), that combo's
                        // prices are attached to the shared HTSpecial for display.
                        if (specialCombo.items.size() == tmpSpecialList.size()) {
                            special.showPrices = currentPricePlan.getShowPricesBySpecicalId(specialCombo.special_id);
                            special.showPricesSummary = getShowPricesSummary(special.showPrices);
                        }
                        validSpecialList.add(special);
                        break;
                    }
                }
            }

            return validSpecialList;
        }

        return validSpecialList;
    }

    public List<HTSpecial> getSpecialListForGroupReadOnly(String specialGroupId) {
        // Re-runs the filters with the date already chosen, so the current date choice is kept.
        setSelectedDate(selectedDate);
        return getSpecialListForGroup(specialGroupId);
    }

    /**
     * Each entry becomes unit, " ￥", price and four spaces; every ticket id in showPrices must
     * exist in ticketTypeMap.
     */
    private String getShowPricesSummary(Map<String, Integer> showPrices) {
        StringBuilder sb = new StringBuilder();
        for(String ticket_id : showPrices.keySet()) {
            sb.append(ticketTypeMap.get(ticket_id).getUnit()).append(" ￥").append(showPrices.get(ticket_id)).append("    ");
        }
        return sb.toString();
    }


    /**
     * Uses the same join as checkSelectedSpecial, so an empty selection yields "".
     */
    public String getSelectedSpecialGroupInfo() {
        StringBuilder sb = new StringBuilder();
        for (HTSpecial special : selectedSpecialList) {
            sb.append(special.specialWithGroup()).append("|");
        }
        if (sb.length() >= 2) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }


    /**
     * Compares against every combo, not only the date-filtered ones, and returns "" when none
     * matches exactly.
     */
    public String getSelectedSpecialId() {
        String selectedComboGroupInfo = getSelectedSpecialGroupInfo();

        for (HTSpecialCombo specialCombo : specialComboList) {
            if (specialCombo.group_info.equals(selectedComboGroupInfo)) {
                return specialCombo.special_id;
            }
        }

        return "";
    }

    /**
     * Row order is tour date (only when the date rule needs one and a date is set), then one row
     * per selected special under its group title, then the departure, then quantities under the
     * caller's title. Equal titles overwrite earlier rows.
     */
    public Map<String, String> getBookingPreviewInfo(String title) {
        Map<String, String> resultMap = new LinkedHashMap<>();

        if (dateRule.isNeedTourDate() && selectedDate != null) {
            resultMap.put(productDetail.description.tour_date_title,
                    DateHelper.dateToString(selectedDate));
        }

        for (HTSpecial special : selectedSpecialList) {
            for (HTSpecialGroup group : specialGroupList) {
                if (special.group_id.equals(group.group_id)) {
                    resultMap.put(group.title, special.cn_name);
                    break;
                }
            }
        }

        if (selectedDeparture != null) {
            resultMap.put(productDetail.description.departure_title, selectedDeparture.getSummary());
        }

        resultMap.put(title, getPaxQtyDesc());

        return resultMap;
    }

    /**
     * Same rows as the titled version, with a fixed label for the quantity row.
     */
    public Map<String, String> getBookingPreviewInfo() {
        Map<String, String> resultMap = new LinkedHashMap<>();

        if (dateRule.isNeedTourDate() && selectedDate != null) {
            resultMap.put(productDetail.description.tour_date_title,
                    DateHelper.dateToString(selectedDate));
        }

        for (HTSpecial special : selectedSpecialList) {
            for (HTSpecialGroup group : specialGroupList) {
                if (special.group_id.equals(group.group_id)) {
                    resultMap.put(group.title, special.cn_name);
                    break;
                }
            }
        }

        if (selectedDeparture != null) {
            resultMap.put(productDetail.description.departure_title, selectedDeparture.getSummary());
        }
        resultMap.put("购买数量", getPaxQtyDesc());

        return resultMap;
    }

    /**
     * Lists only tickets with a quantity above zero as "name × qty"; the trailing spaces are kept.
     */
    private String getPaxQtyDesc() {
        StringBuilder sb = new StringBuilder();
        for (String ticketId : ticketQtyMap.keySet()) {
            if (ticketQtyMap.get(ticketId) > 0) {
                sb.append(ticketTypeMap.get(ticketId).cn_name)
                        .append(" × ")
                        .append(String.valueOf(ticketQtyMap.get(ticketId)))
                        .append("  ");
            }
        }

        return sb.toString();
    }

    /**
     * Stores num for that ticket id as given, replacing any earlier quantity.
     */
    public void changePaxQtyDesc(String index, int num) {
        ticketQtyMap.put(index, num);
    }


    public List<HTPassenger> paxInfoList = new ArrayList<>();
    public cc.privarel.travel.payment.PaymentMethod selectedPaymentMethod;
    public HTCouponExt selectedCoupon;
    public HTCouponExt selectCoupon;

    /**
     * customer_id falls back to the fixed "47" when no account is logged in. passengers and
     * address become empty strings when the pax rule does not need them. selectedPaymentMethod,
     * paxRule and productDetail must be set before this is called.
     */
    public Map<String, Object> getOrderParameters() {
        Map<String, Object> orderParaMap = new HashMap<>();
        orderParaMap.put("customer_id", AccountManager.getInstance().isLogined() ? AccountManager.getInstance().currentAccount.getUserId() : "47");
        orderParaMap.put("product_id", productDetail.product_id);
        orderParaMap.put("tour_date", selectedDate != null ? DateHelper.dateToString(selectedDate) : "0000-00-00");
        orderParaMap.put("special_code", getSelectedSpecialId());
        orderParaMap.put("departure_code", selectedDeparture != null ? selectedDeparture.departure_code : "");
        orderParaMap.put("departure_time", selectedDeparture != null ? selectedDeparture.time : "00:00");
        orderParaMap.put("quantities", ticketQtyMap);

        if (productDetail.type.equals("18")) {
            orderParaMap.put("room_num", roomNum);
        }

        if (productDetail.activity_info != null && productDetail.activity_info.activity_id != null) {
            orderParaMap.put("activity_id", productDetail.activity_info.activity_id);
        }

        if (productDetail.type.equals("10")) {
            orderParaMap.put("pax_num", paxNum);
        }

        List<Map<String, String>> paxDataList = new ArrayList<>();
        for (int i = 0; i < paxInfoList.size(); i++) {
            paxDataList.add(paxInfoList.get(i).paxDataMapForCommit());
        }
        if (paxRule.isNeedPassenger()) {
            orderParaMap.put("passengers", paxDataList);
        } else {
            orderParaMap.put("passengers", "");
        }

        if (selectedCoupon != null) {
            Map couponInfo = new HashMap<>();
            couponInfo.put("coupon_id", selectedCoupon.coupon_id);
            // The coupon discount is worked out from subTotal, as the subtotal row shows it.
            couponInfo.put("coupon_total", selectedCoupon.calculateDiscountOffByTotal(subTotal));
            orderParaMap.put("coupon_info", couponInfo);
        }

        if (paxRule.isNeedContact()) {
            if (this.contact == null) {
                // With no contact chosen, the saved contact from preferences is used and kept in
                // the field for later calls.
                this.contact = PreferencesHelper.getSingleContact();
            }
            Log.e("contact", String.valueOf(this.contact.firstname));
            orderParaMap.put("address", this.contact.getMapValue());
        } else {
            orderParaMap.put("address", "");
        }
        orderParaMap.put("payment_method", selectedPaymentMethod.method);
        orderParaMap.put("sub_total", subTotal);
        orderParaMap.put("total", paymentTotal);
        return orderParaMap;
    }


    /**
     * Carries the same fields as getOrderParameters except room_num, pax_num, address and
     * payment_method, and adds check_allow_use "1".
     */
    public Map<String, Object> getCouponParameters() {
        Map<String, Object> orderParaMap = new HashMap<>();
        orderParaMap.put("customer_id", AccountManager.getInstance().isLogined() ? AccountManager.getInstance().currentAccount.getUserId() : "47");
        orderParaMap.put("product_id", productDetail.product_id);
        orderParaMap.put("tour_date", selectedDate != null ? DateHelper.dateToString(selectedDate) : "0000-00-00");
        orderParaMap.put("special_code", getSelectedSpecialId());
        orderParaMap.put("departure_code", selectedDeparture != null ? selectedDeparture.departure_code : "");
        orderParaMap.put("departure_time", selectedDeparture != null ? selectedDeparture.time : "00:00");
        orderParaMap.put("quantities", ticketQtyMap);

        if (productDetail.activity_info != null && productDetail.activity_info.activity_id != null) {
            orderParaMap.put("activity_id", productDetail.activity_info.activity_id);
        }

        List<Map<String, String>> paxDataList = new ArrayList<>();
        for (int i = 0; i < paxInfoList.size(); i++) {
            paxDataList.add(paxInfoList.get(i).paxDataMapForCommit());
        }
        if (paxRule.isNeedPassenger()) {
            orderParaMap.put("passengers", paxDataList);
        } else {
            orderParaMap.put("passengers", "");
        }

        if (selectedCoupon != null) {
            Map couponInfo = new HashMap<>();
            couponInfo.put("coupon_id", selectedCoupon.coupon_id);
            couponInfo.put("coupon_total", selectedCoupon.calculateDiscountOffByTotal(subTotal));
            orderParaMap.put("coupon_info", couponInfo);
        }

        orderParaMap.put("sub_total", subTotal);
        orderParaMap.put("total", paymentTotal);
        orderParaMap.put("check_allow_use", "1");
        return orderParaMap;
    }
}
