/*
 * Serializable specification combination: an id, a list of group_id and special_code pairs, and a
 * check that a chosen set of specifications is wholly contained in those pairs.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class HTSpecialCombo implements Serializable {

    public String special_id;// 当前规格组合id
    public List<Map<String, String>> items; // 组合中的规格，每项含 "group_id" 和 "special_code"
    public String group_info;

    /**
     * 根据传入的规格组判断是否可以组合
     */
    public boolean allowCombo(List<HTSpecial> specialList) {

        // Each special must match some item on both group_id and special_code; with items {1,A}
        // and {2,B}, the list [{1,A}] passes and [{1,A},{2,C}] fails at {2,C}.
        for (HTSpecial s : specialList) {

            boolean allow = false;
            for (Map<String, String> p : this.items) {
                if (p.get("group_id").equals(s.group_id) && p.get("special_code").equals(s.special_code)) {
                    allow = true;
                    break;
                }
            }

            if (!allow) {
                return false;
            }

        }

        // Reached when no special was left unmatched, including an empty specialList, which
        // passes.
        return true;
    }

}
