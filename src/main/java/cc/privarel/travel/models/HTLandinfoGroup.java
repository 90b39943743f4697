/*
 * Pairs a title with the HTLandinfo entries listed under it; serializable.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

// 用于关于路地信息的分组展示
public class HTLandinfoGroup implements Serializable {
    public String title;
    public ArrayList<HTLandinfo> landinfos;
}
