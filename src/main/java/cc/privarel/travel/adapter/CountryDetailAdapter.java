/*
 * Feeds a RecyclerView with a mixed list that describes one country's page: the first row is a
 * banner, and each later row's Java class (or marker string) picks one of the ITEM_TYPE layouts.
 * getItemViewType maps each element to an enum ordinal, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder fills it from the element and from mCountry. When the country has
 * two or more recommendations, the banner becomes an endlessly paging ViewPager built by
 * upDateViewPage. CountryImgVpAdapter supplies its pages, and an ImageHandler tied to the banner
 * holder advances it on a timer. Click handlers record analytics events, and most of them start
 * detail activities or hand objects to DataProvider.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCountry;
import cc.privarel.travel.models.HTCountryCity;
import cc.privarel.travel.models.HTCountryRecommend;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.models.HtSecretary;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import in.srain.cube.util.LocalDisplay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter does not read its own data except through mList, mCountry and mActivity. Rows after
 * the first are whatever objects the caller put in mList, so the caller decides the page order by
 * the order of that list.
 */
public class CountryDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds a mix of element types: String[] titles, HTProduct, HTCountryCity, HtSecretary,
     * HTProductGroup, ArrayList and marker strings. Index 0 is always shown as the banner,
     * whatever object sits there.
     */
    public ArrayList<Object> mList = new ArrayList<>();
    public LayoutInflater mLayoutInflater;
    public HTCountry mCountry;
    public Activity mActivity;
    public boolean mIsAdded;
    /**
     * One map shared by every click handler that records an event. A put replaces the value under
     * the same key, and keys written by other handlers stay in the map, so later events carry them
     * too.
     */
    protected Map<String, String> umengEvent;

    /**
     * The list is kept by reference, not copied, so changes the caller makes to it show up after
     * the next notify call.
     */
    public CountryDetailAdapter(Activity activity, HTCountry country, ArrayList<Object> list, boolean isAdded) {
        this.mActivity = activity;
        this.mCountry = country;
        this.mList = list;
        this.mLayoutInflater = LayoutInflater.from(activity);
        mIsAdded = isAdded;
        umengEvent = new HashMap<>();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is shown, not even the banner.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Works out the row type from the runtime class of mList.get(position). The returned ordinal
     * must match a branch in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        int itemType;
        // Position 0 is forced to the banner without looking at the element, so the caller must
        // reserve that slot.
        if (position == 0) {
            itemType = ITEM_TYPE.BANNER.ordinal();
        } else {
            if (mList.get(position) instanceof String[]) {
                itemType = ITEM_TYPE.RECOMMEND_GROUP_TITLE.ordinal();
            } else if (mList.get(position) instanceof HTProduct) {
                // A product whose type is 9 uses the wide line layout, and every other product
                // uses the compact product row.
                itemType = ((HTProduct) mList.get(position)).type == 9 ? ITEM_TYPE.RECOMMEND_LINE.ordinal() : ITEM_TYPE.RECOMMEND_NORMAL.ordinal();
            } else if (mList.get(position) instanceof HTCountryCity) {
                itemType = ITEM_TYPE.CITY.ordinal();
            } else if (mList.get(position) instanceof HtSecretary) {
                itemType = ITEM_TYPE.GROUP.ordinal();
            } else if (mList.get(position) instanceof HTProductGroup) {
                HTProductGroup productGroup = (HTProductGroup) mList.get(position);
                // A recommended group shows only the load-all button row. A plain group shows the
                // cover-image group card, which is the same layout HtSecretary rows use.
                itemType = productGroup.isRecommend ? ITEM_TYPE.RECOMMEND_GROUP_ALL.ordinal() : ITEM_TYPE.GROUP.ordinal();
            } else if (mList.get(position) instanceof ArrayList) {
                itemType = ITEM_TYPE.RECOMMEND_GROUP_ALL.ordinal();
            } else if (mList.get(position) instanceof String) {
                // Section headers are plain marker strings compared by value. A string that
                // matches none of the three falls through to the default type.
                if ("countryGroups".equals(mList.get(position))) {
                    itemType = ITEM_TYPE.GROUP_TITLE.ordinal();
                } else if ("countryCities".equals(mList.get(position))) {
                    itemType = ITEM_TYPE.CITY_TITLE.ordinal();
                } else if ("countryDetailBottom".equals(mList.get(position))) {
                    itemType = ITEM_TYPE.BOTTOM.ordinal();
                } else {
                    // The base RecyclerView.Adapter returns 0 here, which is BANNER's ordinal.
                    // Unrecognised rows are therefore built and bound as banners.
                    itemType = super.getItemViewType(position);
                }
            } else {
                itemType = super.getItemViewType(position);
            }
        }
        return itemType;
    }

    /**
     * Maps each ITEM_TYPE ordinal to its layout and holder class. Inflating with attachToRoot
     * false lets RecyclerView attach the view itself. Every enum value has a branch, so the null
     * return is reached only for an ordinal outside the enum.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.BANNER.ordinal()) {
            return new CountryBannerViewHolder(mLayoutInflater.inflate(R.layout.country_banner_item, parent, false));
        } else if (viewType == ITEM_TYPE.RECOMMEND_GROUP_TITLE.ordinal()) {
            return new CountryRecommandTitleViewHolder(mLayoutInflater.inflate(R.layout.country_recommend_title_item, parent, false));
        } else if (viewType == ITEM_TYPE.RECOMMEND_LINE.ordinal()) {
            return new CountryRecommandLineViewHolder(mLayoutInflater.inflate(R.layout.country_recommend_line_item, parent, false));
        } else if (viewType == ITEM_TYPE.RECOMMEND_NORMAL.ordinal()) {
            return new CountryRecommandNormalViewHolder(mLayoutInflater.inflate(R.layout.country_product_item_viewholer, parent, false));
        } else if (viewType == ITEM_TYPE.RECOMMEND_GROUP_ALL.ordinal()) {
            return new CountryRecommandAllViewHolder(mLayoutInflater.inflate(R.layout.country_group_all_item, parent, false));
        } else if (viewType == ITEM_TYPE.GROUP_TITLE.ordinal()) {
            return new CountryGroupTitleViewHolder(mLayoutInflater.inflate(R.layout.country_group_title_item, parent, false));
        } else if (viewType == ITEM_TYPE.GROUP.ordinal()) {
            return new CountryGroupViewHolder(mLayoutInflater.inflate(R.layout.country_product_group_item, parent, false));
        } else if (viewType == ITEM_TYPE.CITY_TITLE.ordinal()) {
            return new CountryCityTitleHolder(mLayoutInflater.inflate(R.layout.country_city_title_item, parent, false));
        } else if (viewType == ITEM_TYPE.CITY.ordinal()) {
            return new CountryCityHolder(mLayoutInflater.inflate(R.layout.country_city_item, parent, false));
        } else if (viewType == ITEM_TYPE.BOTTOM.ordinal()) {
            return new CountryBottomHolder(mLayoutInflater.inflate(R.layout.country_bottom_item, parent, false));
        } else
            return null;
    }

    /**
     * These are rebuilt on every banner bind, and the pager listener and adapter read them
     * afterwards. A later bind replaces them, so only the most recent banner's lists stay
     * reachable here.
     */
    public ArrayList<HTImageView> imageViewList;
    public ArrayList<ImageView> dotList;
    public List<HTCountryRecommend> recommends;

    /**
     * Dispatches on the holder's class, not on the view type. For every branch except the banner
     * and the two title rows, the element at position must be the class that getItemViewType
     * matched.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CountryBannerViewHolder) {
            final CountryBannerViewHolder viewHolder = (CountryBannerViewHolder) holder;
            // Fresh lists are made so that images and dots from an earlier bind of the same holder
            // are not added again.
            imageViewList = new ArrayList<>();
            dotList = new ArrayList<>();
            recommends = new ArrayList<>();

            // With no recommendations, the pager and dots are hidden and the country's cover image
            // fills the banner at full screen width and a designed height of 314.
            if (mCountry.recommend == null || mCountry.recommend.size() == 0) {
                viewHolder.viewPager.setVisibility(View.GONE);
                viewHolder.dotsLl.setVisibility(View.GONE);
                viewHolder.cityImg.setVisibility(View.VISIBLE);
                viewHolder.cityImg.loadImage(mCountry.country_info.cover_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(314));
            } else {
                // A single recommendation is shown as a still image, because paging one image
                // would only repeat it.
                if (mCountry.recommend.size() == 1) {
                    viewHolder.viewPager.setVisibility(View.GONE);
                    viewHolder.dotsLl.setVisibility(View.GONE);
                    viewHolder.cityImg.setVisibility(View.VISIBLE);
                    final HTCountryRecommend recommend = mCountry.recommend.get(0);
                    viewHolder.cityImg.loadImage(recommend.image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(314));
                    // The click target depends on recommend.type, using the same cases as the
                    // pager images in upDateViewPage.
                    viewHolder.cityImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Type 1 opens a product, 2 a product group, 3 an activity, 5 an
                            // article and 6 a discount. Any other value does nothing. Type 6
                            // records no analytics event.
                            switch (recommend.type) {
                                case 1:
                                    umengEvent.put("from_carousel", recommend.ref_id);
                                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, "from_carousel", recommend.ref_id);
                                    IntentHelper.goProductDetail(recommend.ref_id, recommend.product_type);
                                    break;
                                case 2:
                                    HTProductGroup productGroup = new HTProductGroup();
                                    // The group is looked up by id among mCountry.groups. Each
                                    // matching group is stored in DataProvider under
                                    // "productGroupDetail", passed as an extra, and its screen is
                                    // started. When no id matches, nothing opens.
                                    for (HTProductGroup group : mCountry.groups) {
                                        if (group.group_id.equals(recommend.ref_id)) {
                                            productGroup = group;
                                            Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                                            productGroupIntent.putExtra("goWhere", "group");
                                            productGroupIntent.putExtra("group", productGroup);
                                            DataProvider.getInstance().put("productGroupDetail", productGroup);
                                            productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            umengEvent.put("from_carousel", recommend.ref_id);
                                            UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_carousel", recommend.ref_id);
                                            mActivity.startActivity(productGroupIntent);
                                        }
                                    }
                                    break;
                                case 3:
                                    Intent activityIntent = new Intent(HiApplication.privarel, ActivityMainActivity.class);
                                    activityIntent.putExtra("isActivityGroup", false);
                                    activityIntent.putExtra("activity_id", recommend.ref_id);
                                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    umengEvent.put("from_carousel", recommend.ref_id);
                                    UmengEvent.postUmengEvent(UmengEvent.ACTIVITY, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ACTIVITY, "from_carousel", recommend.ref_id);
                                    mActivity.startActivity(activityIntent);
                                    break;
                                case 5:
                                    Intent articleIntent = new Intent(HiApplication.privarel, ArticleDetailActivity.class);
                                    articleIntent.putExtra("article_id", recommend.ref_id);
                                    umengEvent.put("from_carousel", StringUtil.arg2String(recommend.ref_id));
                                    UmengEvent.postUmengEvent(UmengEvent.ARTICLE, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ARTICLE, "from_carousel", recommend.ref_id);
                                    mActivity.startActivity(articleIntent);
                                    break;
                                case 6:
                                    Intent discountIntent = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
                                    discountIntent.putExtra("discount_id", recommend.ref_id);
                                    discountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.startActivity(discountIntent);
                                    break;
                            }
                        }
                    });
                } else {
                    viewHolder.viewPager.setVisibility(View.VISIBLE);
                    viewHolder.dotsLl.setVisibility(View.VISIBLE);
                    // Existing dots are cleared before upDateViewPage adds one per recommendation,
                    // so rebinding a recycled banner does not double the indicator.
                    viewHolder.dotsLl.removeAllViews();
                    viewHolder.cityImg.setVisibility(View.GONE);
                    upDateViewPage(viewHolder);
                }
            }
        } else if (holder instanceof CountryRecommandTitleViewHolder) {
            CountryRecommandTitleViewHolder viewHolder = (CountryRecommandTitleViewHolder) holder;
            // Title rows are String arrays of at least three items: name, summary, and a flag
            // where "2" hides the divider line.
            String[] title = (String[]) mList.get(position);
            viewHolder.recommend_group_name.setText(title[0]);
            viewHolder.recommend_group_summary.setText(title[1]);
            if ("2".equals(title[2])) {
                viewHolder.title_line.setVisibility(View.GONE);
            } else {
                viewHolder.title_line.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof CountryRecommandLineViewHolder) {
            final CountryRecommandLineViewHolder viewHolder = (CountryRecommandLineViewHolder) holder;
            final HTProduct product = (HTProduct) mList.get(position);
            // The day count and the rest of the caption are in separate views. For example,
            // tour_days "5" and cities "A,B" read as 5 next to "/天  途径：A,B".
            viewHolder.line_day_number.setText(product.line_info.tour_days);
            viewHolder.tour_cities.setText("/天  " + "途径：" + product.line_info.tour_cities);
            viewHolder.line_name.setText(product.name);
            viewHolder.line_price.setText("￥" + product.show_prices.price);
            viewHolder.line_img.loadImage(product.cover_image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(116));
            // The cover image and the text overlay get the same full-width, 116dp-high parameters,
            // so the overlay sits exactly over the image.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(116));
            viewHolder.line_img.setLayoutParams(rlp);
            viewHolder.mTextCover.setLayoutParams(rlp);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent productDetailIntent = new Intent(HiApplication.privarel, ProductDetailActivity.class);
                    productDetailIntent.putExtra("product_id", product.product_id);
                    productDetailIntent.putExtra("groupId", "");
                    productDetailIntent.putExtra("activity", "");
                    productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiApplication.privarel.startActivity(productDetailIntent);
                }
            });
        } else if (holder instanceof CountryRecommandNormalViewHolder) {
            final CountryRecommandNormalViewHolder viewHolder = (CountryRecommandNormalViewHolder) holder;
            final HTProduct product = (HTProduct) mList.get(position);
            // The header view is hidden on the product flagged as first in its list and shown on
            // every other product.
            if (product.firstInList)
                viewHolder.header.setVisibility(View.GONE);
            else
                viewHolder.header.setVisibility(View.VISIBLE);
            // The cover is loaded as a 65 by 65 designed-unit thumbnail.
            viewHolder.coverImg.loadImage(product.cover_image, LocalDisplay.designedDP2px(65), LocalDisplay.designedDP2px(65));
            if (product.isFlashShipping())
                viewHolder.flashShip.setVisibility(View.VISIBLE);
            else
                viewHolder.flashShip.setVisibility(View.GONE);
            viewHolder.title.setText(product.name);
            viewHolder.saleNum.setText("已售（" + product.sale_num + "）");
            viewHolder.commentNum.setText("| 评论（" + product.comment_stat.total + "）");
            viewHolder.origPrice.setText("￥" + product.show_prices.orig_price);
            // Tags are removed first because holders are recycled. Without this, tags from earlier
            // products would pile up in the row.
            viewHolder.tagLl.removeAllViews();
            if (product.area != null) {
                TextView tagTv = new TextView(mActivity);
                viewHolder.tagLl.addView(tagTv);
                tagTv.setPadding(LocalDisplay.designedDP2px(3), LocalDisplay.designedDP2px(1), LocalDisplay.designedDP2px(3), LocalDisplay.designedDP2px(1));
                // The cast works only because addView has already given the new TextView
                // LinearLayout parameters. Moving this above addView would yield null parameters.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tagTv.getLayoutParams();
                layoutParams.setMargins(0, 0, LocalDisplay.designedDP2px(10), 0);
                tagTv.setLayoutParams(layoutParams);
                tagTv.setText(product.area.cn_name);
                tagTv.setTextColor(mActivity.getResources().getColor(R.color.ht_product_tag));
                tagTv.setTextSize(11);
                tagTv.setBackgroundResource(R.drawable.product_tag_boder);
            }
            // Area tag first, then one tag per in_tags entry, all with the same style and a
            // 10-unit right margin.
            if (product.in_tags != null && product.in_tags.size() > 0)
                for (HTTag tag : product.in_tags) {
                    TextView tagTv = new TextView(mActivity);
                    viewHolder.tagLl.addView(tagTv);
                    tagTv.setPadding(LocalDisplay.designedDP2px(3), LocalDisplay.designedDP2px(1), LocalDisplay.designedDP2px(3), LocalDisplay.designedDP2px(1));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tagTv.getLayoutParams();
                    layoutParams.setMargins(0, 0, LocalDisplay.designedDP2px(10), 0);
                    tagTv.setLayoutParams(layoutParams);
                    tagTv.setText(tag.name);
                    tagTv.setTextColor(mActivity.getResources().getColor(R.color.ht_product_tag));
                    tagTv.setTextSize(11);
                    tagTv.setBackgroundResource(R.drawable.product_tag_boder);
                }
            // The distance view is always hidden in this adapter.
            viewHolder.distance.setVisibility(View.GONE);
            viewHolder.price.setText("￥" + product.show_prices.price);

            // The alias line and its divider appear only for a non-null, non-empty alias.
            if (product.product_alias != null && product.product_alias.length() > 0) {
                viewHolder.line.setVisibility(View.VISIBLE);
                viewHolder.infoLl.setVisibility(View.VISIBLE);
                viewHolder.infoTv.setText(product.product_alias);
            } else {
                viewHolder.line.setVisibility(View.GONE);
                viewHolder.infoLl.setVisibility(View.GONE);
            }

            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.goProductDetail(product.product_id, product.type);
                }
            });
        } else if (holder instanceof CountryRecommandAllViewHolder) {
            CountryRecommandAllViewHolder viewHolder = (CountryRecommandAllViewHolder) holder;
            // The element must be an HTProductGroup here. The button opens that group's detail
            // screen.
            final HTProductGroup productGroup = (HTProductGroup) mList.get(position);
            viewHolder.load_all_product.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                    productGroupIntent.putExtra("goWhere", "group");
                    productGroupIntent.putExtra("group", productGroup);
                    DataProvider.getInstance().put("productGroupDetail", productGroup);
                    productGroupIntent.putExtra("group", productGroup);
                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The event is recorded only when country code, group id and group name are
                    // all non-empty. The screen is started either way.
                    if (StringUtil.isNotEmpty(mCountry.country_info.country_code) && StringUtil.isNotEmpty(productGroup.group_id) && StringUtil.isNotEmpty(productGroup.name)) {
                        // A local map is used here, so this event does not pick up keys from the
                        // shared field map.
                        Map<String, String> umengEvent = new HashMap<>();
                        umengEvent.put("from_city", StringUtil.arg2String(mCountry.country_info.country_code, productGroup.group_id, productGroup.name));
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_city", StringUtil.arg2String(mCountry.country_info.country_code, productGroup.group_id, productGroup.name));
                    }
                    HiApplication.privarel.startActivity(productGroupIntent);
                }
            });
        } else if (holder instanceof CountryGroupTitleViewHolder) {
            CountryGroupTitleViewHolder viewHolder = (CountryGroupTitleViewHolder) holder;
            // The heading is the country's Chinese name with a fixed suffix appended.
            viewHolder.group_title_name.setText(mCountry.country_info.cn_name + "精彩体验");
        } else if (holder instanceof CountryGroupViewHolder) {
            final CountryGroupViewHolder viewHolder = (CountryGroupViewHolder) holder;
            // The same card layout serves two kinds of rows. A secretary row shows the avatar
            // block and hides the text cover. A product group row does the reverse.
            if (mList.get(position) instanceof HtSecretary) {
                HtSecretary secretary = (HtSecretary) mList.get(position);
                viewHolder.secretaryLl.setVisibility(View.VISIBLE);
                viewHolder.cityProductTextCover.setVisibility(View.GONE);
                viewHolder.secretary_head.loadImage(secretary.service_intro.avatar, LocalDisplay.designedDP2px(50), LocalDisplay.designedDP2px(50));
                viewHolder.mImageView.loadImage(secretary.service_block.image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150));
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150));
                viewHolder.mImageView.setLayoutParams(rlp);
                viewHolder.secretaryLl.setLayoutParams(rlp);
                viewHolder.content.setText(secretary.service_block.content);
                // Tapping the secretary card opens the chat screen with the country code and name
                // as the destination.
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent activityIntent = new Intent(HiApplication.privarel, IMRobotActivity.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activityIntent.putExtra("fromWhere", "destination");
                        activityIntent.putExtra("destinationCode", mCountry.country_info.country_code);
                        activityIntent.putExtra("destinationName", mCountry.country_info.cn_name);
                        HiApplication.privarel.startActivity(activityIntent);
                    }
                });
            } else if (mList.get(position) instanceof HTProductGroup) {
                final HTProductGroup countryGroup = (HTProductGroup) mList.get(position);
                getProductGroup(countryGroup);
                // Visibility is set on both panels in each branch, because a recycled holder may
                // last have shown the other kind of row.
                viewHolder.secretaryLl.setVisibility(View.GONE);
                viewHolder.cityProductTextCover.setVisibility(View.VISIBLE);
                viewHolder.mImageView.loadImage(countryGroup.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150));
                // Image and text cover share full-width, 150dp-high parameters so the cover lines
                // up with the image.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(150));
                viewHolder.mImageView.setLayoutParams(rlp);
                viewHolder.cityProductTextCover.setLayoutParams(rlp);
                viewHolder.brief.setText(countryGroup.brief);
                viewHolder.name.setText(countryGroup.name);
                viewHolder.cityProductTextCover.setVisibility(View.VISIBLE);
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                        productGroupIntent.putExtra("goWhere", "group");
                        productGroupIntent.putExtra("group", countryGroup);
                        DataProvider.getInstance().put("productGroupDetail", countryGroup);
                        productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HiApplication.privarel.startActivity(productGroupIntent);
                    }
                });
            }
        } else if (holder instanceof CountryCityTitleHolder) {
            CountryCityTitleHolder viewHolder = (CountryCityTitleHolder) holder;
            viewHolder.country_cities.setText(mCountry.country_info.cn_name + "城市");
        } else if (holder instanceof CountryCityHolder) {
            CountryCityHolder viewHolder = (CountryCityHolder) holder;
            final HTCountryCity countryCity = (HTCountryCity) mList.get(position);
            viewHolder.city_cn_name.setText(countryCity.cn_name);
            viewHolder.city_en_name.setText(countryCity.en_name);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The city code and Chinese name are joined into one event value under
                    // "from_country".
                    umengEvent.put("from_country", StringUtil.arg2String(countryCity.city_code, countryCity.cn_name));
                    UmengEvent.postUmengEvent(UmengEvent.CITY, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITY, "from_country", StringUtil.arg2String(countryCity.city_code, countryCity.cn_name));
                    // This requires the hosting activity to be a HomeActivity. Any other activity
                    // makes this cast throw on click.
                    HomeActivity homeActivity = (HomeActivity) mActivity;
                    // The city's destination is looked up by code and published under "city" with
                    // both select flags set. The home activity's location fragment then switches
                    // to that city and reads this state.
                    HTDestination destination = DataProvider.getInstance().getCityInfo(countryCity.city_code);
                    DataProvider.getInstance().put("city", destination);
                    DataProvider.selectCity = true;
                    DataProvider.selectCityThisTime = true;
                    homeActivity.blankLocationFragment.setLocationFragment();
                }
            });
        }
    }

    /**
     * Returns the country's products listed in the group's product_ids order. Each id takes the
     * first product with an equal product_id, and ids with no match are skipped. For example, ids
     * [a, c] against products [a, b, c] give [a, c]. The nested search costs ids times products
     * comparisons.
     */
    private ArrayList<HTProduct> getProductGroup(HTProductGroup countryGroup) {
        ArrayList<HTProduct> productList = new ArrayList<>();
        for (String product_id : countryGroup.product_ids) {
            for (HTProduct product : mCountry.products) {
                if (product_id.equals(product.product_id)) {
                    productList.add(product);
                    break;
                }
            }
        }
        return productList;
    }

    /**
     * Fills the banner pager with one image and one dot per recommendation, then starts auto-play.
     * It must be called only with two or more recommendations, because the pager adapter takes
     * positions modulo the list size.
     */
    public void upDateViewPage(final CountryBannerViewHolder viewHolder) {
        boolean first = true;
        // Each image gets its own click handler bound to its recommendation, so a tap opens the
        // item that image shows.
        for (final HTCountryRecommend recommend : mCountry.recommend) {
            HTImageView imageView = new HTImageView(mActivity);
            imageView.loadImage(recommend.image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(314));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (recommend.type) {
                        case 1:
                            umengEvent.put("from_carousel", recommend.ref_id);
                            UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);
                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, "from_carousel", recommend.ref_id);
                            IntentHelper.goProductDetail(recommend.ref_id, recommend.product_type);
                            break;
                        case 2:
                            HTProductGroup productGroup = new HTProductGroup();
                            for (HTProductGroup group : mCountry.groups) {
                                if (group.group_id.equals(recommend.ref_id)) {
                                    productGroup = group;
                                    Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                                    productGroupIntent.putExtra("goWhere", "group");
                                    productGroupIntent.putExtra("group", productGroup);
                                    DataProvider.getInstance().put("productGroupDetail", productGroup);
                                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    umengEvent.put("from_carousel", recommend.ref_id);
                                    UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_carousel", recommend.ref_id);
                                    mActivity.startActivity(productGroupIntent);
                                }
                            }
                            break;
                        case 3:
                            Intent activityIntent = new Intent(HiApplication.privarel, ActivityMainActivity.class);
                            activityIntent.putExtra("isActivityGroup", false);
                            activityIntent.putExtra("activity_id", recommend.ref_id);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            umengEvent.put("from_carousel", recommend.ref_id);
                            UmengEvent.postUmengEvent(UmengEvent.ACTIVITY, umengEvent);
                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ACTIVITY, "from_carousel", recommend.ref_id);
                            mActivity.startActivity(activityIntent);
                            break;
                        case 5:
                            Intent articleIntent = new Intent(HiApplication.privarel, ArticleDetailActivity.class);
                            articleIntent.putExtra("article_id", recommend.ref_id);
                            umengEvent.put("from_carousel", StringUtil.arg2String(recommend.ref_id, recommend.ref_id));
                            UmengEvent.postUmengEvent(UmengEvent.ARTICLE, umengEvent);
                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ARTICLE, "from_carousel", recommend.ref_id);
                            mActivity.startActivity(articleIntent);
                            break;
                        case 6:
                            Intent discountIntent = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
                            discountIntent.putExtra("discount_id", recommend.ref_id);
                            discountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(discountIntent);
                            break;
                    }
                }
            });
            // The image and its dot are added at the same index, so the dot index equals the image
            // index used by onPageSelected.
            imageViewList.add(imageView);
            // Only the first dot starts checked, matching the first image shown when auto-play
            // starts.
            ImageView dot = new ImageView(mActivity);
            if (first) {
                dot.setImageResource(R.mipmap.dot_check);
                first = false;
            } else
                dot.setImageResource(R.mipmap.dot_uncheck);
            dot.setPadding(LocalDisplay.designedDP2px(4), 0, LocalDisplay.designedDP2px(4), 0);
            dotList.add(dot);
            viewHolder.dotsLl.addView(dot);
        }
        // The adapter reports Integer.MAX_VALUE pages and reuses these few views, so paging never
        // reaches an end.
        viewHolder.viewPager.setAdapter(new CountryImgVpAdapter(imageViewList));
        viewHolder.viewPager.setCurrentItem(0);
        // The listener must be registered before the jump to the middle position below. That jump
        // fires onPageSelected, which tells the handler the real starting position.
        viewHolder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page positions are huge, so the dot is chosen by position modulo the dot count.
                // With 3 dots, position 1073741824 selects dot 1.
                int len = dotList.size();
                for (int i = 0; i < len; i++) {
                    ImageView iv = dotList.get(i);
                    if (i == (position % len))
                        iv.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.dot_check));
                    else
                        iv.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.dot_uncheck));
                }
                // Reports the new position so the handler's counter follows manual swipes as well
                // as its own steps.
                viewHolder.handler.sendMessage(Message.obtain(viewHolder.handler, ImageHandler.MSG_PAGE_CHANGED, position, 0));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 means the pager is idle, 1 means dragging, and 2 means settling, which
                // is ignored.
                switch (state) {
                    case 0: // 滚动停止
                        // 开始下次计时
                        viewHolder.handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
                        break;
                    // KEEP_SILENT does nothing itself, but handleMessage first removes any pending
                    // update, so auto-play pauses while the user drags.
                    case 1: // 滚动
                        viewHolder.handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                        break;
                    case 2:
                        break;
                }
            }
        });
        // Starts in the middle so the user can swipe both ways for a very long way.
        // Integer.MAX_VALUE / 2 is 1073741823, which modulo 3 images is 0, the first image.
        viewHolder.viewPager.setCurrentItem(Integer.MAX_VALUE / 2);
        // This update is queued behind the MSG_PAGE_CHANGED sent by the jump above. Handling that
        // message removes this pending update and schedules its own, so only one timer stays live.
        viewHolder.handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
    }

    /**
     * The ordinals of these values are the view type ids, so reordering them changes which layout
     * each id selects, but not the type-to-layout pairing as long as both methods use the enum.
     */
    public enum ITEM_TYPE {
        BANNER, RECOMMEND_GROUP_TITLE, RECOMMEND_LINE, RECOMMEND_NORMAL, RECOMMEND_GROUP_ALL, GROUP_TITLE, GROUP, CITY_TITLE, CITY, BOTTOM
    }

    /**
     * The banner holder owns the pager, the dot strip, the single-image fallback and the handler
     * that drives auto-play.
     */
    public class CountryBannerViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ViewPager viewPager;
        public LinearLayout dotsLl;
        /**
         * The handler keeps only a weak link to this holder, so pending delayed messages do not
         * keep the holder alive. It uses Handler's no-argument constructor, which binds it to the
         * looper of the thread that creates the holder.
         */
        public ImageHandler handler = new ImageHandler(new WeakReference<>(this));
        private HTImageView cityImg;


        public CountryBannerViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            viewPager = (ViewPager) view.findViewById(R.id.product_slider_banner_pager);
            dotsLl = (LinearLayout) view.findViewById(R.id.product_slider_dots);
            cityImg = (HTImageView) view.findViewById(R.id.city_img);
        }
    }


    /**
     * Holds the views of a section title row: name, summary and a divider line.
     */
    public class CountryRecommandTitleViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView recommend_group_name;
        public TextView recommend_group_summary;
        public View title_line;

        public CountryRecommandTitleViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            recommend_group_name = (TextView) view.findViewById(R.id.recommend_group_name);
            recommend_group_summary = (TextView) view.findViewById(R.id.recommend_group_summary);
            title_line = view.findViewById(R.id.title_line);
        }
    }

    /**
     * Holds the wide itinerary card views. line_title is looked up but not set by the bind code.
     */
    public class CountryRecommandLineViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView line_day_number;
        public HTImageView line_img;
        public TextView tour_cities;
        public TextView line_name;
        public TextView line_price;
        public TextView line_title;
        public LinearLayout mTextCover;

        public CountryRecommandLineViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            line_img = (HTImageView) view.findViewById(R.id.line_img);
            line_day_number = (TextView) view.findViewById(R.id.line_day_number);
            tour_cities = (TextView) view.findViewById(R.id.tour_cities);
            line_name = (TextView) view.findViewById(R.id.line_name);
            line_price = (TextView) view.findViewById(R.id.line_price);
            line_title = (TextView) view.findViewById(R.id.line_title);
            mTextCover = (LinearLayout) view.findViewById(R.id.city_product_text_cover);
        }
    }

    /**
     * Holds the compact product row. delBox and bottom are not used by the bind code, and bottom
     * is never looked up.
     */
    public class CountryRecommandNormalViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public View header;
        public CheckBox delBox;
        public HTImageView coverImg;
        public LinearLayout flashShip;
        public TextView title;
        public TextView saleNum;
        public TextView commentNum;
        public TextView origPrice;
        public LinearLayout tagLl;
        public TextView distance;
        public TextView price;
        public View line;
        public LinearLayout infoLl;
        public TextView infoTv;
        public View bottom;

        CountryRecommandNormalViewHolder(View mView) {
            super(mView);
            view = mView;
            header = view.findViewById(R.id.item_header);
            delBox = (CheckBox) view.findViewById(R.id.del_box);
            coverImg = (HTImageView) view.findViewById(R.id.product_cover_img);
            flashShip = (LinearLayout) view.findViewById(R.id.product_item_flash_shipping);
            title = (TextView) view.findViewById(R.id.product_title);
            saleNum = (TextView) view.findViewById(R.id.product_sale_num);
            commentNum = (TextView) view.findViewById(R.id.product_comment_num);
            origPrice = (TextView) view.findViewById(R.id.orig_price);
            // The strike-through flag is set once when the holder is built, which is enough
            // because recycling keeps the same TextView and its paint.
            origPrice.getPaint().setFlags(origPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tagLl = (LinearLayout) view.findViewById(R.id.tags_ll);
            distance = (TextView) view.findViewById(R.id.distance);
            price = (TextView) view.findViewById(R.id.product_price);
            line = view.findViewById(R.id.product_line);
            infoLl = (LinearLayout) view.findViewById(R.id.product_info_ll);
            infoTv = (TextView) view.findViewById(R.id.product_info_tv);
        }
    }


    /**
     * Holds only the button that opens the full product group.
     */
    public class CountryRecommandAllViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public LinearLayout load_all_product;

        public CountryRecommandAllViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            load_all_product = (LinearLayout) view.findViewById(R.id.load_all_product);
        }
    }


    /**
     * Holds the heading of the product group section.
     */
    public class CountryGroupTitleViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView group_title_name;

        public CountryGroupTitleViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            group_title_name = (TextView) view.findViewById(R.id.group_title_name);
        }
    }

    /**
     * Fields are private but reachable from the enclosing adapter, which toggles between the
     * secretary block and the group text cover.
     */
    public class CountryGroupViewHolder extends RecyclerView.ViewHolder {
        private HTImageView mImageView;
        private HTImageView secretary_head;
        private TextView brief;
        private TextView name;
        private LinearLayout cityProductTextCover;
        private View view;
        private LinearLayout secretaryLl;
        private TextView content;

        public CountryGroupViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            secretary_head = (HTImageView) view.findViewById(R.id.secretary_head);
            mImageView = (HTImageView) view.findViewById(R.id.city_product_group_cover);
            brief = (TextView) view.findViewById(R.id.city_product_group_brief);
            name = (TextView) view.findViewById(R.id.city_product_group_name);
            cityProductTextCover = (LinearLayout) view.findViewById(R.id.city_product_text_cover);
            secretaryLl = (LinearLayout) view.findViewById(R.id.secretary);
            content = (TextView) view.findViewById(R.id.content);
        }
    }


    /**
     * Holds the heading of the cities section.
     */
    public class CountryCityTitleHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView country_cities;

        public CountryCityTitleHolder(View itemView) {
            super(itemView);
            view = itemView;
            country_cities = (TextView) view.findViewById(R.id.country_cities);
        }
    }

    /**
     * Holds a city row with Chinese and English names. The arrow image is looked up but not
     * changed.
     */
    public class CountryCityHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView city_cn_name;
        public TextView city_en_name;
        public ImageView enter_city_iv;

        public CountryCityHolder(View itemView) {
            super(itemView);
            view = itemView;
            city_cn_name = (TextView) view.findViewById(R.id.city_cn_name);
            city_en_name = (TextView) view.findViewById(R.id.city_en_name);
            enter_city_iv = (ImageView) view.findViewById(R.id.enter_city_iv);
        }
    }

    /**
     * Looks up the same view ids as the city row. onBindViewHolder has no branch for this holder,
     * so the footer shows its layout exactly as inflated.
     */
    public class CountryBottomHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView city_cn_name;
        public TextView city_en_name;
        public ImageView enter_city_iv;

        public CountryBottomHolder(View itemView) {
            super(itemView);
            view = itemView;
            city_cn_name = (TextView) view.findViewById(R.id.city_cn_name);
            city_en_name = (TextView) view.findViewById(R.id.city_en_name);
            enter_city_iv = (ImageView) view.findViewById(R.id.enter_city_iv);
        }
    }


    /**
     * Serves an effectively endless pager from a small, fixed list of views by wrapping positions
     * modulo the list size.
     */
    private class CountryImgVpAdapter extends PagerAdapter {
        private ArrayList<HTImageView> viewlist;

        public CountryImgVpAdapter(ArrayList<HTImageView> viewlist) {
            this.viewlist = viewlist;
        }

        /**
         * Reports Integer.MAX_VALUE pages so the pager can keep advancing. Real content repeats
         * every viewlist.size() pages.
         */
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Views are left attached on destroy. They are moved, not recreated, when instantiateItem
         * needs one again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        /**
         * Pages share views. With two images, pages 10 and 12 both use view 0, so a view may still
         * be attached elsewhere when requested.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Java's % keeps the sign of the dividend, so a negative position is shifted into
            // range. For example, -1 with 3 views gives -1, then 2.
            int i = position % viewlist.size();
            if (i < 0)
                i += viewlist.size();
            ImageView view = viewlist.get(i);
            // A view already inside a parent must be detached first, because adding a child that
            // already has a parent throws IllegalStateException.
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }
    }


    /**
     * Drives banner auto-play on the holder's looper. Every message first cancels any pending
     * MSG_UPDATE_IMAGE, so at most one advance is scheduled at a time.
     */
    private static class ImageHandler extends Handler {
        /**
         * MSG_UPDATE_IMAGE advances one page, MSG_KEEP_SILENT pauses, MSG_BREAK_SILENT resumes,
         * and MSG_PAGE_CHANGED records the shown position.
         */
        protected static final int MSG_UPDATE_IMAGE = 1;
        protected static final int MSG_KEEP_SILENT = 2;
        protected static final int MSG_BREAK_SILENT = 3;
        protected static final int MSG_PAGE_CHANGED = 4;

        // 轮播间隔
        protected static final long MSG_DELAY = 3000;
        /**
         * Last known pager position. It is advanced by one on each timed step and overwritten by
         * MSG_PAGE_CHANGED after any page change.
         */
        private int currentItem = 0;
        /**
         * Weak reference, so once the holder is collected, queued messages are dropped.
         */
        private WeakReference<CountryBannerViewHolder> weakReference;


        protected ImageHandler(WeakReference<CountryBannerViewHolder> wk) {
            weakReference = wk;
        }

        /**
         * Order matters: pending updates are cleared before each message is handled, so the
         * branches that schedule a new update leave exactly one pending.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After the holder has been collected, the message is ignored and no new update is
            // scheduled, so the timer stops.
            CountryBannerViewHolder holder = weakReference.get();
            if (holder == null) {
                return;
            }
            // holder.handler is this same handler, so this cancels this handler's own queued
            // advance.
            if (holder.handler.hasMessages(MSG_UPDATE_IMAGE)) {
                holder.handler.removeMessages(MSG_UPDATE_IMAGE);
            }
            switch (msg.what) {
                // Advancing the pager also fires onPageSelected, which sends MSG_PAGE_CHANGED.
                // Handling that removes the update scheduled here and schedules an equal one.
                case MSG_UPDATE_IMAGE:
                    currentItem++;
                    holder.viewPager.setCurrentItem(currentItem);
                    holder.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                // Nothing is rescheduled, and the pending update was just removed, so auto-play
                // stays paused until an idle scroll state or a page change schedules it again.
                case MSG_KEEP_SILENT:
                    break;
                // Restarts the timer with the standard 3000 ms interval.
                case MSG_BREAK_SILENT:
                    holder.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                // Syncing with the actual position keeps the next timed step moving from the page
                // the user last saw, not from a stale count.
                case MSG_PAGE_CHANGED:
                    // 记录当前的页号，避免播放的时候页面显示不正确。
                    currentItem = msg.arg1;
                    holder.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
            }
        }

    }


}
