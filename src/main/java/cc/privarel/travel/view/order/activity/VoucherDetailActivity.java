/*
 * Shows a single voucher, built in code from values passed as Intent extras. onCreate reads the
 * extras and passes them to createNormalItem, which fills the voucher_item layout. It adds, top to
 * bottom, a row with two logos, a spacer, the code section from createCode, and optionally a
 * booking reference and additional info. createCode adds the confirmation code as text, plus a
 * barcode or QR image chosen by the code type. Tapping the root "total" view closes the screen,
 * and the same animation pair is used when opening and closing.
 */
package cc.privarel.travel.view.order.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.util.ZXingHelper;

import com.facebook.drawee.drawable.ScalingUtils;

import in.srain.cube.util.LocalDisplay;

public class VoucherDetailActivity extends BaseActivity {
    private LinearLayout voucherLl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the order list screen, the animation here is set after super.onCreate.
        overridePendingTransition(R.anim.voucher_show, R.anim.voucher_hidden);
        setContentView(R.layout.order_activity_voucher_detail);
        voucherLl = (LinearLayout) findViewById(R.id.voucher_item);
        Intent intent = getIntent();
        // Each extra is read with getSerializableExtra and cast, so the caller must put Strings
        // and an Integer under these exact keys.
        String thirdLogoString = (String) intent.getSerializableExtra("thirdLogoString");
        String refTitle = (String) intent.getSerializableExtra("refTitle");
        String ref = (String) intent.getSerializableExtra("ref");
        // The cast to Integer is then unboxed to int, so this extra must be present. The value
        // selects the image in createCode: 1 for a barcode, 2 for a QR code, and any other value
        // shows text only.
        int codeType = (Integer) intent.getSerializableExtra("codeType");
        String comfirm_code = (String) intent.getSerializableExtra("comfirm_code");
        String qrCodeURL = (String) intent.getSerializableExtra("qrCodeURL");
        // The additional info is read under the key "additional", not "additional_info".
        String additional_info = (String) intent.getSerializableExtra("additional");
        createNormalItem(thirdLogoString, refTitle, ref, codeType, comfirm_code, qrCodeURL, additional_info);
        // The whole root layout acts as a dismiss area; any tap on it calls finish().
        RelativeLayout total = (RelativeLayout) findViewById(R.id.total);
        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.voucher_show, R.anim.voucher_hidden);
    }

    /**
     * Builds the voucher as a vertical column inside voucherLl. The order of the addView calls is
     * the order shown on screen. refTitle is accepted but not used when building the views.
     */
    private void createNormalItem(String str_logo, String refTitle, String ref, int code_type, String confirm_code, String bar_code_url, String additional_info) {
        RelativeLayout order_detail = new RelativeLayout(this);
        voucherLl.addView(order_detail);
        LinearLayout detailLl = new LinearLayout(this);
        detailLl.setOrientation(LinearLayout.VERTICAL);
        order_detail.addView(detailLl);
        // This row holds the app logo on the left and a third-party logo aligned to the right,
        // each 105x20 designed dp, with padding of 16, 18 and 16 on the left, top and right.
        RelativeLayout logoR = new RelativeLayout(getApplicationContext());//放两个Logo的层
        detailLl.addView(logoR);
        logoR.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        logoR.setPadding(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(18), LocalDisplay.designedDP2px(16), 0);
        ImageView privarel = new ImageView(getApplicationContext());
        logoR.addView(privarel);
        privarel.setLayoutParams(new RelativeLayout.LayoutParams(LocalDisplay.designedDP2px(105), LocalDisplay.designedDP2px(20)));
        HTImageView thirdLogo = new HTImageView(getApplicationContext());
        logoR.addView(thirdLogo);
        // getLayoutParams() is only non-null here because addView already ran. The parent
        // RelativeLayout supplied default params of its own type, which is what makes this cast
        // valid.
        RelativeLayout.LayoutParams thirdLogoRl = (RelativeLayout.LayoutParams) thirdLogo.getLayoutParams();
        thirdLogoRl.width = LocalDisplay.designedDP2px(105);
        thirdLogoRl.height = LocalDisplay.designedDP2px(20);
        thirdLogoRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        thirdLogo.setLayoutParams(thirdLogoRl);
        thirdLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The scale type is set both on the view and on its drawee hierarchy; the hierarchy
        // setting is what governs the loaded image.
        thirdLogo.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        privarel.setImageResource(R.mipmap.privarel_logo);
        // With no logo URL, the right-hand slot stays empty but keeps its size.
        if (str_logo != null) {
            thirdLogo.loadImage(str_logo);
        }
        View holder = new View(getApplicationContext());
        detailLl.addView(holder);
        // This is an empty 10 designed-dp spacer between the logo row and the code section.
        holder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(10f)));
        createCode(detailLl, code_type, confirm_code, bar_code_url);
        // The booking reference is shown only when it is non-empty and differs from the
        // confirmation code. For example, ref "A1" with confirm_code "A1" is skipped so the same
        // value is not shown twice.
        if (ref != null && ref.length() > 0 && !ref.equals(confirm_code)) {
            ViewHelper.getNewLineInLy(this, getResources().getColor(R.color.ht_line_d2), 17, 13, 17, 0, detailLl);
            TextView supplier_ref_tv = new TextView(this);
            detailLl.addView(supplier_ref_tv);
            // As with the logo, the cast relies on addView having given the TextView the parent
            // LinearLayout's params.
            LinearLayout.LayoutParams supplier_ref_tvLp = (LinearLayout.LayoutParams) supplier_ref_tv.getLayoutParams();
            supplier_ref_tvLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            supplier_ref_tvLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            supplier_ref_tvLp.setMargins(0, LocalDisplay.designedDP2px(10f), 0, 0);
            supplier_ref_tv.setLayoutParams(supplier_ref_tvLp);
            supplier_ref_tv.setTextSize(12);
            supplier_ref_tv.setTextColor(getResources().getColor(R.color.ht_gray));
            supplier_ref_tv.setText("Booking Ref / 预定码");
            supplier_ref_tv.setPadding(LocalDisplay.designedDP2px(16), 0, 0, 0);

            TextView refInfoTv2 = new TextView(this);//预定码
            detailLl.addView(refInfoTv2);
            LinearLayout.LayoutParams refInfoLp2 = (LinearLayout.LayoutParams) refInfoTv2.getLayoutParams();
            refInfoLp2.setMargins(0, LocalDisplay.designedDP2px(12f), 0, 0);
            refInfoLp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            refInfoLp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            refInfoTv2.setLayoutParams(refInfoLp2);
            refInfoTv2.setTextSize(15);
            refInfoTv2.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
            refInfoTv2.setText(ref);
            refInfoTv2.setPadding(LocalDisplay.designedDP2px(16), 0, 0, 0);
            refInfoTv2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        // The additional-info block is added only for a non-empty string. Its divider call passes
        // 0 where the booking-ref divider passes 13.
        if (additional_info != null && additional_info.length() > 0) {
            ViewHelper.getNewLineInLy(this, getResources().getColor(R.color.ht_line_d2), 17, 0, 17, 0, detailLl);
            TextView refsTv = new TextView(this);
            detailLl.addView(refsTv);
            LinearLayout.LayoutParams refTitleLp = (LinearLayout.LayoutParams) refsTv.getLayoutParams();
            refTitleLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            refTitleLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            refTitleLp.setMargins(0, LocalDisplay.designedDP2px(10f), 0, 0);
            refsTv.setLayoutParams(refTitleLp);
            refsTv.setTextSize(12);
            refsTv.setTextColor(getResources().getColor(R.color.ht_gray));
            refsTv.setText("附加信息");
            refsTv.setPadding(LocalDisplay.designedDP2px(16), 0, 0, 0);

            TextView refInfoTv = new TextView(this);//附加信息
            detailLl.addView(refInfoTv);
            LinearLayout.LayoutParams refInfoLp = (LinearLayout.LayoutParams) refInfoTv.getLayoutParams();
            // Only this last text gets a bottom margin of 12, which leaves space at the end of the
            // column.
            refInfoLp.setMargins(0, LocalDisplay.designedDP2px(12f), 0, LocalDisplay.designedDP2px(12f));
            refInfoLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            refInfoLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            refInfoTv.setLayoutParams(refInfoLp);
            refInfoTv.setTextSize(15);
            refInfoTv.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
            refInfoTv.setText(additional_info);
            refInfoTv.setPadding(LocalDisplay.designedDP2px(16), 0, 0, 0);
            refInfoTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    /**
     * Adds a padded vertical block containing a label and a 50 designed-dp tinted box holding the
     * confirmation code text. It then adds an image and caption chosen by codType. For codType 1
     * the barcode encodes confirm_code, while for 2 the QR code encodes qrUrl, a different input.
     */
    private void createCode(LinearLayout lay, int codType, String confirm_code, String qrUrl) {
        LinearLayout top = new LinearLayout(this);
        lay.addView(top);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(13), LocalDisplay.designedDP2px(16), 0);

        TextView tv = new TextView(this);
        top.addView(tv);
        tv.setPadding(0, 0, 0, 0);
        tv.setText("Confirmation Code / 兑换码");
        tv.setTextColor(getResources().getColor(R.color.ht_gray));
        tv.setTextSize(12);

        RelativeLayout back = new RelativeLayout(getApplicationContext());
        top.addView(back);
        // The margin and height are set on the params created by addView, so the default width
        // from the parent is kept.
        LinearLayout.LayoutParams backLL = (LinearLayout.LayoutParams) back.getLayoutParams();
        backLL.height = LocalDisplay.designedDP2px(50);
        backLL.setMargins(0, LocalDisplay.designedDP2px(15f), 0, 0);
        back.setLayoutParams(backLL);
        back.setBackgroundColor(getResources().getColor(R.color.ht_coupon_code_back));
        TextView coupon_code = getTextViewOfConfirmationCode(confirm_code);
        back.addView(coupon_code);
        // The code text fills the whole 50dp box, and its own gravity centres it both ways.
        coupon_code.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView scanTv = new TextView(this);
        scanTv.setTextSize(12);
        scanTv.setTextColor(getResources().getColor(R.color.ht_gray));
        scanTv.setPadding(0, 0, 0, 0);
        scanTv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scanTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // For a codType other than 1 or 2, no image is added and scanTv is never attached, so only
        // the label and code box remain.
        switch (codType) {
            case 1://条形码
                scanTv.setText("扫描条形码兑换");
                // The barcode bitmap and its ImageView share the same 225x80 dp size;
                // CENTER_INSIDE keeps the bitmap within it without cropping.
                int wBar = LocalDisplay.dp2px(225f);
                int hBar = LocalDisplay.dp2px(80f);
                Bitmap bar_code = ZXingHelper.creatBarcode(this, confirm_code, wBar, hBar, false);
                ImageView imgBar = ViewHelper.getNewImageView(this, wBar, hBar);
                imgBar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgBar.setImageBitmap(bar_code);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, LocalDisplay.dp2px(6f), 0, LocalDisplay.dp2px(10f));
                // The params passed to addView give the barcode 6dp of space above and 10dp below,
                // before the caption.
                top.addView(imgBar, layoutParams);
                top.addView(scanTv);
                break;
            case 2://二维码
                RelativeLayout qrLayout = new RelativeLayout(this);
                top.addView(qrLayout);
                qrLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The QR image sits in a full-width RelativeLayout whose centre gravity places it
                // in the middle horizontally.
                qrLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                scanTv.setText("扫描二维码兑换");
                int w = LocalDisplay.designedDP2px(167f);
                // The QR bitmap is square: its height equals the 167 designed-dp width.
                int h = w;
                Bitmap bitmap = ZXingHelper.createQRCode(this, qrUrl, w, h, false);
                ImageView imgv = ViewHelper.getNewImageView(this, w, h);
                imgv.setImageBitmap(bitmap);
                qrLayout.addView(imgv);
                top.addView(scanTv);
                break;
        }

    }

    /**
     * Builds the bold, centred text used inside the code box; it uses the application context
     * rather than the activity.
     */
    private TextView getTextViewOfConfirmationCode(String confirm_code) {
        TextView tv = new TextView(getApplicationContext());
        tv.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
        tv.setTextSize(20);
        tv.setText(confirm_code);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return tv;
    }
}
