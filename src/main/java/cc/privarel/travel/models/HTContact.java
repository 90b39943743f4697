/*
 * Contact details with a validity check, an emptiness check and conversion to a string map.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HTContact implements Serializable {

    public String address_id;
    public String customer_id;
    public String firstname;
    public String telephone;
    public String email;
    public String wechat;

    public boolean validateData(StringBuilder errorSb) {
        // All of name, telephone and email must be non-empty, and telephone and email must also
        // pass StringUtil's format checks. wechat is optional and never checked.
        boolean isValid = StringUtil.isNotEmpty(firstname) &&
                StringUtil.isNotEmpty(telephone) && StringUtil.isValidPhone(telephone) &&
                StringUtil.isNotEmpty(email) && StringUtil.isValidEmail(email);
        if (!isValid) {
            // errorSb may be null, in which case only the boolean is returned. A non-null builder
            // gets the message appended after whatever it already holds.
            if (errorSb != null) {
                errorSb.append("联系人信息不完整或者不正确！");
            }
        }
        return isValid;
    }

    public boolean isEmpty() {
        // True only when name, telephone and email are all empty. A contact that has only a wechat
        // value still counts as empty.
        return StringUtil.isEmpty(firstname) &&
                StringUtil.isEmpty(telephone) &&
                StringUtil.isEmpty(email);
    }

    public Map<String, String> getMapValue() {
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("address_id", address_id);
        resultMap.put("customer_id", customer_id);
        resultMap.put("firstname", firstname);
        resultMap.put("telephone", telephone);
        resultMap.put("email", email);
        // wechat is left out when empty. The other five keys are always put, and HashMap keeps
        // them even when their values are null.
        if (!StringUtil.isEmpty(wechat)) {
            resultMap.put("wechat", wechat);
        }

        return resultMap;
    }
}
