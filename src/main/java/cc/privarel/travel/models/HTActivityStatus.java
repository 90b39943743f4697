/*
 * Serializable activity status with its start and end intervals as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTActivityStatus implements Serializable {

    public String status;
    public String start_interval;
    public String end_interval;

}
