/*
 * Serializable ticket type whose string fields are parsed on demand into package and independence
 * checks, pax bounds, age ranges and a price unit. getAgeRangeOptionList builds its options from
 * getAgeRange, and getUnit depends on isPackage. Numeric fields are parsed on every call with no
 * caching, so a malformed ticket_id or is_independent throws NumberFormatException from each
 * method that reads it.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTicketType implements Serializable {
    public String ticket_id;
    public String is_independent;
    public String cn_name;
    public String en_name;
    public String description;
    public String min_num;
    public String max_num;
    public String age_range;
    public String ticket_unit;
    public List<Map> package_rule;

    /**
     * 是否是套票
     */
    public boolean isPackage() {
        // Ticket id 99 marks a package; null or non-numeric ticket_id throws.
        return 99 == Integer.valueOf(ticket_id);
    }

    /**
     * 是否是单票
     */
    public boolean isSingleTicket() {
        return 1 == Integer.valueOf(ticket_id);
    }

    /**
     * 是否可以单独成立订单
     */
    public boolean isIndependent() {
        // Short-circuits, so is_independent is parsed only for ids other than 1 and 99; for those
        // a null or non-numeric value throws.
        return isPackage() || isSingleTicket() || (1 == Integer.valueOf(is_independent));
    }

    /**
     * 最小人数
     */
    public int minPaxNum() {
        // Null or empty gives 0 rather than throwing; maxPaxNum applies the same rule to max_num.
        return (min_num != null && !min_num.isEmpty()) ? Integer.valueOf(min_num) : 0;
    }

    /**
     * 最大人数
     */
    public int maxPaxNum() {
        return (max_num != null && !max_num.isEmpty()) ? Integer.valueOf(max_num) : 0;
    }

    /**
     * Get age range description, in Chinese
     *
     * @return description
     */
    public String getAgeRangeDesc() {
        if (age_range == null || age_range.isEmpty()) return "";

        // Only open-ended forms are rewritten; "3-11" is returned unchanged.
        if (!age_range.endsWith("-100") && !age_range.endsWith("+")) return age_range;

        // Keeps the leading digits and appends "years and over": "18-100" and "12+" both become
        // "18岁及以上" and "12岁及以上".
        return age_range.replaceFirst("^(\\d+)(.*)$", "$1岁及以上");
    }

    /**
     * Returns a list of two integer, means [min, max]
     * @return a list of two integer
     */
    public List<Integer> getAgeRange() {

        // Defaults used when age_range is null or empty, giving [0, 17].
        int ageMin = 0, ageMax = 17;

        if (age_range != null && !age_range.isEmpty()) {
            // The open-ended "18+" is read as "18-100", matching getAgeRangeDesc.
            String[] ages = age_range.endsWith("+")
                    ? new String[]{age_range.substring(0, age_range.length() - 1), "100"}
                    : age_range.split("-");
            // A single number sets only the minimum, so "5" gives [5, 17] and "20" gives [17, 20]
            // after the ordering below.
            if (ages.length == 1) {
                ageMin = Integer.valueOf(ages[0]);
            } else if (ages.length >= 2) {
                ageMin = Integer.valueOf(ages[0]);
                ageMax = Integer.valueOf(ages[1]);
            }
        }

        List<Integer> ret = new ArrayList<>();
        // Putting min before max keeps the pair ordered even when the parsed values are reversed.
        ret.add(Math.min(ageMin, ageMax));
        ret.add(Math.max(ageMin, ageMax));

        return ret;
    }

    /**
     * Returns a list of map, format would be:
     * <ul>
     * <li> [ {"title": "3岁", "value": "3" }, ...]
     * </ul>
     *
     * @return Age Range Select Options Map
     */
    public List<Map<String, String>> getAgeRangeOptionList() {

        List<Map<String, String>> ret = new ArrayList<>();
        List<Integer> ageRange = getAgeRange();
        // One option per age, both ends inclusive: "3-5" yields three entries with values "3", "4"
        // and "5", and "12+" yields 89 entries, 12 to 100.
        for (int i = ageRange.get(0); i <= ageRange.get(1); ++i) {
            Map<String, String> item = new HashMap<>();
            item.put("title", i + "岁");
            item.put("value", "" + i);

            ret.add(item);
        }

        return ret;
    }

    /**
     * 获取性价比数据的单位，包含前缀，返回示例如下
     * <ul>
     *     <li>每套</li>
     *     <li>每张</li>
     *     <li>每只蛋</li>
     * </ul>
     *
     * @return 性价比数据的单位
     */
    public String getUnit() {
        if (isPackage()) {
            return "每套";
        }

        // A unit such as "张" becomes "每张"; packages take the branch above regardless of
        // ticket_unit.
        if (ticket_unit != null && !ticket_unit.isEmpty()) {
            return "每" + ticket_unit;
        }


        // Falls back to the ticket's Chinese name, which is null if that field is unset.
        return cn_name;
    }

}
