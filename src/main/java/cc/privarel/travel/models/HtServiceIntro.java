/*
 * Service intro: avatar, brief and intro, all strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtServiceIntro implements Serializable {
    public String avatar;

    public String brief;

    public String intro;
}
