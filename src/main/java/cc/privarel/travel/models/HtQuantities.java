/*
 * One quantity entry: qty as a string with cn and en names.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtQuantities implements Serializable {
    public String qty;
    public String cn_name;
    public String en_name;
}
