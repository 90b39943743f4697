/*
 * Serializable customer profile with an id, names, contact fields, an avatar URL, a nested account
 * record and binding flags kept as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTCustomer implements Serializable {

    public int customer_id;
    public String firstname;
    public String lastname;
    public String address_id;
    public String avatar_url;
    public String telephone;
    public String new_registered;
    public String email;
    public String wx_openid;
    public HTEasemobCustomer easemob_customer;
    public String bind_third;
    public String bind_phone;
    public String bind_email;

}
