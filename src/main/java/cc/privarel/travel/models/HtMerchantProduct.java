/*
 * Holds a merchant's full product lists, split by kind into coupon, express and package entries.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtMerchantProduct implements Serializable {
   public ArrayList<HtMerchantCoupon> merchant_coupon;
    public ArrayList<HtMerchantExpress> merchant_express;
    public ArrayList<HtMerchantPackage> merchant_package;
}
