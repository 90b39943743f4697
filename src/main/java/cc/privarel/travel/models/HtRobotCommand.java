/*
 * One robot command entry; id, layer, parent_id and the two counts are ints, while status,
 * display_order and the destination fields are strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtRobotCommand implements Serializable {
    public int id;
    public int layer;
    public String title;
    public String status;
    public String alias;
    public String service_type;
    public int parent_id;
    public String display_order;
    public String destination_code;
    public String destination_type;
    public int command_count;
    public int message_count;
}
