/*
 * Binds rows of a city's product list, which mixes four model types: product groups, single
 * activities, a secretary (service) card and a hot-sale banner. The constructor fixes the city
 * code and name that the click extras and analytics use. createView inflates and caches the
 * subviews once. showData branches on the runtime type of each item: it sizes the cover, sets
 * which overlays are visible and installs a click listener that opens the matching screen. An item
 * of any other type leaves the row exactly as it was last bound.
 */
package cc.privarel.travel.view.city.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtActivity;
import cc.privarel.travel.models.HtCityHotSale;
import cc.privarel.travel.models.HtSecretary;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.common.activity.HotelGroupListActivity;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.home.activity.HotSaleGroupActivity;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.HashMap;
import java.util.Map;

public class ProductGroupListViewHolder extends ViewHolderBase<Object> {
    private TextView brief;
    /**
     * Fixed for the life of the holder; every row it binds reports this city, whatever the item
     * holds.
     */
    private String cityCode;
    private String cityName;
    private TextView content;
    private TextView hotSaleBrief;
    private LinearLayout hotSaleLl;
    private TextView hotSaleTitle;
    private HTImageView mImageView;
    private LinearLayout mTextCover;
    private TextView name;
    private LinearLayout secretaryLl;
    private HTImageView secretary_head;
    private View view;

    public ProductGroupListViewHolder(String cityCode, String cityName) {
        this.cityCode = cityCode;
        this.cityName = cityName;
    }

    @Override
    public View createView(LayoutInflater layoutInflater) {
        this.view = layoutInflater.inflate(R.layout.city_view_holder_product_group, null);
        this.mImageView = (HTImageView) this.view.findViewById(R.id.city_product_group_cover);
        this.secretary_head = (HTImageView) this.view.findViewById(R.id.secretary_head);
        this.mTextCover = (LinearLayout) this.view.findViewById(R.id.city_product_text_cover);
        this.brief = (TextView) this.view.findViewById(R.id.city_product_group_brief);
        this.name = (TextView) this.view.findViewById(R.id.city_product_group_name);
        this.secretaryLl = (LinearLayout) this.view.findViewById(R.id.secretary);
        this.content = (TextView) this.view.findViewById(R.id.content);
        this.hotSaleLl = (LinearLayout) this.view.findViewById(R.id.hot_sale);
        this.hotSaleTitle = (TextView) this.view.findViewById(R.id.hot_name);
        this.hotSaleBrief = (TextView) this.view.findViewById(R.id.hot_brief);
        return this.view;
    }

