/*
 * Serializable specification group: its id, title and the list of codes it contains.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTSpecialGroup implements Serializable {

    public String group_id;
    public String title;
    public List<String> codes;
}
