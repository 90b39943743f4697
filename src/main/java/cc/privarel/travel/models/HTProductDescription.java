/*
 * Product description text read from JSON, including the tour_date_title and departure_title that
 * HTProductDataHolder uses as row labels in its booking preview.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

/**
 * 产品说明的类
 */
public class HTProductDescription implements Serializable {
    /**
     * 英文名字
     */
    public String en_name;
    /**
     * 描述
     */
    public List<String> description;
    /**
     * 摘要
     */
    public String summary;
    /**
     * 预订提示
     */
    public String booking_note;

    //团期说明
    public String special_title;
    public String tour_date_title;
    public String departure_title;

    /**
     * 名字
     */
    public String name;
}
