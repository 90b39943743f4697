/*
 * Lets the user pick one coupon from a list and returns its code to the caller. showMe puts the
 * coupons into DataProvider under CHOOSE_COUPON_ACTIVITY_COUPONS and starts this screen for result
 * with ACTIVITY_CHOOSE_COUPON. onCreate reads them back and shows them through CouponListAdapter,
 * finishing at once if none are stored. Tapping a row sets RESULT_OK with the code under
 * COUPON_CODE and closes.
 */
package cc.privarel.travel.view.booking.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.util.DataProvider;

import java.util.ArrayList;
import java.util.List;

public class ChooseCouponActivity extends BaseActivity {
  public static final int ACTIVITY_CHOOSE_COUPON = 1;
  public static final String CHOOSE_COUPON_ACTIVITY_COUPONS = "CHOOSE_COUPON_ACTIVITY_COUPONS";

  public static final String COUPON_CODE = "coupon_code";

  private ArrayList<HTCouponExt> coupons;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    coupons = (ArrayList<HTCouponExt>) DataProvider.getInstance().get
        (CHOOSE_COUPON_ACTIVITY_COUPONS);
    // A null list, as when the key was never stored, closes the screen before any layout is set;
    // an empty list still shows an empty list.
    if (coupons == null) {
      finish();
      return;
    }

    setContentView(R.layout.booking_activity_choose_coupon);
    //base header
    ImageView imgv = getImageView(R.id.header_separator_line);
    imgv.setBackgroundColor(getResources().getColor(R.color.hi_order_detail_separator_line_color));

    ListView mCouponListView = (ListView)findViewById(R.id.all_coupons);
    CouponListAdapter mListAdapter = new CouponListAdapter(this, R.layout.coupon_list_item_view,
      coupons);
    mCouponListView.setAdapter(mListAdapter);
  }

  /**
   * if selected a coupon, return coupon code
   * else return null
   *
   * @param activity
   */
  static public void showMe(Activity activity, ArrayList<HTCouponExt> coupons) {
    DataProvider.getInstance().put(CHOOSE_COUPON_ACTIVITY_COUPONS, coupons);
    Intent intent = new Intent(activity, ChooseCouponActivity.class);
    activity.startActivityForResult(intent, ACTIVITY_CHOOSE_COUPON);
  }


  private class CouponListAdapter extends ArrayAdapter<HTCouponExt> {
    int mLayoutResourceId;

    public CouponListAdapter(Context context, int resource, List<HTCouponExt> objects) {
      super(context, resource, objects);
      mLayoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused only if it has the discount view, so a row from any other layout
      // is inflated afresh.
      if (null == convertView || null == convertView.findViewById(R.id
          .coupon_list_item_discount)) {
        convertView = getLayoutInflater().inflate(mLayoutResourceId, parent, false);
      }

      final HTCouponExt coupon = getItem(position);

      // The listener is set on every bind, because a recycled row would otherwise keep the coupon
      // it was last bound to.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // One tap both selects and confirms: the tapped coupon's code goes back in the result
          // intent and the screen closes.
          Intent intent = new Intent();
          intent.putExtra(COUPON_CODE, coupon.code);
          setResult(RESULT_OK, intent);
          finish();
        }
      });

      TextView discountView = (TextView) convertView.findViewById(R.id.coupon_list_item_discount);
      // Each text comes from an HTCouponExt helper, so the wording for discount, validity dates
      // and usage limits lives in the model.
      discountView.setText(coupon.getDiscountDesc());

      TextView expireView = (TextView) convertView.findViewById(R.id.coupon_list_item_expire);
      expireView.setText(coupon.getUseDateDesc());

      TextView codeView = (TextView) convertView.findViewById(R.id.coupon_list_item_code);
      codeView.setText(coupon.code);

      TextView limitView = (TextView) convertView.findViewById(R.id.coupon_list_item_limit);
      limitView.setText(coupon.getUseLimitDesc());

      return convertView;
    }
  }
}
