/*
 * Holds a plain message's image, title, link and text, plus the seven descriptor fields also found
 * on HtRobotMessage, all as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

/**
 * mode也可能只是普通的图片，链接，文本等
 */
public class HtNormalMessage implements Serializable {
    public String image_url;
    public String title;
    public String link_url;
    public String text;

    public String service_type;
    public String dest_type;
    public String code;
    public String ext;
    public String ref_id;
    public String content_type;
    public String content_id;
}
