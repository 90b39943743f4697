/*
 * Builds a screen that lists where an ordered product can be redeemed and how to use it. onCreate
 * loads the layout, sets up the title fragment and hides the voucher section. It then reads the
 * product stored under "order_product" in DataProvider and walks its pickup groups: each group
 * gets a gray heading, then one inflated row per location, each followed by a transparent spacer.
 * Rows hand taps to IntentHelper to show a map, dial a number or show the arrival text. Last, the
 * product's usage HTML is rendered into the usage view.
 */
package cc.privarel.travel.view.order.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HiHtmlTagHandler;
import cc.privarel.travel.models.HTLandinfo;
import cc.privarel.travel.models.HTLandinfoGroup;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtVoucher;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.order.fragment.OrderDetailTitleFragment;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class OrderRedeemUsageActivity extends BaseActivity {
    /**
     * Pickup location groups from the product; when null or empty, no group, row or spacer views
     * are added.
     */
    private ArrayList<HTLandinfoGroup> points;
    private HTProduct product;
    private HtVoucher voucher;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.order_activity_order_redeem_usage);
        
        // The fragment is found by id in the inflated layout, so this must follow setContentView.
        OrderDetailTitleFragment f = (OrderDetailTitleFragment) this.getSupportFragmentManager().findFragmentById(R.id.title_fragment);
        f.updateTitle("兑换地点及使用方法");
        
        // The title bar's action button is hidden on this screen.
        f.btnAction.setVisibility(View.GONE);

        this.initViewVoucherView();
        
        // The product must already be stored under this key before the screen opens; it is used on
        // the next line with no null check.
        this.product = (HTProduct) DataProvider.getInstance().get("order_product");
        this.points = this.product.pickup_land_groups.pickLandGroups;
        
        if (this.points != null && this.points.size() > 0) {
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.redeem_points);
            for (final HTLandinfoGroup g: this.points) {
                // show group title
                TextView groupTitle = new TextView(this);
                groupTitle.setText(g.title);
                groupTitle.setTextColor(this.getResources().getColor(R.color.ht_gray));
                groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Heading margins are given in dp and turned into pixels: left 16, top 26, right
                // 0, bottom 11.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(
                        LocalDisplay.dp2px(16),
                        LocalDisplay.dp2px(26),
                        0,
                        LocalDisplay.dp2px(11)
                );
                ll.addView(groupTitle, lp);
                
                // show points
                for (final HTLandinfo landinfo: g.landinfos) {
                    // Inflating with a null parent means the XML root's layout_ attributes are not
                    // applied; addView below gives the row default LinearLayout params.
                    LinearLayout redeemPoint = (LinearLayout) this.getLayoutInflater().inflate(R.layout.order_redeem_point_view, null);
                
                    TextView pointName = (TextView) redeemPoint.findViewById(R.id.point_name);
                    pointName.setText(landinfo.name + " " + landinfo.en_name);
                    
                    TextView address = (TextView) redeemPoint.findViewById(R.id.address);
                    // An empty address hides its view rather than leaving a blank line.
                    if (StringUtil.isNotEmpty(landinfo.address)) {
                        address.setText(landinfo.address);
                    } else {
                        address.setVisibility(View.GONE);
                    }
                    
                    LinearLayout pointMap = (LinearLayout) redeemPoint.findViewById(R.id.point_map);
                    // The listener captures this loop's final landinfo, so each row opens its own
                    // location's coordinates, name and address.
                    pointMap.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentHelper.showMapView(OrderRedeemUsageActivity.this, landinfo.location_latlng, landinfo.en_name, landinfo.address);
                        }
                    });
                    
                    // The phone row is tappable only when a number exists; otherwise its whole
                    // container is hidden.
                    if (StringUtil.isNotEmpty(landinfo.phone)) {
                        TextView phone = (TextView) redeemPoint.findViewById(R.id.phone);
                        phone.setText(landinfo.phone);
                        redeemPoint.findViewById(R.id.phone_container).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IntentHelper.dial(OrderRedeemUsageActivity.this, "兑换地点联系电话", landinfo.phone);
                            }
                        });
                    } else {
                        redeemPoint.findViewById(R.id.phone_container).setVisibility(View.GONE);
                    }
        
                    // Opening hours follow the same rule: shown when non-empty, container hidden
                    // when empty.
                    if (StringUtil.isNotEmpty(landinfo.open_time)) {
                        TextView open_time = (TextView) redeemPoint.findViewById(R.id.open_time);
                        open_time.setText(landinfo.open_time);
                    } else {
                        redeemPoint.findViewById(R.id.open_time_container).setVisibility(View.GONE);
                    }
                    
                    if (StringUtil.isNotEmpty(landinfo.communication)) {
                        // The arrival text is stored as the container's tag and read back from the
                        // tapped view in onClick.
                        redeemPoint.findViewById(R.id.communication_container).setTag(landinfo.communication);
                        redeemPoint.findViewById(R.id.communication_container).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String communication = v.getTag().toString();
                                IntentHelper.showSimpleTextViewActivity(OrderRedeemUsageActivity.this, "到达方式", communication, true);
                            }
                        });
                    } else {
                        redeemPoint.findViewById(R.id.communication_container).setVisibility(View.GONE);
                    }
                        
                    ll.addView(redeemPoint);
                    
                    // A 16dp spacer follows every location row; alpha 0 keeps it invisible while
                    // it still takes up height.
                    LinearLayout separator = new LinearLayout(this);
                    separator.setAlpha(0);
                    LinearLayout.LayoutParams lpOfSeparator = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lpOfSeparator.height = LocalDisplay.dp2px(16);
                    ll.addView(separator, lpOfSeparator);
                }
            }
            
            // One more 16dp spacer is added after all groups. If the last group has locations, the
            // list ends with 32dp of blank space: that row's spacer plus this one.
            LinearLayout separator = new LinearLayout(this);
            separator.setAlpha(0);
            LinearLayout.LayoutParams lpOfSeparator = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lpOfSeparator.height = LocalDisplay.dp2px(16);
            ll.addView(separator, lpOfSeparator);
        }
        
        String usage = this.product.usage;
        TextView tvUsage = (TextView) findViewById(R.id.usage);
        // The usage string is parsed as HTML with no image getter; HiHtmlTagHandler is passed the
        // tags that Html.fromHtml does not handle itself.
        tvUsage.setText(Html.fromHtml(usage, null, new HiHtmlTagHandler()));
    }
    
    /*
     * 查看"电子券"
     */
    private void initViewVoucherView() {
        this.getIntent().getStringExtra("order_id");
        this.getIntent().getBooleanExtra("could_view_voucher", false);
        this.getIntent().getStringExtra("voucher_base_url");
        
        View viewVoucherContainer = findViewById(R.id.view_voucher_container);
        // The voucher container is hidden every time the screen is created.
        viewVoucherContainer.setVisibility(View.GONE);
    }
}
