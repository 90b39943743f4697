/*
 * Serializable city record with a code, Chinese name, a count kept as a string, and tags.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTGroupOwnedCity implements Serializable {

    public String city_code;
    public String cn_name;
    public String count;
    public List<HTTag> tags;
}
