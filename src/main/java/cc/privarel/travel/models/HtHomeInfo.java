/*
 * Groups the home screen's products, recommends, destination groups and product groups into one
 * Serializable object.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtHomeInfo implements Serializable {
    public List<HTProduct> products;
    public List<HtRecommend> recommends;
    public List<HTDestinationGroup> destination_groups;
    public List<HTProductGroup> groups;
}
