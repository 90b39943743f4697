/*
 * Data only: a product's cover image together with its list of slider images.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTProductImages implements Serializable {
    public HTProductCover cover;
    public List<HTProductImagesSliders> sliders;
}
