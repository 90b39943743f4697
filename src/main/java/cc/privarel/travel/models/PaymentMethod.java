/*
 * One payment method; mobile and bank are ints, the rest are strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class PaymentMethod implements Serializable {
    public int mobile;
    public int bank;
    public String payment_method;
    public String title;
    public String logo;
}
