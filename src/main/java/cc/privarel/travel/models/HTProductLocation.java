/*
 * Serializable holder for one place where a product is offered: bilingual name and address, a
 * display order, a latlng string, and a float distance that nothing in this class fills in.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTProductLocation implements Serializable {
    public String id;
    public String product_id;
    public String en_name;
    public String zh_name;
    public String en_address;
    public String zh_address;
    public String display_order;
    public String latlng;
    public float distanceBetweenMe;
}
