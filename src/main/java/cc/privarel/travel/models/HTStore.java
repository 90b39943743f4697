/*
 * Serializable store record whose openDate turns raw weekday codes and opening hours into one
 * display string of the form "hours;days".
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTStore implements Serializable {
    public String store_id;
    public String cn_address;
    public String store_name;
    public String en_address;
    public String postcode;
    public String telephone;
    public String position;
    public String open_days;
    public String open_time;

    /**
     * Overwrites open_time with the display text; open_days keeps its raw codes, so repeated
     * calls give the same result. A null open_days or open_time throws.
     */
    public String openDate() {
        String shownDays;
        // "wdall" and an empty string both mean every day of the week.
        if (open_days.equals("wdall") || open_days.length() == 0){
            shownDays = "周一到周末";
        }else{
            // Codes "wd1" to "wd7" become Monday to Sunday in Chinese, in input order: "wd1,wd5"
            // gives "周一,周五".
            String[] arr = open_days.split(",");
            String days = "";
            for(int i = 0; i < arr.length; i ++ ) {
                if (arr[i].equals("wd1")){
                    days += "周一";
                } else if(arr[i].equals("wd2")){
                    days += "周二";
                } else if(arr[i].equals("wd3")){
                    days += "周三";
                } else if(arr[i].equals("wd4")){
                    days += "周四";
                } else if(arr[i].equals("wd5")){
                    days += "周五";
                } else if(arr[i].equals("wd6")){
                    days += "周六";
                } else if(arr[i].equals("wd7")){
                    days += "周日";
                }
                // A comma goes after every entry except the last, so the separator count is one
                // less than the number of split parts.
                if (i < arr.length - 1){
                    days += ",";
                }
            }
            shownDays = days;
        }
        // Only an empty open_time is replaced, by the all-day label, and that value stays in the
        // field after the call.
        if (open_time.equals("") || open_time.length() == 0){
            open_time = "全天";
        }
        // With open_time "09:00-18:00" and open_days "wd1,wd5" the result is "09:00-18:00;周一,周五".
        return open_time + ";" + shownDays;
    }
}
