/*
 * Serializable departure option: a code, a point name and a description.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTDeparture implements Serializable {

    public String departure_code;
    public String departure_point;
    public String description;

}
