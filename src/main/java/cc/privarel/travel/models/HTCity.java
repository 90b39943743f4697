/*
 * Serializable city record with a code, several names, top searches, a cover URL and an integer
 * type.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTCity implements Serializable {

    public String city_code;
    public String cn_name;
    public String en_name;
    public String city_name;
    public List<String> top_search;
    public String cover_url;
    public int type;

}
