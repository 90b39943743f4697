/*
 * Holds one discount offer's city, country, names, content, rules, merchant details, validity
 * dates, promo-code settings, stores and share link. Its methods derive display values from these
 * fields. The validity dates are rewritten from dashes to dots. The numeric type picks a category
 * label, an Android color resource and a hex color string.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.R;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HTDiscount implements Serializable {

    public String discount_id;
    public String city_code;
    public String city_name;
    public String country_code;
    public String country_name;
    public String discount_name;
    public String en_name;
    public String cn_name;
    public String is_card_group;
    public String card_group_name;
    public String attached_image;
    public String content;
    public String rule;
    public String condition;
    public String merchant_image_url;
    public String merchant_desc;
    public String from_date;
    public String to_date;
    public String is_recommend;
    public String text_store;
    public String promo_code_type;
    public String promo_code;
    public String need_promo_code;
    public String status;
    public List<HTStore> stores;
    public List<HtTextStore> text_stores;
    public String share_link;

    // 1:美食 2. 逛 3. 娱乐 4. 购物
    public int type;


     /**
      * parse with a ParsePosition returns null instead of throwing on bad input, and it reads only
      * a leading yyyy-MM-dd date, so any trailing text is ignored.
      */
     private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
     /**
      * Output pattern shared by getDateStart and getDateEnd.
      */
     SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
     /**
      * Converts "2016-03-01" style to "2016.03.01"; returns null when from_date is null. An
      * unparseable value also returns null.
      */
     public String getDateStart() {

         if (from_date != null){
             Date date = sdf.parse(from_date, new ParsePosition(0));
             if (date == null) return null;

            return sdf2.format(date);

         }

         return  null;

     }

    /**
     * Does the same conversion as getDateStart, but on to_date. It gives null when to_date is null
     * or does not start with a yyyy-MM-dd date.
     */
    public String  getDateEnd(){
     if(to_date!=null){
         Date date = sdf.parse(to_date, new ParsePosition(0));
         if (date == null) return null;

         return sdf2.format(date);

     }
        return  null;
    }

    /**
     * Maps types 1 to 4 to labels. Any other value, including the default 0, skips every case and
     * keeps the initial 食 label.
     */
    public String getType() {
        String ret = "食";
        switch (type) {
            case 1:
                ret = "#美食";
                break;
            case 2:
                ret = "逛";
                break;
            case 3:
                ret = "#娱乐";
                break;
            case 4:
                ret = "#购物";
                break;
        }
        return ret;
    }

    /**
     * Gives the Android color resource id for the type; values outside 1 to 4 get the same
     * resource as type 4.
     */
    public int getTypeColor() {
        int color = R.color.ht_discount_type_4;
        switch (type) {
            case 1:
                color = R.color.ht_discount_type_1;
                break;
            case 2:
                color = R.color.ht_discount_type_2;
                break;
            case 3:
                color = R.color.ht_discount_type_3;
                break;
            case 4:
                color = R.color.ht_discount_type_4;
                break;
        }
        return color;
    }

    /**
     * Gives a hex color string, chosen separately from getTypeColor's resources. Types 1 and 2
     * share one value, and unknown types get the type 4 value.
     */
    public String color() {

        String color = "#f29005";
        switch (type) {
            case 1:
                color = "#d7351a";
                break;
            case 2:
                color = "#d7351a";
                break;
            case 3:
                color = "#287cc3";
                break;
            case 4:
                color = "#f29005";
                break;
        }
        return color;
    }
}
