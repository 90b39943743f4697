package cc.privarel.travel.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full-height grid of HiGirdView under the name the search list header uses: a grid inside a
 * ListView header must show all of its rows, as it cannot scroll there.
 */
public class HeadGridView extends HiGirdView {

    public HeadGridView(Context context) {
        super(context);
    }

    public HeadGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
