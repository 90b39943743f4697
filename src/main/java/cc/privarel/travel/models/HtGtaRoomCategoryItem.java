/*
 * Models one bookable room offer. The label and both date methods build on hasBreakFast and
 * canCancel, and the date methods use the first free-cancellation entry to shift the check-in date
 * back through DateHelper.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DateHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HtGtaRoomCategoryItem implements Serializable {
    public class HtGtaRoomCancel implements Serializable {
        public int from_day;
        public boolean charge;
    }

    public boolean isFirst = false;
    public String room_type_id;
    public String room_category_id;
    public String en_name;
    public String name;
    public String offer_code;
    public String facilities;
    public String meal;
    public int price;
    public int orig_price;
    public String cost_price;
    public String shareing_bedding;
    public String gta_room_id;
    public String price_include;
    public List<HtGtaRoomCancel> cancellation;
    public String product_id;
    public SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Maps the two flags, breakfast and free cancel, to one of four fixed labels.
     */
    public String getRoomName() {
        if (hasBreakFast() && !canCancel()) {
            return "不可取消+含早餐";
        } else if (!hasBreakFast() && !canCancel()) {
            return "不可取消+不含早餐";
        }else if (hasBreakFast() && canCancel()) {
            return "可取消+含早餐";
        } else if (!hasBreakFast() && canCancel()) {
            return "可取消+不含早餐";
        }
        return "可取消+不含早餐";
    }

    /**
     * True only when meal is exactly "B"; the match is case-sensitive.
     */
    public boolean hasBreakFast() {
        return meal.equals("B");
    }

    /**
     * True as soon as one cancellation entry has charge false; an empty list yields false.
     */
    public boolean canCancel() {
        boolean isCanCancel = false;

        for (HtGtaRoomCancel cancel : cancellation) {
            if (!cancel.charge) {
                isCanCancel = true;
                break;
            }
        }

        return isCanCancel;
    }

    /**
     * Uses the first free entry and offsets by -(from_day + 2) days, so from_day 3 gives check-in
     * minus 5 days; with no free entry the not-free text is returned.
     */
    public String cancelText(Date checkInDate) {
        String result = "不可免费取消";
        if (canCancel()) {
            for (HtGtaRoomCancel cancel : cancellation) {
                if (!cancel.charge) {
                    String day = DateHelper.dateChange(checkInDate,
                            -cancel.from_day - 2);
                    result = "(" + day + "前免费取消)";
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reads the same entry as cancelText but offsets only by -from_day, so from_day 3 gives
     * check-in minus 3; returns an empty string when nothing is free.
     */
    public String cancelDate(Date checkInDate) {
        String result = "";
        if (canCancel()) {
            for (HtGtaRoomCancel cancel : cancellation) {
                if (!cancel.charge) {
                    result = DateHelper.dateChange(checkInDate,
                            -cancel.from_day);
                    break;
                }
            }
        }

        return result;
    }
}
