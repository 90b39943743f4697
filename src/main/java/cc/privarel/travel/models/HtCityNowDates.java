/*
 * Serializable pair of a date string and the events on it.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCityNowDates implements Serializable{
    public String date;
    public HtCityNowActivity[] activities;
}
