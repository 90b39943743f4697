/*
 * Serializable express checkout offer linking a product and merchant with cover image, discount
 * type, limit text, discount steps, discount rules and currency.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtExpressCheckout implements Serializable{

    public String name;
    public String product_id;
    public String product_name;
    public String express_id;
    public String merchant_id;
    public HTProduct product;
    public String cover_img;
    public String discount_type;
    public String limit_text;
    public int scan_promotion;
    public List<HTDiscountStep> discount;
    public List<HtDiscountRule> discount_rule;
    public HtCurrency currency;
}
