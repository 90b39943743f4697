/*
 * Data only: one slider image with its name, image URL and short description.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTProductImagesSliders implements Serializable {
    public String name;
    public String image_url;
    public String short_desc;
}
