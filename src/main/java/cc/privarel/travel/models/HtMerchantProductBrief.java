/*
 * Holds one list of strings per kind: coupon, package and express.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtMerchantProductBrief implements Serializable {
    public ArrayList<String> merchant_coupon;
    public ArrayList<String> merchant_package;
    public ArrayList<String> merchant_express;
}
