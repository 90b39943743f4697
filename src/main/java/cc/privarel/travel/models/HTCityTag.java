/*
 * Serializable city tag with display fields, a parent tag id and product ids. It nests HTAreaTag
 * and HTTag lists, and show_map and show_search are kept as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HTCityTag implements Serializable {
    public int tag_id;
    public String name;
    public String en_name;
    public String image_url;
    public String display_order;
    public String parent_tag_id;
    public ArrayList<String> product_ids;
    public String show_map;
    public String show_search;
    public ArrayList<HTAreaTag> owned_areas;
    public ArrayList<HTTag> owned_tags;
}
