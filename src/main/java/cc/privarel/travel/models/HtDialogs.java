/*
 * Serializable dialog text with its display order.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtDialogs implements Serializable{
    public String content;
    public int display_order;
}
