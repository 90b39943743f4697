/*
 * Pairs a section title with the ids of the orders shown under it.
 */
package cc.privarel.travel.models;

// 用于订单-每个分组展示
public class HTOrderGroup {

    public String title;
    public String[] order_ids;
}
