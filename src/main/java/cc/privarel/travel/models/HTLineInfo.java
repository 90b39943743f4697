/*
 * Serializable route summary: tour days, cities covered, suitable time and a route image URL.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

/**
 * 线路信息
 */

public class HTLineInfo implements Serializable {

  public  String tour_days;

  public  String tour_cities;

  public  String suitable_time;

  public String line_image_url;
}
