/*
 * Inflates the order_detail_top layout into this RelativeLayout, so the layout's views become its
 * direct children; each constructor does the same.
 */
package cc.privarel.travel.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;

public class HiOrderDetailTopView extends RelativeLayout {
    public HiOrderDetailTopView(Context context) {
        super(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing true attaches the inflated views to this view itself, so the returned root is
        // not needed.
        inflater.inflate(R.layout.order_detail_top, this, true);
    }

    public HiOrderDetailTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.order_detail_top, this, true);
    }
}
