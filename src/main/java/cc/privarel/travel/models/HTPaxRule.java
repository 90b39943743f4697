/*
 * Holds the passenger-form rules for an order: the field ids each ticket id needs, the lead's
 * field ids, hidden fields and several flag strings. The flag methods compare those strings with 0
 * or 1, so a null or unexpected flag makes every check false.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTPaxRule implements Serializable {

  public HashMap<String, ArrayList<String>> id_map;  //- key为票的ID则对应该票不同的出行信息，value里面对应的是字段的ID
  public ArrayList<String> lead_ids; //- 主联系人包含的字段
  public String lead_fields;
  public String lead_hidden_fields;
  public Map<String, List<String>> hidden_id_map;

  // 0 表示 需要出行人
  public String unneed_passenger; // 旧
  // 0 表示 需要联系人
  public String unneed_contact; // 旧
  public String need_passenger_num; //是否需要输入出行人,0需要输入,1不需要重新输入，只需要输入主券人信息
  public String need_lead;//"是否需要主券人,0需要填写,1不需要重新输入,取id_map=0的meta字段",


  public boolean isNeedPassenger() {
    return "0".equals(this.unneed_passenger);
  }

  // 需不需要通讯人信息
  public boolean isNeedContact() {
    return "0".equals(this.unneed_contact);
  }


  /**
   * The three combined checks cover need_passenger_num/need_lead pairs 1/1, 0/1 and 0/0; the pair
   * 1/0 matches none of them.
   */
  public boolean isNeedLeadOnly(){//只获取主券人信息
    return "1".equals(this.need_passenger_num) && "1".equals(this.need_lead);
  }

  public boolean isNeedLeadOthers(){//主券人登记非主券人信息
    return "0".equals(this.need_passenger_num) && "1".equals(this.need_lead);
  }

  public  boolean isNeedAll(){//统一需要主券人和其他
    return  "0".equals(this.need_passenger_num) && "0".equals(this.need_lead);
  }

  /**
   * Returns the stored list from id_map directly, or null for an unknown ticket id.
   */
  public List<String> paxMetaIdsByTicketId(String ticketId) {
    List<String> list = this.id_map.get(ticketId);

    return list;
  }

}
