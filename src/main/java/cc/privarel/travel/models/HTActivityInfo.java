/*
 * Serializable description of one activity: a nested rule, plus status, start and end intervals
 * and display texts kept as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTActivityInfo implements Serializable {

    public String activity_id;
    public String name;
    public String description;
    public HTActivityRule activity_rule;
    public String status;
    public String start_interval;
    public String end_interval;
    public String slogan;
    public String title;
    public String tag_image;
    public String app_only;

}
