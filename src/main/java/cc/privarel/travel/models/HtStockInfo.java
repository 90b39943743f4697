/*
 * Stock state for a product on a sale date; counts, status and reservation duration are all
 * strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtStockInfo implements Serializable {
    public String product_id;
    public String activity_id;
    public String sale_date;
    public String all_stock_num;
    public String current_stock_num;
    public String status;
    public String payment_reservation_duration;
}
