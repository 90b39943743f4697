/*
 * Serializable pair of a title and detail text for one included service.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTServiceInclude implements Serializable {

    public String title;
    public String detail;
}
