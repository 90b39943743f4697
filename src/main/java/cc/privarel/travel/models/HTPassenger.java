/*
 * Holds one traveller's or contact's form data for a ticket type. Entered values sit in a map
 * keyed by each HTPaxMeta's storage_field, next to the list of metas that define the fields.
 * Values are filled from earlier input or set one at a time. For display, enum values are swapped
 * for their option titles, and each value is checked with its meta's validateData. For submission,
 * the map is flattened together with ticket_id and is_lead. paxMetaList must be assigned before
 * filling, validating or looking up a meta by id.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人和出行人都是一组HTPaxMeta的集合，
 * 提供了最基础的方法和元素
 *
 */
public class HTPassenger implements Serializable {
    // 所属票的类型
    public HTTicketType ticketType;
    // 默认为false，相当于 is_lead
    public boolean isLead;//是否为主出行人
    public Map<String, String> paxDataMap; // 填写的所有字段-key为meta的storage_field 如： name sex

    public List<HTPaxMeta> paxMetaList; // 此票上的所有属性

    public HTPassenger(HTTicketType ticketType) {
        this(ticketType, false);
    }

    public HTPassenger(HTTicketType ticketType, boolean isLead) {
        this.ticketType = ticketType;
        this.isLead = isLead;
        this.paxDataMap = new LinkedHashMap<>();
    }

    /**
     * Copies the entered values into a new map but shares the same paxMetaList object, so editing
     * the copy's values leaves the source untouched.
     */
    public HTPassenger(HTPassenger pax) {
        this(pax.ticketType, pax.isLead);
        this.paxMetaList = pax.paxMetaList;
        this.paxDataMap.putAll(pax.paxDataMap);
    }

    // 用以前填写过的信息，填充此条数据
    public void fillDataFromPassenger(Map<String, String> dataMap) {

        // TODO 从上一页填过来的，会有不用填的字段，可能会与当前的meta数量并不对应
        for (HTPaxMeta meta : paxMetaList) {
            // Fields missing from dataMap are stored as empty strings. After this call isEmtpy is
            // false whenever there is at least one meta.
            if (dataMap.get(meta.storage_field) == null) {
                paxDataMap.put(meta.storage_field, "");
            } else if (meta.isAge()) {
                // Integer.valueOf throws on non-numeric text. The ticket's age range is read as
                // [min, max] inclusive.
                int age = Integer.valueOf(dataMap.get(meta.storage_field));
                List<Integer> ageRange = this.ticketType.getAgeRange();
                // 年龄必须要对应
                if (!(age >= ageRange.get(0) && age <= ageRange.get(1))) {
                    // An age outside the range is not copied. For example, range [2, 11] with age
                    // 12 leaves any earlier value in place.
                    continue;
                }
                paxDataMap.put(meta.storage_field, dataMap.get(meta.storage_field));
            } else {
                paxDataMap.put(meta.storage_field, dataMap.get(meta.storage_field));
            }
        }
    }

    // key与xx对应 获取value
    public String getFieldValue(String key) {
        return paxDataMap.get(key);
    }

    public String getName() {
        return getFieldValue(HTPaxMeta.nameFieldKey());
    }

    // 交互获取错误信息提示
    public boolean validateData(StringBuilder sb) {
        // Stops at the first failing field, so sb holds only that field's message.
        for (HTPaxMeta meta : paxMetaList) {
            String dataStr = getValueByMeta(meta);
            if (!meta.validateData(dataStr, sb)) {
                return false;
            }
        }
        return true;
    }

    ////////////////// 填写相关 /////////////////////////
    public String getValueByMeta(HTPaxMeta meta) {
        return paxDataMap.get(meta.storage_field);
    }

    public void setValueForMeta(String value, HTPaxMeta meta) {
        paxDataMap.put(meta.storage_field, value);
    }

    // 展示信息
    public String getShowValueByMeta(HTPaxMeta meta) {
        String valueSel = getValueByMeta(meta);
        // Null and empty values both show as an empty string. An enum value with no matching
        // option also shows as empty.
        if (valueSel == null || valueSel.isEmpty()) {
            return "";
        }
        if (meta.isEnum()) { // 如果是选择项，需要赋值title而不是value
            valueSel = meta.getOptionTitleByValue(valueSel);
        }
        return valueSel;
    }

    // 用于将 passenger 字段内容上传到订单提交接口。
    public Map<String, String> paxDataMapForCommit() {
        // ticket_id and is_lead go in first. putAll follows, so a filled field with either key
        // would overwrite them, while the LinkedHashMap keeps the insertion order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("ticket_id", this.ticketType.ticket_id);
        map.put("is_lead", this.isLead ? "1" : "0");
        map.putAll(this.paxDataMap); // 其他的便是填的字段
        return map;
    }

     // 对应服务端定义的meta的标识id ，通过id获取meta
    public HTPaxMeta getMetaById(int id) {
        // Compares ids as strings and returns the first match, or null when no meta has that id.
        String idstr = String.valueOf(id);
        for ( HTPaxMeta meta: paxMetaList) {
            if (meta.id.equals(String.valueOf(idstr))) return meta;
        }
        return null;
    }

    // 当前是否被填充过？
    public boolean isEmtpy() {
        // True only when the map has no entries at all; empty-string values still count as filled.
        return paxDataMap.size() == 0;
    }
}
