/*
 * Describes one form field of a traveller or contact: input type and sub-type, labels, storage
 * key, default value, range and validation regex. Its methods classify the field and map the
 * sub-type to an Android InputType. They turn date rules (a fixed yyyy-MM-dd date or a signed
 * offset like -3Y) into Dates, and parse enum options from the JSON kept in range. They also
 * convert between option titles and values, and validate entered text. HTPassenger stores entered
 * values under storage_field.
 */
package cc.privarel.travel.models;

import android.text.InputType;

import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 用以保存出行人以及联系人某个字段的描述信息，填写信息Key
public class HTPaxMeta implements Serializable {
    public String id;
    public String input_type; // text、date、age、enum
    public String input_sub_type; // 二级类型

    public String label; // 中文提示 如：姓名
    public String en_label; // 英语提示 多供英语使用
    public String hint; // 输入提示

    public String storage_field; // 存储key
    public String storage_merge;

    public String default_value;//text - 无意义， date - 默认取值规则,age - 无意义 ,enum - 默认值（即default_value）
    /**
     * date 是 min,max
     * select 是 json ＝ 内容是一个 json list ，item 是{title:xxx, value:xxxx}
     */
    public String range;  //date类型范围 enum类型的取值描述

    public String regex; // 输入如规则描述

    public String group_title; // 分组
    public String group_order; // 分组 顺序

    public String display_order; // 显示顺序

    /**
     * Cache filled by getOptionList on first use, so later changes to range are not seen.
     */
    private List<Map<String,String>> optionList;

    /**
     * Storage key that HTPassenger.getName uses to read the name value.
     */
    public static String nameFieldKey(){
        return "zh_name";
    }

    // 输入方式， 要求，
    public int getInputType() {
        // Starts as plain text. telephone switches to the phone class, and english or any other
        // sub-type stays text. input_sub_type must be non-null.
        int inputType = InputType.TYPE_CLASS_TEXT;
        if (input_sub_type.equals("telephone")) {
            inputType = InputType.TYPE_CLASS_PHONE;
        } else if (input_sub_type.equals("english")) {
            inputType = InputType.TYPE_CLASS_TEXT;
        }
        return inputType;
    }

    /**
     * These checks compare input_type, except isTime, which reads input_sub_type. The field they
     * read must be non-null.
     */
    public boolean isText() {
        return input_type.equals("text");
    }

    public boolean isDate() {
        return input_type.equals("date");
    }

    public boolean isEnum() {
        return input_type.equals("enum");
    }

    public boolean isAge() {
        return input_type.equals("age");
    }

    public boolean isTime() {
        return input_sub_type.equals("time");
    }

    // 解析string值的规则
    public Date calculateDateFromRuleString(String strValue){
        Calendar calendar = DateHelper.getCalendar();
        Date date = new Date();
        // Null, empty or 0 mean now, including the current time of day.
        if (strValue == null || strValue.isEmpty() || "0".equals(strValue)) {
            return date;
        }
        // A fixed date must be exactly four, two and two digits joined by dashes.
        if (strValue.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            date = DateHelper.stringToDate(strValue);
        } else if (strValue != null && !strValue.isEmpty()) { // 规则如 -3Y / +5M / +10D / 0
            // The pattern takes an optional sign, digits and one unit letter. For example, -3Y
            // adds -3 years to now and +10D adds 10 days.
            Pattern pattern = Pattern.compile("^([-+]{0,1}\\d+)([YMD])$");
            Matcher matcher = pattern.matcher(strValue);
            // Text that fits neither form, such as 3W, falls through and returns now unchanged.
            if (matcher.find()) {
                int duration = Integer.valueOf(matcher.group(1));
                // A zero offset like +0D returns now without touching the calendar.
                if (duration == 0) return date;
                calendar.setTime(date);
                String type =  matcher.group(2);
                if ("Y".equals(type)) {
                    calendar.add(Calendar.YEAR, duration);
                } else if ("M".equals(type)) {
                    calendar.add(Calendar.MONTH, duration);
                } else {
                    calendar.add(Calendar.DATE, duration);
                }
                date = calendar.getTime();
            }
        }
        return date;
    }

    public Date getDefaultDate() {
        // Returns null for fields that are not dates, so callers must check isDate first.
        if (isDate()) {
            return calculateDateFromRuleString(this.default_value);
        }
        return null;
    }

    public List<Date> getDateRange() {
        List<Date> list = new ArrayList<>();
        // Expects min,max. For example, -18Y,0 gives [now minus 18 years, now]. Any other number
        // of parts gives an empty list, and range must be non-null.
        String[] arr = this.range.split(",");
        if (arr.length == 2) {
            list.add(calculateDateFromRuleString(arr[0]));
            list.add(calculateDateFromRuleString(arr[1]));
        }
        return list;
    }

    // 当为选择项时，选项内容以 json  表示，
    public List<Map<String,String>> getOptionList() {
        if (optionList == null) {
            // Age fields get an empty list. Other fields read range as a JSON list of objects with
            // title and value.
            if (!isAge()) {
                Gson gson = new GsonBuilder().create();
                optionList = gson.fromJson(this.range, new TypeToken<List<Map<String,String>>>(){}.getType());
            } else {
                optionList = new ArrayList<>();
            }
        }
        return optionList;
    }

    // 对于选择项类型的字段，通过取值，获得对应title字段
    public String getOptionTitleByValue(String value) {
        List<Map<String,String>> list = getOptionList();
        // Linear scan that returns the first option whose value matches, or an empty string when
        // none does.
        for (Map<String,String> map : list) {
            if (value.equals(map.get("value"))) {
                return map.get("title");
            }
        }
        return "";
    }

    // 对于选择项类型的字段，通过 title 获得对应的 value
    public String getOptionValueByTitle(String title) {
        List<Map<String,String>> list = getOptionList();
        // Reverse of getOptionTitleByValue, with the same first-match and empty-string behaviour.
        for (Map<String,String> map : list) {
            if (title.equals(map.get("title"))) {
                return map.get("value");
            }
        }
        return "";
    }

    public boolean validateData(String str, StringBuilder errSb) {
        // errSb may be null, in which case the result is returned without a message.
        if (str == null || str.isEmpty()) {
            if (errSb != null) {
                errSb.append(this.label).append("不能为空！");
            }
            return false;
        }
        // String.matches needs the whole value to fit the regex. For example, regex \d{11} rejects
        // 1380 and appends the 格式不正确 message.
        if (StringUtil.isNotEmpty(this.regex) && !str.matches(this.regex)) {
            if (errSb != null) {
                errSb.append(this.label).append("格式不正确！");
            }
            return false;
        }
        return true;
    }

}
