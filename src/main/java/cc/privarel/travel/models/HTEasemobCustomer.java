/*
 * Serializable holder pairing a customer_id with its easemob_customer_id and easemob_password
 * values.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTEasemobCustomer implements Serializable {

    public String easemob_customer_id;
    public  String easemob_password;
    public  String customer_id;
}
