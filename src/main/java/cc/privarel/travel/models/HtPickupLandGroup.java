/*
 * Pairs a pick_ticket_map string with a list of land-info groups.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtPickupLandGroup implements Serializable {
    public String pick_ticket_map;
    public ArrayList<HTLandinfoGroup> pickLandGroups;
}
