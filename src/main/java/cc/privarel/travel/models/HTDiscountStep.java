/*
 * One discount tier: a start-to-end price band with its rate, tied to a discount id and an express
 * id.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTDiscountStep implements Serializable {

    public String discount_id;

    public String express_id;

    public int start_price;

    public  int end_price;

    public  float discount_rate;

}
