/*
 * Stock info for one product plus a list of activity description lines.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtProductStock implements Serializable {
    public HtStockInfo stock_info;
    public List<String> activity_description;
}
