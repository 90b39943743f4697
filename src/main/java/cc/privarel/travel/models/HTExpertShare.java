/*
 * Serializable record of an expert's name, avatar and short brief.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTExpertShare implements Serializable{

    public String name;

    public String avatar;

    public  String brief;
}
