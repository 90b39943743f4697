/*
 * Serializable area entry linking an area id and a city code to its tags.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTAreaTag implements Serializable {

    public int area_id;
    public String city_code;
    public String cn_name;

    public List<HTTag> tags;
}
