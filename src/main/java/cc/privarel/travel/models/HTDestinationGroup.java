/*
 * Serializable destination group with its city, name, description, cover image, price text, share
 * and link targets, product ids, status, brief, type and display order.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HTDestinationGroup implements Serializable{
  public String group_id;
  public String city_code;
  public String name;
  public String route;
  public String description;
  public String cover_image_url;
  public String destination_price;
  public String share_url;
  public ArrayList<String> product_ids;
  public String status;
  public String link_url;
  public String link_to;
  public  String brief;// 短描述
  public  int type;//0表示行程题目，1表示营销标语
  public String display_order;
}
