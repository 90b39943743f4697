/*
 * Serializable activity record with dates, city, images, texts, product list and status, plus a
 * static lookup from a shared DataProvider instance.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DataProvider;

import java.io.Serializable;
import java.util.List;

public class HtActivity implements Serializable{

    public String activity_id;
    public String ownerActivityGroupID;
    public String groupId;
    public String name;
    public String start_date;
    public String end_date;
    public String city_code;
    public String cover_image;
    public String tag_image;
    public String title;
    public String slogan;
    public String description;
    public List<HTProduct> products;
    public int status;

    public static HtActivity getActivityByID(String activity_id){
        // Looks up key activity_id plus "activity", so id "42" reads "42activity"; a value of
        // another type stored there throws ClassCastException on the cast.
        return (HtActivity) DataProvider.getInstance().get(activity_id + "activity");
    }
}
