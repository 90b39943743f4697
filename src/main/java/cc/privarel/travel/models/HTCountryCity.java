/*
 * Serializable city entry in a country listing: a code and two names.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTCountryCity implements Serializable {

    public String city_code;
    public String cn_name;
    public String en_name;

}
