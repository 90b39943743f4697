/*
 * Groups a service intro, a service block and a list of dialogs.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtSecretary implements Serializable {

    public HtServiceIntro service_intro;
    public HtServiceBlock service_block;
    public List<HtDialogs> dialogs;

}
