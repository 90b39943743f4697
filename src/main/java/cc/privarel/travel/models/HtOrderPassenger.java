/*
 * Holds the passenger details an order can carry, each as a string: identity and travel documents,
 * contact, arrival and leave flights, hotels, meal choices, shipping address and ticket data.
 * Numeric or yes-or-no values such as is_child, height and age are strings too, so callers must
 * parse them.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtOrderPassenger implements Serializable {
    public String order_product_id ;
    public String is_child ;
    public String zh_name ;
    public String en_name ;
    public String order_id ;
    public String height ;
    public String passport_issue_date ;
    public String passport_expire_date ;
    public String birth_date ;
    public String passport_issue_place ;
    public String passport_number ;
    public String passport_type ;
    public String mobile ;
    public String email ;
    public String gender ;
    public String dress_size ;
    public String nationality ;
    public String hk_pass ;
    public String hk_pass_expire_date ;
    public String taiwan_pass ;
    public String taiwan_pass_expire_date ;
    public String home_address ;
    public String food_preferences ;
    /**
     * The arrival and leave sides each keep airport, date, flight number and flight time as
     * separate strings.
     */
    public String arrival_airport ;
    public String arrival_date ;
    public String arrival_flight_no ;
    public String arrival_flight_time ;
    public String leave_date ;
    public String leave_airport ;
    public String leave_flight_no ;
    public String leave_flight_time ;
    public String departure_hotel ;
    public String departure_hotel_address;
    public String passenger_id;
    public String main_course;
    public String dessert;
    public String age;
    public String child_age;
    public String entree;
    public String setoff_hotel;
    /**
     * The shipping fields form a separate delivery address with recipient, phone and postcode.
     */
    public String shipping_address;
    public String shipping_mobile;
    public String shipping_postcode;
    public String shipping_recipent;
    public String setoff_hote_address;
    public String return_hotel;
    public String merged_fields;
    public String vehicle_model;
    public String tour_time;
    public String ticket_id;
}
