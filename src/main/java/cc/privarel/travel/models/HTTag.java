/*
 * Serializable tag with names, integer id, parent id and display order.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTTag implements Serializable {
    public int tag_id;
    public String name;
    public String en_name;
    public int parent_tag_id;
    public int display_order;

}
