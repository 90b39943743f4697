/*
 * Serializable local-support contact for a product and supplier: destination and city code,
 * language id, name and code, international, national and local strings, office location, phone,
 * office hours and out-of-office text.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTLocalSupport implements Serializable {

    public String support_id;
    public String supplier_id;
    public String product_id;
    public String destination;
    public String language_id;
    public String language_name;
    public String language_code;
    public String international;
    public String national;
    public String local;
    public String office_location;
    public String phone;
    public String office_hours;
    public String out_of_office;
    public String city_code;
}
