/*
 * Coupon model that turns raw server fields, mostly strings, into availability checks, a status
 * code and display texts. isAvailable is the core test: the coupon must not be expired, no usage
 * cap may be reached, and the current time must lie between date_start and date_end. getUse,
 * getUseDateDesc and calculateDiscountOffByTotal all start from that test, and the first two
 * repeat the cap rules to explain why a coupon failed. Numeric strings are parsed on demand, with
 * empty values read as 0. discount is a percentage when type is "P" and a cash amount otherwise.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.StringUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * HTCoupon extended class
 */
public class HTCouponExt implements Serializable {

    public long customer_id;
    public String coupon_id;
    public String code;
    public float discount;
    public String total;
    public String date_start;
    public String date_end;
    public String expired;
    public String uses_total;
    public String uses_customer;
    public String used_times;
    public String product_min;
    public String product_max;
    public int valid_type;
    public int access_type;
    public String special_note;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("type")
    public String type;
    public String use_desc;
    public List<LimitIdObject> limit_ids;
    public int could_use;
    public float discount_upper_limit;

    /**
     * selected is a boxed Boolean with no initializer, so it starts as null, while bookingSelected
     * starts as false.
     */
    public Boolean selected;
    public Boolean bookingSelected = false;

    /**
     * Codes for access_type. TypePc and TypeWeb produce the same text in getAccessType.
     */
    private static final int TypeAny = 0;
    private static final int TypePc = 1;
    private static final int TypeWap = 2;
    private static final int TypeWeb = 3;
    private static final int TypeApp = 4;

    public String getAccessType() {
        String text = null;
        // A code outside 0 to 4 falls through to the default text, so the method never returns
        // null.
        switch (access_type) {
            case TypeAny:
                text = "所有终端可用";
                break;
            case TypePc:
                text = "仅限PC和手机网页使用";
                break;
            case TypeWap:
                text = "仅限手机网页使用";
                break;
            case TypeWeb:
                text = "仅限PC和手机网页使用";
                break;
            case TypeApp:
                text = "仅限App使用";
                break;
            default:
                text ="全网通用";
        }
        return text;
    }

    public boolean isExpired() {
        // Any non-empty expired value that parses to a non-zero integer counts as expired. A
        // non-numeric value throws NumberFormatException.
        return StringUtil.isNotEmpty(expired) && Integer.parseInt(expired) != 0;
    }

    public boolean isAvailable() {
        if (isExpired()) {
            return false;
        }
        // A total cap of 0 or less means unlimited; otherwise used_times must stay below it.
        // Example: uses_total "3" with used_times "3" gives false.
        boolean hasLeftPhone = getIntValue(uses_total) <= 0 ||
                getIntValue(used_times) < getIntValue(uses_total);
        if (!hasLeftPhone) {
            return false;
        }
        // The per-customer cap applies only when both customer_id and uses_customer are positive.
        // It is compared against the same used_times count as the total cap.
        boolean hasLeftCustomer = customer_id <= 0 ||
                getUsesCustomer() <= 0 ||
                getIntValue(used_times) < getUsesCustomer();
        if (!hasLeftCustomer) {
            return false;
        }

        // The window is checked against the current instant, and a moment exactly equal to either
        // parsed date still passes because the tests use !before and !after.
        Date dateStart = DateHelper.stringToDate(date_start);
        Date dateEnd = DateHelper.stringToDate(date_end);
        Date today = new Date();
        boolean afterStart = !today.before(dateStart);
        boolean beforeEnd = !today.after(dateEnd);

        return afterStart && beforeEnd;
    }

    public String getDiscountDesc() {
        // Percent example: discount 20 gives 100 - 20 = 80, which formats as "80折". Discount 100
        // gives 0, which selects the full-deduction text.
        if (type != null && type.length() > 0 && type.equals("P")) {
            int discountInt = 100 - (int) discount;
            if (discountInt == 0) {
                return "全额抵扣";
            } else {
                return String.format("%d折", discountInt);
            }
        } else {
            // Cash amounts are truncated for display, so discount 30.5 shows as 30.
            return String.format("￥%d元", (int) discount);
        }
    }

    /**
     * Returns 0 when the coupon is available and 1 when a usage cap is reached. It returns 2
     * otherwise, which covers the expired flag and being outside the date window.
     */
    public int getUse() {
        if (isAvailable()) {
            return 0;
        }

        boolean hasLeftPhone = getIntValue(uses_total) <= 0 ||
                getIntValue(used_times) < getIntValue(uses_total);
        // As in isAvailable, a per-customer cap of 0 or less is treated as unlimited here.
        boolean hasLeftCustomer = customer_id <= 0 ||
                getUsesCustomer() <= 0 ||
                getIntValue(used_times) < getUsesCustomer();
        // A reached cap takes priority, so a coupon that is both used up and past date_end returns
        // 1.
        if (!hasLeftPhone || !hasLeftCustomer) {
            return 1;
        }

        return 2;
    }

    /**
     * Follows the same order as getUse: a due-date text when available, a used text when a cap is
     * reached, otherwise an expired text, all built from date_end.
     */
    public String getUseDateDesc() {
        if (isAvailable()) {
            return String.format("%s 到期", date_end);
        }

        boolean hasLeftPhone = getIntValue(uses_total) <= 0 ||
                getIntValue(used_times) < getIntValue(uses_total);
        boolean hasLeftCustomer = customer_id <= 0 ||
                getUsesCustomer() <= 0 ||
                getIntValue(used_times) < getUsesCustomer();
        if (!(hasLeftPhone && hasLeftCustomer)) {
            return String.format("%s 已使用", date_end);
        }

        return String.format("%s 到期（已过期）", date_end);
    }

