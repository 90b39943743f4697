package cc.privarel.travel.view.product.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTProductDetail;
import cc.privarel.travel.models.HtHotelInfo;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.product.fragment.ProductHotelItemFragment;

public class ProductHotelView extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_scroll_view);
		setTheme(android.R.style.Theme_NoTitleBar);

		HTProductDetail product = (HTProductDetail) getIntent().getSerializableExtra("hotels");
		ViewHelper.changeTitle("酒店信息", this);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Adds one item fragment per hotel in the extra. An empty hotel_info list leaves root_ll
		// empty.
		// Fragments restored by the fragment manager are found by tag and given their hotel again.
		int index = 0;
		for (HtHotelInfo hotel : product.hotel_info) {
			String tag = "hotel_" + index++;
			ProductHotelItemFragment hotel4t = (ProductHotelItemFragment) getSupportFragmentManager().findFragmentByTag(tag);
			boolean isNew = hotel4t == null;
			if (isNew) {
				hotel4t = new ProductHotelItemFragment();
			}
			hotel4t.hotel = hotel;
			hotel4t.showBottom = true;
			if (isNew) {
				fragmentTransaction.add(R.id.root_ll, hotel4t, tag);
			}
		}
		
		// Committing while allowing state loss avoids an exception if state has already been
		// saved, at the risk of losing this transaction on restore.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
