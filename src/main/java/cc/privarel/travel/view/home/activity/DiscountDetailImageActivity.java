package cc.privarel.travel.view.home.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;

import com.facebook.drawee.drawable.ScalingUtils;

import in.srain.cube.util.LocalDisplay;

/**
 * The claimed discount coupon as it is shown in the store: its attached image and, when it has
 * one, the promo code. Opened from DiscountDetailActivity with the extra "discount".
 */
public class DiscountDetailImageActivity extends BaseActivity {

    public HTDiscount discount;
    private HTImageView discountImage;
    private TextView discountName;
    private LinearLayout promoCodeLl;
    private TextView promoCodeTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_discount_detail_image);
        ViewHelper.changeTitle("使用折扣券", this);

        discount = (HTDiscount) getIntent().getSerializableExtra("discount");

        discountImage = (HTImageView) findViewById(R.id.discount_image);
        discountName = (TextView) findViewById(R.id.discount_name);
        promoCodeLl = (LinearLayout) findViewById(R.id.promo_code_ll);
        promoCodeTv = (TextView) findViewById(R.id.promo_code_tv);

        discountName.setText(discount.cn_name);
        // The whole coupon image is shown, so the store can read all of it.
        discountImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        discountImage.loadImage(discount.attached_image, LocalDisplay.SCREEN_WIDTH_PIXELS,
                discountImage.getLayoutParams().height);

        if (StringUtil.isNotEmpty(discount.promo_code)) {
            promoCodeLl.setVisibility(View.VISIBLE);
            promoCodeTv.setText(discount.promo_code);
        } else {
            promoCodeLl.setVisibility(View.GONE);
        }
    }
}
