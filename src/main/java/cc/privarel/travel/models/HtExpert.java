/*
 * Serializable expert profile: id, name, avatar and brief.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtExpert implements Serializable {
    public String id;
    public String name;
    public String avatar;
    public String brief;
}
