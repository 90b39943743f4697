/*
 * Serializable holder for the product's rule texts on sale, redemption, shipping and return, plus
 * hints on delayed redemption and flash shipping.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTProductRules implements Serializable {

    public String sale_desc;
    public String redeem_desc;
    public String delay_redeem_hint;
    public String flash_shipping_hint;
    public String shipping_desc;
    public String return_desc;




}
