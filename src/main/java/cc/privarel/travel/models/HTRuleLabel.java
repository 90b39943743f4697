/*
 * Serializable set of four description labels for sale, return, redeem and shipping rules.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTRuleLabel implements Serializable{
    public String sale_desc;
    public String return_desc;
    public String redeem_desc;
    public String shipping_desc;
}
