/*
 * Serializable holder for a product cover's image URL.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTProductCover implements Serializable {
    public HTProductCover() {
    }

    public String image_url;

}
