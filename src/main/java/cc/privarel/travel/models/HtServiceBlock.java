/*
 * One service block: name, brief, content and image, all strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtServiceBlock implements Serializable{
    public String name;
    public String brief;
    public String content;
    public String image;
}
