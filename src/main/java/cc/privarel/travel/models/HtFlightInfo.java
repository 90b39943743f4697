/*
 * Holds a product's flight plan as public string fields: travel start and end dates, an outbound
 * leg, and a matching set prefixed return_ for the way back.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtFlightInfo implements Serializable {
    public String flight_id;

    public String product_id;

    public String travel_start_date;

    public String travel_end_date;

    public String recommend_flight;

    public String departure_city;
    public String departure_time;
    public String arrival_city;

    public String arrival_time;

    public String return_recommend_flight;

    public String return_departure_city;
    public String return_departure_time;
    public String return_arrival_city;

    public String return_arrival_time;
}
