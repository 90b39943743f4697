/*
 * Serializable sale limits kept as strings, with accessors that turn the coupon flag and the
 * quantity bounds into typed values.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTSaleRule implements Serializable {

    public String sale_in_package;
    public String min_num;
    public String max_num;

    public String allow_use_coupon;

    /**
     * Only the exact string "1" counts as allowed; null, "0", "true" or any other value gives
     * false.
     */
    public boolean allowUseCoupon() {
        return "1".equals(allow_use_coupon);
    }

    /**
     * Integer.valueOf parses and auto-unboxes, so "3" gives 3, while null or a non-numeric string
     * throws NumberFormatException; getMaxNum behaves the same on max_num.
     */
    public int getMinNum(){
        return Integer.valueOf(min_num);
    }

    public int getMaxNum(){
        return Integer.valueOf(max_num);
    }

}
