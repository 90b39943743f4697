/*
 * Holds one text entry as a title with its detail.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtTextStore implements Serializable {
    public String title;
    public String detail;
}
