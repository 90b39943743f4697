/*
 * A display price block: title, special info, and price, discount and original price as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class ShowPrices implements Serializable {
    public String title;
    public HTSpecialInfo specialInfo;
    public String price;
    public String discount;
    public String orig_price;
}
