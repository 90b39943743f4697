/*
 * Serializable country header: a code, two names and a cover image URL.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTCountryInfo implements Serializable {

    public String country_code;
    public String cn_name;
    public String en_name;
    public String cover_url;

}
