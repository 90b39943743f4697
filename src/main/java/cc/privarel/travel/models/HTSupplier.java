/*
 * Serializable supplier record with names, contact details, payment and currency settings, sort
 * order and two image URL fields.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTSupplier implements Serializable {

    public String supplier_id;
    public String name;
    public String cn_name;
    public String address;
    public String telephone;
    public String fax;
    public String op_email;
    public String zip_code;
    public String payable_by;
    public String website;
    public String currency_code;
    public String sort_order;
    public String need_calc_new;
    public String image_url;
    public String img_url;
}
