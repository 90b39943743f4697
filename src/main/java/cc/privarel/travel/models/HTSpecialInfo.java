/*
 * Holder for a price plan's product, date range, codes, reseller, currency, region and slogan;
 * unlike the other models here it does not implement Serializable.
 */
package cc.privarel.travel.models;

public class HTSpecialInfo {

    public String product_id;
    public String price_plan_id;
    public String from_date;
    public String to_date;
    public String need_tier_pricing;
    public String special_codes;
    public String reseller;
    public String currency;

    public String valid_region;
    public String slogan;
}
