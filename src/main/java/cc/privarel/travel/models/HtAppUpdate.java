/*
 * Serializable update notice: whether an update is possible, its version, file URL and text.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtAppUpdate implements Serializable {
    public boolean can_update;
    public String version;
    public String file_url;
    public String text_content;
}
