/*
 * Serializable bundle of titled place groups plus a pick_ticket_map string.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

//返回路地数据
public class HTPickLandGroups implements Serializable {

  public String pick_ticket_map;
  public HTPickLandinfoGroups[] pickLandGroups;

}
