package cc.privarel.travel.models;

import java.util.ArrayList;

/**
 * Pickup land groups together with the pick_ticket_map string.
 */
public class HtPickupLandGroup{
    public String pick_ticket_map;
    public ArrayList<HTLandinfoGroup> pickLandGroups;
}
