/*
 * One robot location; id is an int, but count is kept as a string.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtRobotLocation implements Serializable {
    public int id;

    public String title;

    public String destination_type;

    public String destination_code;

    public String count;
}
