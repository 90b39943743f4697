/*
 * Text labels for a message product: two hints and an activity slogan.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtMessageProductLabels implements Serializable {
    public String flash_shipping_hint;
    public String delay_redeem_hint;
    public String activity_slogan;
}
