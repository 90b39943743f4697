/*
 * Custom RelativeLayout that inflates the order_detail_bottom layout into itself, from both the
 * code and the XML constructor.
 */
package cc.privarel.travel.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;

public class HiOrderDetaiBottomView extends RelativeLayout {

	public HiOrderDetaiBottomView(Context context) {
		super(context);
		// Passing this with attach true makes the inflated views children of this view.
		LayoutInflater.from(context).inflate(R.layout.order_detail_bottom, this, true);
	}
	
	public HiOrderDetaiBottomView(Context context,AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater.from(context).inflate(R.layout.order_detail_bottom, this, true);
	}

}
