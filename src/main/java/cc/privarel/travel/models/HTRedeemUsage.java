/*
 * Serializable pair of a redemption type string and its usage text.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTRedeemUsage implements Serializable {
    public String redeem_type;
    public String usage;
}
