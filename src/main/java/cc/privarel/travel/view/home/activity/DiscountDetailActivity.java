/*
 * Shows one coupon's details, loaded by the id that the launching intent carries. getData fetches
 * the coupon first. request then checks, for a logged-in user, whether the coupon is among that
 * user's favorite discounts. Only after that does initView fill the views, so discount and canUse
 * are both set before initView reads them. initView picks the button's label, color and click
 * action from canUse and from whether the coupon has an attached image, adds one fragment per
 * store and builds text rows for the text stores. A failed load shows ReloadFragment, whose retry
 * calls getData again.
 */
package cc.privarel.travel.view.home.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.models.HTFavorite;
import cc.privarel.travel.models.HTStore;
import cc.privarel.travel.models.HtFavoriteDiscount;
import cc.privarel.travel.models.HtTextStore;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.home.cityFragment.DiscountStoreFragment;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 折扣券详情页
 */
public class DiscountDetailActivity extends BaseActivity {
    /**
     * The three dots are tinted in initView with the coupon's own color from discount.color().
     */
    private TextView dot1;
    private TextView dot2;
    private TextView dot3;
    private HTImageView discount_logo;
    private TextView enName;
    private TextView cnName;
    private TextView discountDate;
    private TextView discountInfo;
    private TextView cityName;
    private TextView countryName;
    private TextView merchant_desc;
    /**
     * Assigned by getData's response before request and initView run; every later method reads it,
     * so none of them may run before a load succeeds.
     */
    private HTDiscount discount;
    private RelativeLayout useDiscountBtn;
    private TextView useText;
    private LinearLayout discountTopView;
    /**
     * True only when this coupon's id turns up among the user's favorite discounts. request resets
     * it to false each time, so it stays false for a logged-out user and when the favorites call
     * fails or returns a non-200 code.
     */
    public Boolean canUse;
    private RelativeLayout loading;
    private LinearLayout discountDetailInfo;
    private LinearLayout discountDetailRule;
    private TextView discountDetailInfoText;
    private TextView discountDetailRuleText;
    private HTFavorite fav;
    private LoadingFragment loadingFragment;
    private LoadFailedFragment loadFailedFragment;
    /**
     * Started fresh in each initView call and used only to add the store fragments.
     */
    public FragmentTransaction fragmentTransaction;
    public RelativeLayout share;
    /**
     * Taken from the intent's "discount_id" extra and sent as the parameter of the detail request.
     */
    public String discount_id;
    private LinearLayout textStoreLl;
    private ImageView title_share_iv;
    /**
     * Set to true in initView when attached_image is non-empty, and never set back to false. It
     * selects between the claim-then-use flow and the plain favorite flow.
     */
    public Boolean have_attached_image = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_discount_detail);

        // initId must come first, because getData calls showMe on the loadingFragment that initId
        // assigns.
        initId();
        getData();

    }

    /**
     * Binds the views and installs the failure fragment. The loading fragment is not created here;
     * it is looked up from the layout by its id.
     */
    private void initId() {

        title_share_iv = (ImageView) findViewById(R.id.title_share_iv);
        discount_logo = (HTImageView) findViewById(R.id.discount_logo);
        useDiscountBtn = (RelativeLayout) findViewById(R.id.use_discount_btn);
        enName = (TextView) findViewById(R.id.en_name);
        cnName = (TextView) findViewById(R.id.cn_name);
        discountDate = (TextView) findViewById(R.id.date);
        discountInfo = (TextView) findViewById(R.id.info);
        merchant_desc = (TextView) findViewById(R.id.merchant_desc);
        useText = (TextView) findViewById(R.id.use_discount_text);
        discountDetailInfoText = (TextView) findViewById(R.id.discount_detail_info_text);
        discountDetailRuleText = (TextView) findViewById(R.id.discount_detail_rule_text);
        discountDetailInfo = (LinearLayout) findViewById(R.id.discount_detail_info);
        discountDetailRule = (LinearLayout) findViewById(R.id.discount_detail_rule);
        textStoreLl = (LinearLayout) findViewById(R.id.text_store);
        share = (RelativeLayout) findViewById(R.id.share);
        loading = (RelativeLayout) findViewById(R.id.loading);
        discountTopView = (LinearLayout) findViewById(R.id.discount_top_view);

        dot1 = (TextView) findViewById(R.id.dot_1);
        dot2 = (TextView) findViewById(R.id.dot_2);
        dot3 = (TextView) findViewById(R.id.dot_3);

        //当前失败后重新显示的fragment
        loadFailedFragment = new ReloadFragment();
        // replace swaps whatever sits in the load_failed_fragment container for this new instance,
        // so loadFailedFragment is the one shown on failure.
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
    }

    /**
     * Runs after the coupon has loaded and decides canUse. Every branch (logged out, non-200 code,
     * network error) ends in initView, so the page is drawn in all cases and only a favorite match
     * changes canUse.
     */
    private void request() {
        canUse = false;
        // The loading fragment stays visible while the favorites request runs; initView hides it
        // again.
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        if (AccountManager.getInstance().isLogined()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            String url = URLHelper.createUrl(URLProvider.myFavoriteURL, params);
            VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optInt("code") == 200) {
                        JSONObject data = response.optJSONObject("data");
                        fav = JSON.parseObject(data.toString(), HTFavorite.class);
                        // Scans every favorite group and every discount in it, matching by
                        // discount_id. The break leaves only the inner loop, but once canUse is
                        // true nothing sets it back.
                        for (HtFavoriteDiscount favDiscount : fav.discounts) {
                            for (HTDiscount discountIn : favDiscount.discounts) {
                                if (discountIn.discount_id.equals(discount.discount_id)) {
                                    canUse = true;
                                    break;
                                }
                            }
                        }
                        initView();
                    } else {
                        initView();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    initView();
                }
            });
        } else {
            initView();
        }
    }

    /**
     * Loads the coupon named by the intent's id and passes control to request on success.
     * ReloadFragment.reload also calls this method, so it can run more than once.
     */
    private void getData() {
        loadingFragment.showMe();
        discount_id = getIntent().getStringExtra("discount_id");
        Map<String, String> params = new HashMap<String, String>();
        params.put("discount_id", discount_id);
        VolleyRequestManager.getInstance().get(true, URLHelper.createUrl(URLProvider.discountDetail, params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingFragment.hideMe();
                // A non-200 code (such as a removed coupon) shows the reload fragment, as a
                // network failure does. Otherwise the "data" payload is mapped onto HTDiscount.
                if (response.optInt("code") != 200) {
                    loadFailedFragment.showMe();
                    return;
                }
                // fastjson maps the "data" string field by field onto HTDiscount.
                discount = JSON.parseObject(response.optString("data"), HTDiscount.class);
                request();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingFragment.hideMe();
                loadFailedFragment.showMe();
            }
        });

    }

    /**
     * Fills every view from discount and wires the buttons. It runs once for each request call,
     * that is, after each successful detail load.
     */
    private void initView() {
        loadingFragment.hideMe();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        ViewHelper.changeTitle("折扣券详情", this);

        discount_logo.loadImage(discount.merchant_image_url);
        enName.setText(discount.en_name);
        cnName.setText(discount.cn_name);
        // HTDiscount gives null for a date that is not "yyyy-MM-dd".
        discountDate.setText(discount.getDateStart() + "-" + discount.getDateEnd());
        discountInfo.setText(discount.discount_name);
        merchant_desc.setText(discount.merchant_desc);
        // When content or rule is null or empty, its whole section is hidden instead of showing an
        // empty text.
        if (discount.content != null && discount.content.length() > 0) {
            discountDetailInfoText.setText(discount.content);
        } else {
            discountDetailInfo.setVisibility(View.GONE);
        }
        if (discount.rule != null && discount.rule.length() > 0) {
            discountDetailRuleText.setText(discount.rule);
        } else {
            discountDetailRule.setVisibility(View.GONE);
        }

        // Types 1 to 4 each pick their own border drawable; any other value leaves the layout's
        // background unchanged.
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
        // Color.parseColor accepts only forms such as "#RRGGBB", "#AARRGGBB" or a named color. It
        // throws IllegalArgumentException for anything else, so color() must return one of these.
        dot1.setTextColor(Color.parseColor(discount.color()));
        dot2.setTextColor(Color.parseColor(discount.color()));
        dot3.setTextColor(Color.parseColor(discount.color()));
        share.setBackgroundResource(discount.getTypeColor());

        if (discount.attached_image != null && discount.attached_image.length() > 0) {
            have_attached_image = true;
        }
        // Four button states. Favorited with an image gives "使用折扣券", which opens the image screen.
        // Favorited without an image gives a gray "已收藏" with no listener attached here. Not yet
        // favorited gives a claim button or a green favorite button, and both post addFav.
        if (canUse) {
            if (have_attached_image) {
                useText.setText("使用折扣券");
                useDiscountBtn.setBackgroundResource(discount.getTypeColor());
                useDiscountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        useDiscount();
                    }
                });
            } else {
                useText.setText("已收藏");
                useDiscountBtn.setBackgroundColor(getResources().getColor(R.color.ht_light_gray));
            }
        } else {
            if (have_attached_image) {
                useText.setText("申领折扣劵");
                useDiscountBtn.setBackgroundResource(discount.getTypeColor());
            } else {
                useText.setText("收藏折扣劵");
                useDiscountBtn.setBackgroundColor(getResources().getColor(R.color.ht_order_green));
            }
            // A tap by a logged-in user adds the coupon to the favorites with the coupon id and
            // the "type" value as written. A logged-out user is sent to LoginActivity instead, and
            // the button is left unchanged.
            useDiscountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loading.setVisibility(View.VISIBLE);
                    if (AccountManager.getInstance().isLogined()) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
                        params.put("id", discount.discount_id);
                        params.put("type", "2");
                        String url = URLHelper.createUrl(URLProvider.addFav, params);
                        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // On code 200 the button changes in place with no reload. An image
                                // coupon turns into the use button. Any other coupon turns into a
                                // gray "已收藏" whose empty listener replaces the adding one, so
                                // further taps do nothing. Non-200 codes and network errors both
                                // show the same toast and keep the current listener, so the user
                                // can tap again.
                                if (response.optInt("code") == 200) {
                                    if (DiscountDetailActivity.this.have_attached_image) {
                                        Toast to = Toast.makeText(DiscountDetailActivity.this, "申领成功，可在个人中心查看", Toast.LENGTH_SHORT);
                                        to.setGravity(Gravity.CENTER, 0, 0);
                                        to.show();
                                        useText.setText("使用折扣券");
                                        useDiscountBtn.setBackgroundResource(discount.getTypeColor());
                                        useDiscountBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                useDiscount();
                                            }
                                        });
                                    } else {
                                        Toast to = Toast.makeText(DiscountDetailActivity.this, "收藏成功，可在个人中心查看", Toast.LENGTH_SHORT);
                                        to.setGravity(Gravity.CENTER, 0, 0);
                                        to.show();
                                        useText.setText("已收藏");
                                        useDiscountBtn.setBackgroundColor(getResources().getColor(R.color.ht_light_gray));
                                        useDiscountBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                            }
                                        });
                                    }
                                } else {
                                    Toast to = Toast.makeText(DiscountDetailActivity.this, "收藏失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                                    to.setGravity(Gravity.CENTER, 0, 0);
                                    to.show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast to = Toast.makeText(DiscountDetailActivity.this, "收藏失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                                to.setGravity(Gravity.CENTER, 0, 0);
                                to.show();
                            }
                        });
                    } else {
                        Intent myFavouriteProductIntent = new Intent(DiscountDetailActivity.this, LoginActivity.class);
                        startActivity(myFavouriteProductIntent);
                    }
                    // Runs in both branches right after the request is queued or the login screen
                    // is started, not inside the Volley callbacks.
                    loading.setVisibility(View.GONE);
                }
            });
        }

        // The title-bar icon always shares, while the bottom share bar shares only when share_link
        // is non-empty.
        title_share_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtil.isNotEmpty(discount.share_link)) {
                    share();
                }
            }
        });
        {
            int i = 0;
            // The isFinishing() guard avoids committing a fragment transaction on an activity that
            // is going away, and the commit allows state loss since the answer may come after the
            // state was saved; a re-created activity already holds its restored stores. The last
            // store gets needLine = false so no divider follows it.
            if (discount.stores != null && discount.stores.size() > 0 && !isFinishing()
                    && getSupportFragmentManager().findFragmentById(R.id.maps) == null) {
                // i counts stores from 1, so i == stores.size() marks the last one. With three
                // stores, only the third gets needLine = false.
                for (HTStore store : discount.stores) {
                    i++;
                    DiscountStoreFragment mapAdapter = new DiscountStoreFragment();
                    mapAdapter.store = store;
                    fragmentTransaction.add(R.id.maps, mapAdapter);
                    if (i == discount.stores.size()) {
                        mapAdapter.needLine = false;
                    }
                }
                fragmentTransaction.commitAllowingStateLoss();
            }
        }

        // Each text store gets a horizontal row holding a bold 13sp title. Its detail goes in a
        // separate TextView added straight to textStoreLl below that row.
        if (discount.text_stores != null && discount.text_stores.size() > 0) {
            for (HtTextStore store : discount.text_stores) {
                LinearLayout storeInfoLl = new LinearLayout(this);
                textStoreLl.addView(storeInfoLl);
                storeInfoLl.setOrientation(LinearLayout.HORIZONTAL);

                TextView title = new TextView(this);
                storeInfoLl.addView(title);
                title.setText(store.title);
                title.setTextSize(13);
                title.setTextColor(getResources().getColor(R.color.black));
                title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                TextView titleStoreInfo = new TextView(this);
                textStoreLl.addView(titleStoreInfo);
                // The cast works because addView has already given the view default
                // LinearLayout.LayoutParams from textStoreLl. That is why addView comes before
                // this line.
                LinearLayout.LayoutParams infoLl = (LinearLayout.LayoutParams) titleStoreInfo.getLayoutParams();
                // The -5 top margin pulls the detail up toward its title, and the 35 bottom margin
                // separates it from the next store.
                infoLl.setMargins(LocalDisplay.designedDP2px(10), LocalDisplay.designedDP2px(-5), 0, LocalDisplay.designedDP2px(35));
                titleStoreInfo.setLayoutParams(infoLl);
                titleStoreInfo.setLineSpacing(0, 1.4f);
                // Turns an HTML list into numbered plain text. Take
                // "<ol><li>A</li><li>B</li></ol>": splitting on "</li>" gives "<ol><li>A", "<li>B"
                // and "</ol>". These become "\n1.A", "\n2.B" and "", joined as "\n1.A\n2.B".
                // Source newlines are stripped first, so the only breaks are the ones before each
                // number.
                String arr[] = store.detail.split("</li>");
                String infoText = "";
                int i = 1;
                for (String info : arr) {
                    info = info.replace("\n", "");
                    info = info.replace("</li>", "\n");
                    info = info.replace("<li>", "\n" + i + ".");
                    info = info.replace("<ol>", "");
                    info = info.replace("</ol>", "");
                    infoText = infoText + info;
                    i++;
                }
                // When the result is empty, no text is set, but the TextView and its margins stay
                // in the layout.
                if (infoText.length() > 0) {
                    titleStoreInfo.setText(infoText);
                }

            }
        }

    }

    /**
     * The share title is cn_name and content joined with no separator. The link is the server
     * address followed by share_link. overridePendingTransition(0, 0) turns off the switch
     * animation.
     */
    private void share() {
        Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.putExtra("shareContentTitle", discount.cn_name + discount.content);
        shareIntent.putExtra("targetUrl", URLProvider.getServer() + discount.share_link);
        shareIntent.putExtra("shareImage", discount.merchant_image_url);
        startActivity(shareIntent);
        overridePendingTransition(0, 0);

    }

    /**
     * The whole HTDiscount goes as an extra, which the putExtra overloads allow only for a
     * Serializable or Parcelable value.
     */
    private void useDiscount() {
        Intent intent = new Intent(this, DiscountDetailImageActivity.class);
        intent.putExtra("discount", discount);
        startActivity(intent);
    }

    /**
     * The failure view, whose retry loads the page again. A named class, so the fragment manager
     * can re-create it when the activity is restored.
     */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            ((DiscountDetailActivity) getActivity()).getData();
        }
    }
}
