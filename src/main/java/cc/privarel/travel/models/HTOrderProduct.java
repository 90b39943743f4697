/*
 * Holds one product line of an order. It has ids, totals, passenger count, dates, language,
 * departure and redemption details, and supplier references. It also nests ticket types, special
 * info, the product itself, departures and passengers, as they are read into these public fields.
 */
package cc.privarel.travel.models;

import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

public class HTOrderProduct {

    public String order_product_id;
    public String order_id;
    public String product_id;
    public String total;
    public String cost_total;
    public String name;
    public String pax_num;
    public String bundle_product_id;
    public String special_code;
    public String language;
    public String date_added;
    public String date_modified;
    public String product_cover;
    public String return_expire_date;
    public String tour_date;
    public String stock_limited;
    public String redeem_expire_date;
    public String departure_time;
    public String usage;
    public String departure_code;
    public String supplier_order_id;
    public String language_list_code;
    /**
     * quantities and ticket_types are both string-keyed maps; this class does not interpret their
     * keys.
     */
    public HashMap<String, String> quantities;
    public HashMap<String, HTTicketType> ticket_types;
    public HtOrderSpecialInfo[] special_info;
    public HTProduct product;
    /**
     * Gson's LinkedTreeMap keeps the departures in the order they were read.
     */
    public LinkedTreeMap<String, HTDeparture> departures;
    public HtOrderPassenger[] passengers;
    public  HTSupplierOrder supplier_order ;

}