    @Override
    public void showData(int i, Object obj) {
        // Each branch sets the visibility of every overlay, so a recycled row does not keep
        // visibility left by another type.
        if (obj instanceof HTProductGroup) {
            final HTProductGroup hTProductGroup = (HTProductGroup) obj;
            // Group covers are full screen width by 150 dp, using plain dp2px rather than
            // designedDP2px.
            this.mImageView.loadImage(hTProductGroup.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150.0f));
            // The same params object sizes both the image and the text overlay, so the overlay
            // covers the image exactly.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150.0f));
            this.mImageView.setLayoutParams(layoutParams);
            this.mTextCover.setLayoutParams(layoutParams);
            this.brief.setText(hTProductGroup.brief);
            this.name.setText(hTProductGroup.name);
            this.mTextCover.setVisibility(0);
            this.secretaryLl.setVisibility(8);
            this.hotSaleLl.setVisibility(8);
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // Type "11" opens the hotel group list, and "8" or "10" opens the tags detail.
                    // Any other type, for example "9", returns before any extras, caching or
                    // analytics, so the tap does nothing.
                    if ("11".equals(hTProductGroup.type)) {
                        intent = new Intent(HiApplication.privarel, HotelGroupListActivity.class);
                    } else if ("8".equals(hTProductGroup.type) || "10".equals(hTProductGroup.type)) {
                        intent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                    } else {
                        return;
                    }
                    intent.putExtra("goWhere", "group");
                    intent.putExtra("group", hTProductGroup);
                    // The group is also cached under a single fixed key, so each tap replaces the
                    // group cached by the previous one.
                    DataProvider.getInstance().put("productGroupDetail", hTProductGroup);
                    intent.addFlags(268435456);
                    Map<String, String> hashMap = new HashMap<>();
                    // The analytics value joins the holder's city code with the group id and name.
                    hashMap.put("from_city", StringUtil.arg2String(ProductGroupListViewHolder.this.cityCode, hTProductGroup.group_id, hTProductGroup.name));
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, hashMap);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_city", StringUtil.arg2String(ProductGroupListViewHolder.this.cityCode, hTProductGroup.group_id, hTProductGroup.name));
                    HiApplication.privarel.startActivity(intent);
                }
            });
        } else if (obj instanceof HtActivity) {
            final HtActivity htActivity = (HtActivity) obj;
            // The image is requested 290 dp tall but laid out as full width by width minus 16 dp.
            // For example, a 1080 px wide screen at density 3 gives 1080 − 48 = 1032 px of height.
            this.mImageView.loadImage(htActivity.cover_image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(290.0f));
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(16.0f));
            this.mImageView.setLayoutParams(layoutParams2);
            // All three overlays are hidden, so the row shows only the image.
            this.mTextCover.setVisibility(8);
            this.secretaryLl.setVisibility(8);
            this.hotSaleLl.setVisibility(8);
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HiApplication.privarel, ActivityMainActivity.class);
                    // The activity screen is given a single activity id, not a group.
                    intent.putExtra("isActivityGroup", false);
                    intent.putExtra("activity_id", htActivity.activity_id);
                    intent.addFlags(268435456);
                    HiApplication.privarel.startActivity(intent);
                }
            });
        } else if (obj instanceof HtSecretary) {
            final HtSecretary htSecretary = (HtSecretary) obj;
            this.secretaryLl.setVisibility(0);
            this.hotSaleLl.setVisibility(8);
            this.mTextCover.setVisibility(8);
            // This needs both service_intro and service_block to be non-null. The avatar is a 50
            // designed dp square.
            this.secretary_head.loadImage(htSecretary.service_intro.avatar, LocalDisplay.designedDP2px(50.0f), LocalDisplay.designedDP2px(50.0f));
            this.mImageView.loadImage(htSecretary.service_block.image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150.0f));
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150.0f));
            this.mImageView.setLayoutParams(layoutParams3);
            // Giving the secretary block the same 150 dp params as the image lays it exactly over
            // the cover.
            this.secretaryLl.setLayoutParams(layoutParams3);
            this.content.setText(htSecretary.service_block.content);
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This opens the same chat screen with the same destination extras as
                    // CityChatFragment, taking the city from the holder.
                    Intent intent = new Intent(HiApplication.privarel, IMRobotActivity.class);
                    intent.putExtra("fromWhere", "destination");
                    intent.putExtra("destinationCode", ProductGroupListViewHolder.this.cityCode);
                    intent.putExtra("destinationName", ProductGroupListViewHolder.this.cityName);
                    intent.addFlags(268435456);
                    HiApplication.privarel.startActivity(intent);
                }
            });
        } else if (obj instanceof HtCityHotSale) {
            final HtCityHotSale htCityHotSale = (HtCityHotSale) obj;
            this.secretaryLl.setVisibility(8);
            this.mTextCover.setVisibility(8);
            this.hotSaleLl.setVisibility(0);
            // Hot-sale banners are full screen width by 150 dp.
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150.0f));
            // The size is set before the image load, matching the size that is requested.
            this.mImageView.setLayoutParams(layoutParams4);
            this.mImageView.loadImage(htCityHotSale.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150.0f));
            this.hotSaleBrief.setText(htCityHotSale.brief);
            this.hotSaleTitle.setText(htCityHotSale.name);
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hot-sale screen gets no extras; the city reaches only the analytics
                    // value, which joins just the code and the name.
                    Intent intent = new Intent(HiApplication.privarel, HotSaleGroupActivity.class);
                    intent.addFlags(268435456);
                    Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("from_city", StringUtil.arg2String(ProductGroupListViewHolder.this.cityCode, ProductGroupListViewHolder.this.cityName));
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT_HOT_SALE_GROUP, hashMap);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT_HOT_SALE_GROUP, "from_city", StringUtil.arg2String(ProductGroupListViewHolder.this.cityCode, ProductGroupListViewHolder.this.cityName));
                    HiApplication.privarel.startActivity(intent);
                }
            });
        }
    }
}
