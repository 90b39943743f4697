/*
 * Renders one discount card from the public discount field, which the creator sets before the
 * fragment is added; without it onCreateView returns null and the fragment has no view. The card
 * shows the merchant logo, date range, names and discount text, picks a border by discount type,
 * and on tap records analytics and opens DiscountDetailActivity with the discount id.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;

public class DiscountRoughFragment extends BaseFragment {
    public HTDiscount discount;
    public TextView date;
    public TextView cnName;
    public TextView country;
    public TextView city;
    public HTImageView discount_logo;
    public TextView enName;
    public TextView info;
    public LinearLayout discountTopView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (discount == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.fragment_discount_rough_new, null);
        discount_logo = (HTImageView) view.findViewById(R.id.discount_logo);
        discount_logo.loadImage(discount.merchant_image_url);

        date = (TextView) view.findViewById(R.id.date);
        // Start and end come from HTDiscount's getters and are joined with a plain hyphen.
        date.setText(discount.getDateStart() + "-" + discount.getDateEnd());

        cnName = (TextView) view.findViewById(R.id.cn_name);
        cnName.setText(discount.cn_name);

        info = (TextView) view.findViewById(R.id.info);
        info.setText(discount.discount_name);

        discountTopView = (LinearLayout) view.findViewById(R.id.discount_top_view);

        // Types 1 to 4 each pick their own border drawable; any other value keeps the background
        // from the layout.
        switch (discount.type){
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
                Intent intent = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
                // Only discount_id is passed, so the detail screen receives the id and not the
                // whole object.
                intent.putExtra("discount_id", discount.discount_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // discount_id and cn_name, joined by StringUtil, are sent as from_city under the
                // DISCOUNT event to both UmengEvent and Mixpanel.
                umengEvent.put("from_city", StringUtil.arg2String(discount.discount_id, discount.cn_name));
                UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.DISCOUNT, "from_city", StringUtil.arg2String(discount.discount_id, discount.cn_name));
                // getActivity() is read at tap time, so the fragment must still be attached to its
                // Activity when the card is tapped.
                getActivity().startActivity(intent);

            }
        });

        return view;
    }
}
