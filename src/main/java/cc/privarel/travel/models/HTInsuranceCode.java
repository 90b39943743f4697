/*
 * Serializable redemption record tied to an order: product, partner and company codes, the redeem
 * code and its status, a refund flag, and the redemption start and expiry dates.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTInsuranceCode implements Serializable {
    public String id;
    public String order_id;
    public String product_code;
    public String partner_code;
    public String company_id;
    public String redeem_status; //0 - 未出单，1 - 已出单，3 - 已过期
    public String redeem_code;
    public String refunded;
    public String redeem_start_date;
    public String redeem_expire_date;
}
