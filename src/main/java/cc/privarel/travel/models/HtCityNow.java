/*
 * Serializable month entry holding an array of dated groups.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCityNow implements Serializable{
    public String month;
    public HtCityNowDates[] dates;
}
