/*
 * Serializable discount rule with limits, dates and times kept mostly as strings, and a method
 * that turns a total into the amount taken off.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtDiscountRule implements Serializable{

    public String id;
    public String name;
    public String description;
    public String customer_id;
    public String access_type;
    public String condition_type;
    public float min_total;
    public String discount_type;
    public String discount;
    public String use_limit;
    public String coupon_limit;
    public String max_count;
    public String date_start;
    public String date_end;
    public String time_start;
    public String time_end;
    public String max_discount;
    public String max_discount_percent;
    public String status;

    /**
     * 返回优惠金额大小
     */
    public int calculateDiscountOffByTotal(int total) {
        int discountOff = 0;

        // Percentage rules ignore min_total: total 250 with discount "10" gives (int) 25.0, that
        // is 25, with the fraction truncated.
        if ("P".equals(discount_type)) {
            discountOff = (int) (total * Float.valueOf(discount) / 100);
        } else if (total >= min_total) {
            discountOff = Float.valueOf(discount).intValue();
        }

        return discountOff;
    }
}
