/*
 * Serializable record of one supplier order: its references on both sides, status, confirmation
 * and voucher references, redemption URLs and additional info in plain and markdown form.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HTSupplierOrder implements Serializable {

    public String supplier_order_id;
    public String supplier_product_id;
    public String supplier_booking_ref;
    public String privarel_booking_ref;
    public String payable_by;
    public String current_status;
    public String confirmation_ref;
    public ArrayList<String> redeem_urls;
    public String tour_supplier;
    public String tour_supplier_code;
    public String voucher_ref;
    public String additional_info;
    public String additional_info_md;
}