    public String getUseLimitDesc() {
        // limit_ids must be non-null. could_use only selects between the two partial texts when
        // the list is non-empty.
        if (limit_ids.size() > 0) {
            return could_use != 0 ? "部分商品可以使用" : "部分商品不可使用";
        }
        return "所有商品均可使用";
    }

    public String getBasicDetail() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("优惠码:  %s\n\n", code));
        sb.append(String.format("有效期:  %s - %s\n\n", date_start, date_end));
        // The cap is truncated to int for display, and a value of 0 leaves out the cap wording.
        if (discount_upper_limit != 0) {
            sb.append(String.format("优惠金额:%s(最高抵扣%d元)\n\n", getDiscountDesc(), (int)discount_upper_limit));
        } else {
            sb.append(String.format("优惠金额:%s\n\n", getDiscountDesc()));
        }
        // total must parse as a float, or Float.parseFloat throws. Example: "99.9" prints as 99.
        if (Float.parseFloat(total) > 0) {
            sb.append(String.format("订单金额满￥%d可使用\n\n", (int) Float.parseFloat(total)));
        }
        int productMax = getIntValue(product_max);
        int productMin = getIntValue(product_min);
        // Example: min 2 and max 2 gives the exact-quantity line, min 2 and max 5 gives the range
        // line, and a single positive bound gives a one-sided line.
        if (productMax > 0 || productMin > 0) {
            if (productMax > 0 && productMin > 0) {
                if (productMax == productMin) {
                    sb.append(String.format("订单购买商品数量为%d时才可使用\n\n", productMin));
                }
                else {
                    sb.append(String.format("订单购买商品数量最少为%d，" +
                            "并且最多为%d可使用\n\n", productMin, productMax));
                }
            } else if (productMin > 0) {
                sb.append(String.format("订单购买商品数量最少为%d可使用\n\n", productMin));
            } else {
                sb.append(String.format("订单购买商品数量最多为%d可使用\n\n", productMax));
            }
        }
        // The per-customer cap text wins over the total cap under the same condition isAvailable
        // uses. The raw string is printed, not the parsed number.
        if (customer_id > 0 && getUsesCustomer() > 0) {
            sb.append(String.format("该优惠券最多可以使用%s次\n\n", uses_customer));
        } else if (getIntValue(uses_total) > 0) {
            sb.append(String.format("该优惠券最多可以使用%s次\n\n", uses_total));
        }
        return sb.toString();
    }

    public String getLimitDetail() {
        StringBuilder sb = new StringBuilder();
        // valid_type 0 prints use_desc; any other type prints a header built from getValidTypeStr
        // and could_use. The numbered list follows in both cases, counting from 1.
        if (valid_type == 0) {
            sb.append(use_desc + "\n\n");
        }
        else {
            sb.append(String.format("以下%s%s使用:\n\n",
                    getValidTypeStr(),
                    could_use != 0 ? "可以" : "不可以"));
        }
        for (int i = 0; i < limit_ids.size(); i++) {
            LimitIdObject limitIdObject = limit_ids.get(i);
            sb.append(String.format("%d. %s\n\n", i + 1, limitIdObject.name));
        }
        return sb.toString();
    }

    public String getValidTypeStr() {
        String s = "";
        // A valid_type outside 0 to 3 leaves the empty string.
        switch (valid_type) {
            case 0:
                s = "全场通用";
                break;
            case 1:
                s = "商品";
                break;
            case 2:
                s = "城市";
                break;
            case 3:
                s = "国家";
                break;
        }
        return s;
    }

    /**
     * Return actual discount off for the given total
     */
    public int calculateDiscountOffByTotal(int total) {
        int offByTotal;
        // An unavailable coupon yields 0 whatever its type.
        if (!isAvailable()) {
            offByTotal = 0;
        }
        else if ("P".equals(type)) { // percent
            // Example: total 250 with discount 20 gives 250 * 20 / 100 = 50. With
            // discount_upper_limit 30 the result becomes min(30, 50) = 30, and a limit of 0 means
            // no cap.
            offByTotal = (int) (total * Float.valueOf(discount) / 100);

            if (discount_upper_limit != 0) {
                offByTotal = Math.min((int)discount_upper_limit, offByTotal);
            }
        }
        else { // any other type as cash
            // Cash discounts ignore both total and discount_upper_limit, so the result can exceed
            // total. A discount of 30.7 yields 30.
            offByTotal = Float.valueOf(discount).intValue();
        }
        return offByTotal;
    }

    private int getUsesCustomer() {
        return getIntValue(uses_customer);
    }

    private int getIntValue(String valueStr) {
        return getIntValue(valueStr, 0);
    }

    private int getIntValue(String valueStr, int defaultValue) {
        // Only values that StringUtil.isEmpty accepts fall back to the default. Non-numeric text
        // throws NumberFormatException.
        if (!StringUtil.isEmpty(valueStr)) {
            return Integer.parseInt(valueStr);
        }
        return defaultValue;
    }


    /**
     * One entry of limit_ids. getLimitDetail displays only its name.
     */
    public static class LimitIdObject implements Serializable {

        public int type;
        public String product_id;
        public String name;
        public String url;

    }
}
