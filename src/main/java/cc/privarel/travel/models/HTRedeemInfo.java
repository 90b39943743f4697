/*
 * Serializable pair of a redemption type string and its array of voucher details.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTRedeemInfo implements Serializable {

    public String type;
    public HtVoucherDetail[] details;
}
