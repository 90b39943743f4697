/*
 * Serializable activity rule: accepted payment methods, plus reservation, coupon-permission and
 * coupon-title settings kept as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTActivityRule implements Serializable {

    public List<PaymentMethod> payment_methods;
    public String payment_reservation;
    public String allow_use_coupon;
    public String activity_coupon_title;

}
