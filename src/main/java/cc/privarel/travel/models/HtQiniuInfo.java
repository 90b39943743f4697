/*
 * Image metadata: width and height as ints, with orientation, format and colour model as strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtQiniuInfo implements Serializable {
    public int width;
    public String orientation;
    public String format;
    public String colorModel;
    public int height;
}
