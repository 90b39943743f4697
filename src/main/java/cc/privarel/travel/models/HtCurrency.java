/*
 * Serializable currency with titles, code, left symbol, decimal place, value string and status.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCurrency implements Serializable {

    public String currency_id;
    public String title;
    public String en_title;
    public String code;
    public String symbol_left;
    public String decimal_place;
    /**
     * Float value next to the string value; nothing in this class derives one from the other.
     */
    public float specific_value;
    public String value;
    public String status;

}
