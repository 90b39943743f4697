/*
 * Serializable hotel amenity flags for wifi, breakfast, park and swim.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTHotelService implements Serializable {
    public boolean has_wifi;
    public boolean has_breakfast;
    public boolean has_park;
    public boolean has_swim;
}
