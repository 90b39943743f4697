/*
 * Serializable details of one place: names, an image, a reason and pass benefit, address, website,
 * opening and closing times, phone and communication notes, and a map image, coordinates and map
 * link.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTLandinfo implements Serializable {

  public String name;

  public String image_url;

  public String reason;

  public String en_name;

  public String pass_benefit;

  public String address;

  public String website;

  public String open_time;

  public String close_time;

  /// 联系方式
  public String phone;

  /// 通信说明
  public String communication;

  public String location_map_qiniu;

  public String location_latlng;

  public String map_url;
}
