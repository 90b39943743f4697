/*
 * Serializable group: a title over an array of HTLandinfo places.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTPickLandinfoGroups implements Serializable {
  public String title;
  public HTLandinfo[] landinfos;
}
