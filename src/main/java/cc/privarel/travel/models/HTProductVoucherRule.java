/*
 * Serializable holder for a product's voucher settings in one language: lead fields, payment
 * certificate and signature flags, attached PDF and the voucher base URL.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class HTProductVoucherRule implements Serializable {

    public String product_id;
    public String language_id;
    public String lead_fields;
    public ArrayList<String> lead_ids;
    public String pay_cert;
    public String need_pay_cert;
    public String need_signature;
    public String attached_pdf;
    public String need_origin_name;
    public String voucher_base_url;

    /**
     * Maps string keys to lists of strings; nothing in this class fills or reads it.
     */
    public HashMap<String, ArrayList<String>> id_map;
}
