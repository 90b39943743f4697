/*
 * Lists the shopping coupons of the city that was stored in DataProvider under "cityInfo".
 * onCreate titles the page with the city's Chinese name and gives the city's discounts to a
 * ListViewDataAdapter, which builds each row with DiscountAdapter. Tapping a row logs the coupon
 * to Umeng and Mixpanel and opens DiscountDetailActivity with that coupon's id, so the detail
 * screen loads it again from the server.
 */
package cc.privarel.travel.view.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ListViewHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;

import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.List;

/**
 * 折扣券群集查看
 */
public class DiscountGroupActivity extends BaseActivity {
    public List<HTDiscount> discounts;
    private ListViewDataAdapter<Object> groupAdapter;
    public HTCityInfo cityInfo;
    private List<HtCityNowActivity> activityList;
    private ListView cityNowList;
    public LinearLayout totalLl;
    private RelativeLayout back;
    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_discount_group);

        cityNowList = (ListView) findViewById(R.id.discount_list);
        back = (RelativeLayout) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title_word);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The value must have been stored before this activity starts. Both it and its discounts
        // list must be non-null, because the code reads fields from it and passes the list to
        // addAll.
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        discounts = cityInfo.discounts;
        title.setText(cityInfo.city_info.cn_name + "购物折扣券");
        groupAdapter = new ListViewDataAdapter<Object>();
        // The activity is passed along because DiscountAdapter is an inner class, and an inner
        // class can only be constructed with an enclosing instance.
        groupAdapter.setViewHolderClass(this, DiscountAdapter.class);
        // The adapter gets its own copy of the coupon references through addAll, so rows reflect
        // the list as it was at this point.
        groupAdapter.getDataList().addAll(discounts);

        totalLl = (LinearLayout) findViewById(R.id.total_ll);

        cityNowList.setAdapter(groupAdapter);
        ListViewHelper.setListViewHeightBasedOnChildren(cityNowList);
    }

    /**
     * Row holder for one coupon.
     */
    private class DiscountAdapter extends ViewHolderBase<HTDiscount> {

        public TextView city;
        public TextView country;
        public TextView date;
        public TextView cnName;

        public TextView info;
        public HTImageView discount_logo;
        private LinearLayout discountTopView;
        public View view;

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view = layoutInflater.inflate(R.layout.activity_discount_rough_new, null);
            date = (TextView) view.findViewById(R.id.date);
            cnName = (TextView) view.findViewById(R.id.cn_name);
            info = (TextView) view.findViewById(R.id.info);
            discount_logo = (HTImageView) view.findViewById(R.id.discount_logo);
            discountTopView = (LinearLayout) view.findViewById(R.id.discount_top_view);
            return view;
        }

        @Override
        public void showData(int position, final HTDiscount discount) {

            // The same "yyyy-MM-dd" to "yyyy.MM.dd" date conversion as the detail screen; an
            // unparseable date gives null.
            date.setText(discount.getDateStart() + "-" + discount.getDateEnd());
            cnName.setText(discount.cn_name);
            info.setText(discount.discount_name);
            discount_logo.loadImage(discount.merchant_image_url);

            // Uses the same four border drawables as the detail screen; a type outside 1 to 4
            // leaves the row's background untouched.
            switch (discount.type) {
                case 1:
                    discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_1);
                    break;
                case 2:
                    discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_2);
                    break;
                case 3:
                    discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_3);
                    break;
                case 4:
                    discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_4);
                    break;
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The activity is started from the application context rather than an
                    // Activity. Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                    Intent intent = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
                    intent.putExtra("discount_id", discount.discount_id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The same id-and-name string goes to both Umeng and Mixpanel under the
                    // "from_discount_list" key of the DISCOUNT event.
                    umengEvent.put("from_discount_list", StringUtil.arg2String(discount.discount_id, discount.cn_name));
                    UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.DISCOUNT, "from_discount_list", StringUtil.arg2String(discount.discount_id, discount.cn_name));
                    HiApplication.privarel.startActivity(intent);
                }

            });

        }

    }

}
