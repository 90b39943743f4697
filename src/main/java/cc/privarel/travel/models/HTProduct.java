/*
 * Carries one product's data as public fields and adds a few helpers that interpret some of them.
 * These cover the flash-shipping flag, whether redeem_start_diff is positive, and reformatting the
 * local redeem start time for display. The redeem_type string is read as a code that picks a
 * voucher instruction text and a print flag. The numeric type field is checked against fixed codes
 * for the air-plus-hotel and hotel kinds.
 */
package cc.privarel.travel.models;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HTProduct implements Serializable {


    public String product_id;
    public String name;
    public String activityId;
    public String groupId;
    public String en_room_name;
    public String status;
    public LinkedTreeMap<String, HTProductDescription> descriptions;
    public ArrayList<HTLocalSupport> local_supports;
    public Map<String, HTPaxMeta> pax_meta;
    public HTSpecial[] specials;
    public HTDateRule date_rule;
    public String pax_num;
    public HTPaxRule pax_rule;
    public String buy_label;
    public List<HTTag> in_tags;
    public CommentStat comment_stat;
    public int redactSort;
    public ShowPrices show_prices;
    public String flash_shipping;
    public HTProductShippingRule shipping_rule;
    public String product_name;
    public String model;
    public String product_type;
    public String alias_name;
    public String product_en_name;
    public String supplier_id;
    public String supplier_logo;
    public String supplier_name;
    public String supplier_product_id;
    public String product_alias;
    public String city_code;
    public String city_name;
    public boolean firstInList = false;
    public boolean fromCountry = false;
    public String date_added;
    public String date_modified;
    public String sale_num;
    public String room_num_en_title;
    public String room_num_title;
    public String redeem_start_date_local;
    public String redeem_expire_date_local;
    public double redeem_start_diff;
    public HTAreaTag area;
    public int type;
    public String group_type;
    public String departure;
    public String departure_en_title;
    public String departure_title;
    public Integer is_combo;
    public Integer is_main;
    public ArrayList<HTLandinfoGroup> landinfoGroups;
    public String available;
    public String total;
    public String room_num;
    public String room_name;
    public String en_departure;

    public ArrayList<HTProductLocation> product_location;
    public HTLineInfo line_info;
    public Integer need_tour_date;

    public String tour_date_title;
    public String tour_date_en_title;
    public String tour_date;
    public String tour_end_date_title;
    public String tour_end_date_en_title;
    public String tour_end_date;
    public HTProductVoucherRule voucher_rule;
    public String product_cover;
    public String redeem_type;
    public HTSupplierOrder supplierOrder;
    public String link_url;
    public String link_url_m;
    public HtPickupLandGroup pickup_land_groups;
    public String pick_ticket_map;
    public HtStockInfo stock;
    public String cover_image;
    public String return_expire_date;
    public String source_url;
    public String summary;
    public String return_info;
    public String benefit;
    public HTSupplier supplier;
    public String usage;


    /**
     * Pattern that redeem_start_date_local must follow for getBeginTime to parse it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Output pattern giving month, day, hour and minute with Chinese month and day markers and no
     * year.
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat("M月dd日 HH:mm");


    public boolean isFlashShipping() {
        // Only the exact string "1" counts; null or any other value gives false.
        return this.flash_shipping != null && this.flash_shipping.equals("1");
    }

    public boolean isPadding() {
        // True only when strictly positive; zero or negative gives false.
        return redeem_start_diff > 0;
    }

    public String getBeginTime() {
        // Parsing with a ParsePosition does not throw on a mismatch. It returns null instead.
        Date begin = sdf.parse(redeem_start_date_local, new ParsePosition(0));
        return sdf2.format(begin);
    }

    public String getRedeemTypeString() {
        String result;
        // Codes 1 and 2 each have their own text. Code 3, an unparseable value read as 0, and any
        // other code all get the same print-and-show text.
        switch (getRedeemType()) {
            case 1:
                result = "需出示电子兑换单";
                break;
            case 2:
                result = "需出示电子PDF";
                break;
            case 3:
                result = "需要打印PDF并出示";
                break;
            default:
                result = "需要打印PDF并出示";
        }
        return result;
    }

    public int getRedeemType() {
        int result = 0;
        try {
            result = Integer.parseInt(redeem_type);
        } catch (Exception e) {
            // missing or non-numeric redeem_type counts as 0
        }
        return result;
    }

    public boolean voucherNeedPrint() {
        // True only for code 3, so a missing or non-numeric redeem_type gives false.
        return getRedeemType() == 3;
    }

    public boolean isAirHotel() {

        // Both 15 and 17 count here, and neither overlaps the 18 used by isHotel.
        return type == 15 || type == 17;
    }

    public boolean isHotel() {
        return type == 18;
    }

}
