/*
 * Gathers a voucher's product, supplier order, shipping rule and redeem info, keyed by product_id.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtVoucher implements Serializable {
    public String product_id;
    public HTProduct product;
    public HTSupplierOrder supplier_order;
    public HTProductShippingRule shipping_rule;
    public HTRedeemInfo redeem_info;
}
