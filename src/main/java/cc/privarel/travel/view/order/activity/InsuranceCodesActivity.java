/*
 * Lists the insurance redeem codes of one order and links to the redeem website. onCreate sets up
 * the title fragment, reads the order id from the intent and loads that order's code list from
 * DataProvider. initView then adds one text row per code and makes the website row open a URL.
 */
package cc.privarel.travel.view.order.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTInsuranceCode;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.order.fragment.OrderDetailTitleFragment;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class InsuranceCodesActivity extends BaseActivity {
    private LinearLayout insurance_codes_layout;
    private ArrayList<HTInsuranceCode> insuranceCodes;
    private String order_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_insurance_codes);

        // This lookup only works after setContentView, because the layout declares the fragment
        // under title_fragment.
        OrderDetailTitleFragment titleFragment = (OrderDetailTitleFragment) getSupportFragmentManager().findFragmentById(R.id.title_fragment);

        insurance_codes_layout = (LinearLayout) findViewById(R.id.insurance_codes);

        titleFragment.updateTitle("保险信息");
        titleFragment.btnAction.setVisibility(View.GONE);

        order_id = this.getIntent().getStringExtra("order_id");

        // The key must match the one used when the list was stored. A missing order_id extra turns
        // the key into insuranceCodesnull. The loop in initInsuranceCodesView needs a non-null
        // list.
        insuranceCodes = (ArrayList<HTInsuranceCode>) DataProvider.getInstance().get("insuranceCodes" + order_id);

        initView();
    }

    private void initView() {
        initInsuranceCodesView(insurance_codes_layout);

        LinearLayout insurance_redeem_website = (LinearLayout) findViewById(R.id.insurance_redeem_website);

        insurance_redeem_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from a string resource. If no installed app can view it,
                // startActivity throws ActivityNotFoundException.
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(getResources().getString(R.string.insurance_code_redeem_website)));
                startActivity(intent);
            }
        });
    }

    private void initInsuranceCodesView(LinearLayout insurance_codes_layout) {
        // Each code gets its own params with an 18dp bottom margin converted to pixels, the last
        // row included; an empty list adds no rows.
        for (HTInsuranceCode insuranceCode : insuranceCodes) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, LocalDisplay.dp2px(18));

            TextView tv = new TextView(this);
            tv.setText(insuranceCode.redeem_code);
            tv.setTextColor(getResources().getColor(R.color.ht_dark_gray));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            insurance_codes_layout.addView(tv, layoutParams);
        }


    }
}
