/*
 * Feeds a RecyclerView showing one merchant's page from a single mixed list of model objects,
 * where each element's runtime class picks the row type, layout and view holder. getItemViewType
 * maps an element to an ITEM_TYPE ordinal, onCreateViewHolder inflates the matching layout into a
 * holder, and onBindViewHolder fills that holder and wires its click listeners. Rows share adapter
 * state: binding the header row stores its merchant in merchantInfo, which express, comment and
 * menu-bottom listeners later read, and the package, coupon and express sections each remember
 * where their first bound row sits. Clicks open other activities, post analytics events, or call
 * addFav, which flips the favourite state at once and rolls it back if the request fails.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.models.HTCommentStat;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.models.HtMerchantCoupon;
import cc.privarel.travel.models.HtMerchantExpress;
import cc.privarel.travel.models.HtMerchantMenu;
import cc.privarel.travel.models.HtMerchantPackage;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.activity.ImageBrowseActivity;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.product.activity.ProductCommentWebView;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.ProductExpressCheckOutProductCanScanActivity;
import cc.privarel.travel.view.user.activity.CallUsActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Section sizes come from the caller rather than being counted from the list, so expressNum,
 * couponNum and productNum must equal the number of rows of each type in the list for each
 * section's bottom block to land on its last row.
 */
public class MerchantInfoAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Assigned from the list each time a MERCHANT row binds; listeners in other rows read it, so
     * it stays null until the header row has been bound at least once.
     */
    public HtMerchant merchantInfo;
    public Context mContext;
    /**
     * The list that drives item counts, view types and binding.
     */
    public ArrayList<Object> mList;
    /**
     * Set to the same list object as mList in the constructor.
     */
    public ArrayList<Object> initList;
    public LayoutInflater mLayoutInflater;
    /**
     * Current favourite state: it picks the heart icon when the header binds, and addFav flips it
     * before the server answers.
     */
    public boolean fav;
    /**
     * One map reused for every analytics event this adapter posts; each put replaces the previous
     * from_merchant value.
     */
    protected Map<String, String> umengEvent;
    public Activity mActivity;
    /**
     * Position of the first bound row in each section, or -1 until such a row binds; once set,
     * nothing in this class resets it.
     */
    public int firstExpress = -1;
    public int firstCoupon = -1;
    public int firstProduct = -1;
    /**
     * Row counts per section, used with the matching first* position to find the last row of that
     * section.
     */
    public int expressNum;
    public int couponNum;
    public int productNum;
    /**
     * Merchant passed in at construction, read by the map, favourite, comment and call-us rows; it
     * is a separate reference from merchantInfo, which comes from the list.
     */
    public HtMerchant mMerchantInfo;
    public List<TextView> holderList;


    public MerchantInfoAdapter(Context context, ArrayList<Object> list, Activity activity, HtMerchant mMerchantInfo, int expressNum, int couponNum, int productNum, boolean fav) {
        mContext = context;
        this.mList = list;
        this.initList = list;
        mLayoutInflater = LayoutInflater.from(context);
        this.fav = fav;
        this.umengEvent = new HashMap<>();
        this.mActivity = activity;
        this.holderList = new ArrayList<>();
        this.expressNum = expressNum;
        this.couponNum = couponNum;
        this.productNum = productNum;
        this.mMerchantInfo = mMerchantInfo;
    }

    /**
     * Row kinds; only their ordinal values reach RecyclerView, and both getItemViewType and
     * onCreateViewHolder compare by ordinal, so the two stay in step if constants are reordered.
     */
    public enum ITEM_TYPE {
        MERCHANT, PACKAGE, COUPON, EXPRESS, COMMENT, MENU_TOP, MENU_GROUP, MENU_ITEM, MENU_BOTTOM, CALL
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty view instead of an exception.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order on the element's class; a String equal to "menu_bottom" gives
        // MENU_BOTTOM, while any other String and any unmatched object fall back to CALL. For
        // example, an HtMerchantMenu.HtMenuGroup gives ordinal 6 and any other string gives 9.
        return mList.get(position) instanceof HtMerchant ? ITEM_TYPE.MERCHANT
                .ordinal() : mList.get(position) instanceof HtMerchantCoupon ? ITEM_TYPE.COUPON.ordinal()
                : mList.get(position) instanceof HtMerchantPackage ? ITEM_TYPE.PACKAGE.ordinal()
                : mList.get(position) instanceof HtMerchantExpress ? ITEM_TYPE.EXPRESS.ordinal()
                : mList.get(position) instanceof HTCommentStat ? ITEM_TYPE.COMMENT.ordinal()
                : mList.get(position) instanceof HtMerchantMenu ? ITEM_TYPE.MENU_TOP.ordinal()
                : mList.get(position) instanceof HtMerchantMenu.HtMenuGroup ? ITEM_TYPE.MENU_GROUP.ordinal()
                : mList.get(position) instanceof HtMerchantMenu.HtMenuGroup.HtMenuGroupItem ? ITEM_TYPE.MENU_ITEM.ordinal()
                : mList.get(position) instanceof String ? ((String) mList.get(position)).equals("menu_bottom") ? ITEM_TYPE.MENU_BOTTOM.ordinal() : ITEM_TYPE.CALL.ordinal()
                : ITEM_TYPE.CALL.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each view type gets its own layout and holder; a type matching none of the first nine
        // ordinals falls through to the call-us layout, mirroring the CALL default above.
        // Inflating with attachToRoot false leaves attaching the view to RecyclerView.
        return viewType == ITEM_TYPE.MERCHANT.ordinal() ?
                new MerchantViewHolder(
                        mLayoutInflater.inflate(R.layout.product_merchant_item, parent, false))
                :
                viewType == ITEM_TYPE.PACKAGE.ordinal() ?
                        new MerchantPackageViewHolder(
                                mLayoutInflater.inflate(R.layout.merchant_product_item, parent, false))
                        :
                        viewType == ITEM_TYPE.COUPON.ordinal() ?
                                new MerchantCouponViewHolder(
                                        mLayoutInflater.inflate(R.layout.merchant_coupon_item, parent, false))
                                :
                                viewType == ITEM_TYPE.EXPRESS.ordinal() ?
                                        new MerchantExpressViewHolder(
                                                mLayoutInflater.inflate(R.layout.merchant_express_item, parent, false))
                                        :
                                        viewType == ITEM_TYPE.COMMENT.ordinal() ?
                                                new MerchantCommentHolder(
                                                        mLayoutInflater.inflate(R.layout.merchant_detail_comment_layout, parent, false))
                                                :
                                                viewType == ITEM_TYPE.MENU_TOP.ordinal() ?
                                                        new MenuTopViewHolder(
                                                                mLayoutInflater.inflate(R.layout.product_merchant_menu_top_item, parent, false))
                                                        :
                                                        viewType == ITEM_TYPE.MENU_GROUP.ordinal() ?
                                                                new MenuGroupViewHolder(
                                                                        mLayoutInflater.inflate(R.layout.product_merchant_menu_group_item, parent, false))
                                                                :
                                                                viewType == ITEM_TYPE.MENU_ITEM.ordinal() ?
                                                                        new MenuItemViewHolder(
                                                                                mLayoutInflater.inflate(R.layout.product_merchant_menu_item_item, parent, false))
                                                                        :
                                                                        viewType == ITEM_TYPE.MENU_BOTTOM.ordinal() ?
                                                                                new MenuBottomViewHolder(
                                                                                        mLayoutInflater.inflate(R.layout.product_merchant_menu_bottom_item, parent, false))
                                                                                :
                                                                                new CallUsViewHolder(
                                                                                        mLayoutInflater.inflate(R.layout.call_us_item, parent, false));

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The holder class chosen in onCreateViewHolder decides the branch, and each branch casts
        // the element at position to the model type that produced that view type.
        if (holder instanceof MerchantViewHolder) {
            final MerchantViewHolder viewHolder = (MerchantViewHolder) holder;
            // Kept on the adapter so rows bound later, and their click listeners, can reach the
            // header's merchant.
            merchantInfo = (HtMerchant) mList.get(position);
            // The cover shows the first image at full screen width and a designed 260dp height;
            // the gallery button gets a listener only when there is at least one image.
            if (merchantInfo.images != null && merchantInfo.images.size() > 0) {
                viewHolder.merchant_iv.loadImage(merchantInfo.images.get(0).image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(260));
                viewHolder.more_image_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The image list is handed over through the DataProvider singleton under
                        // "merchant_images" rather than as an intent extra, so ImageBrowseActivity
                        // has to read that key.
                        DataProvider.getInstance().put("merchant_images", merchantInfo.images);
                        Intent intent = new Intent(mActivity, ImageBrowseActivity.class);
                        mActivity.startActivity(intent);
                    }
                });
            }
            viewHolder.merchantName.setText(merchantInfo.name);
            // An empty or missing privarel_rate falls back to 5, as in the comment row. A
            // non-numeric one throws NumberFormatException.
            float score = StringUtil.isNotEmpty(merchantInfo.privarel_rate) ? Float.parseFloat(merchantInfo.privarel_rate) : 5f;
            viewHolder.ratingBar.setRating(score);
            // score is a float, so a rate of "4.5" shows "4.5分" and the fallback shows "5.0分",
            // whereas the comment row prints the raw string or "5分".
            viewHolder.commnetsScore.setText(score + "分");
            viewHolder.saleNum.setText("评论（" + merchantInfo.comment.total + "）");
            if (StringUtil.isNotEmpty(merchantInfo.brief))
                viewHolder.merchant_brief_tv.setText(merchantInfo.brief);
            else
                viewHolder.merchant_brief_tv.setVisibility(View.GONE);
            // The English address wins when non-empty, then the Chinese one; with neither, both
            // the address and the area views are hidden.
            if (merchantInfo.address_en != null && merchantInfo.address_en.length() > 0) {
                viewHolder.address.setText(merchantInfo.address_en);
            } else if (merchantInfo.address_cn != null && merchantInfo.address_cn.length() > 0) {
                viewHolder.address.setText(merchantInfo.address_cn);
            } else {
                viewHolder.address.setVisibility(View.GONE);
                viewHolder.area.setVisibility(View.GONE);
            }
            // Without arrival text, both the arrival label and its value are hidden.
            if (merchantInfo.arrival != null && merchantInfo.arrival.length() > 0) {
                viewHolder.arrival.setText(merchantInfo.arrival);
            } else {
                viewHolder.arrivalWay.setVisibility(View.GONE);
                viewHolder.arrival.setVisibility(View.GONE);
            }
            // Distance is hidden on every bind of this row.
            viewHolder.distance.setVisibility(View.GONE);
            // Back closes the hosting activity.
            viewHolder.backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("finish", "finish");
                    mActivity.finish();

                }
            });
            viewHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing does nothing unless a share link exists; the brief becomes the share
                    // title and the first image the share picture.
                    if (StringUtil.isNotEmpty(merchantInfo.links.share_link)) {
                        Intent shareIntent = new Intent(HiApplication.privarel, ShareActivity.class);
                        shareIntent.putExtra("shareContentTitle", merchantInfo.brief);
                        shareIntent.putExtra("targetUrl", merchantInfo.links.share_link);
                        shareIntent.putExtra("shareImage", merchantInfo.images.get(0).image_url);
                        mActivity.startActivity(shareIntent);
                        // Passing zero for both animation resources turns off the transition, so
                        // the share screen appears without animating.
                        mActivity.overridePendingTransition(0, 0);
                    }
                }
            });

            viewHolder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Coordinates and name come from mMerchantInfo; the address is
                    // mMerchantInfo.address_cn when non-empty, otherwise merchantInfo.address_en
                    // from the bound header.
                    IntentHelper.showMapView(mContext, mMerchantInfo.coordinate, mMerchantInfo.name, mMerchantInfo.address_cn == null || mMerchantInfo.address_cn.length() == 0 ? merchantInfo.address_en : merchantInfo.address_cn);
                }
            });

            // The heart shows fav as it is at bind time; after that, addFav changes the icon
            // directly on the view.
            if (fav)
                viewHolder.favBtn.setImageResource(R.mipmap.collect_heart_orange);
            else
                viewHolder.favBtn.setImageResource(R.mipmap.collect_heart_gray);

            viewHolder.favBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked heart is passed in so addFav can swap its icon and block repeat
                    // taps while a request runs.
                    addFav(mMerchantInfo.merchant_id, viewHolder.favBtn);
                }
            });


        } else if (holder instanceof MerchantPackageViewHolder) {
            final MerchantPackageViewHolder viewHolder = (MerchantPackageViewHolder) holder;
            final HtMerchantPackage product = (HtMerchantPackage) mList.get(position);
            // The first package row to bind records its position, and only that row shows the
            // section title. The bottom block shows at firstProduct + productNum - 1; for example,
            // a first row at 3 with 4 packages puts it on row 6.
            if (firstProduct == -1)
                firstProduct = position;
            if (firstProduct == position)
                viewHolder.productTitle.setVisibility(View.VISIBLE);
            else
                viewHolder.productTitle.setVisibility(View.GONE);
            if (position == firstProduct + productNum - 1)
                viewHolder.block.setVisibility(View.VISIBLE);
            else
                viewHolder.block.setVisibility(View.GONE);
            viewHolder.cover.loadImage(product.cover_image);
            viewHolder.productName.setText(product.name);
            // Sold count and comment total share one line; comment_stat is read without a null
            // check, so it must be present.
            viewHolder.comment.setText("已售（" + product.sale_num + "） 评论（" + product.comment_stat.total + "）");
            // The original price, struck through by the holder, appears beside the selling price,
            // each prefixed with the yen sign.
            viewHolder.originalPrice.setText("￥" + product.show_prices.orig_price);
            viewHolder.price.setText("￥" + product.show_prices.price);
            // flash_shipping must equal exactly 1 to show the badge; any other value hides it.
            if (product.flash_shipping == 1)
                viewHolder.flashRl.setVisibility(View.VISIBLE);
            else
                viewHolder.flashRl.setVisibility(View.GONE);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the product page by id; the name is used only for the analytics label.
                    intentToProduct(product.product_id, product.name);
                }
            });
        } else if (holder instanceof MerchantCouponViewHolder) {
            final MerchantCouponViewHolder viewHolder = (MerchantCouponViewHolder) holder;
            final HtMerchantCoupon product = (HtMerchantCoupon) mList.get(position);
            // Same section logic as packages, tracked by firstCoupon and couponNum; a coupon row
            // also opens the product detail page.
            if (firstCoupon == -1)
                firstCoupon = position;
            if (firstCoupon == position)
                viewHolder.productTitle.setVisibility(View.VISIBLE);
            else
                viewHolder.productTitle.setVisibility(View.GONE);
            if (position == firstCoupon + couponNum - 1)
                viewHolder.block.setVisibility(View.VISIBLE);
            else
                viewHolder.block.setVisibility(View.GONE);
            viewHolder.cover.loadImage(product.cover_image);
            viewHolder.productName.setText(product.name);
            viewHolder.comment.setText("已售（" + product.sale_num + "） 评论（" + product.comment_stat.total + "）");
            viewHolder.originalPrice.setText("￥" + product.show_prices.orig_price);
            viewHolder.price.setText("￥" + product.show_prices.price);
            if (product.flash_shipping == 1)
                viewHolder.flashRl.setVisibility(View.VISIBLE);
            else
                viewHolder.flashRl.setVisibility(View.GONE);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intentToProduct(product.product_id, product.name);
                }
            });
        } else if (holder instanceof MerchantExpressViewHolder) {
            final MerchantExpressViewHolder viewHolder = (MerchantExpressViewHolder) holder;
            final HtMerchantExpress product = (HtMerchantExpress) mList.get(position);
            // Same section logic, tracked by firstExpress and expressNum; express rows show only
            // the sold count, with no prices.
            if (firstExpress == -1)
                firstExpress = position;
            if (firstExpress == position)
                viewHolder.productTitle.setVisibility(View.VISIBLE);
            else
                viewHolder.productTitle.setVisibility(View.GONE);
            if (position == firstExpress + expressNum - 1)
                viewHolder.block.setVisibility(View.VISIBLE);
            else
                viewHolder.block.setVisibility(View.GONE);
            viewHolder.cover.loadImage(product.cover_image);
            viewHolder.productName.setText(product.name);
            viewHolder.comment.setText("已售（" + product.sale_num + "）");
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the header merchant's id, not a product id, so the express checkout
                    // opens per merchant; merchantInfo must already be set by a header bind.
                    intentToExpressCheckOut(merchantInfo.merchant_id, product.name);
                }
            });

        } else if (holder instanceof MerchantCommentHolder) {
            final MerchantCommentHolder commentHolder = (MerchantCommentHolder) holder;
            commentHolder.comments_title.setText("用户评价");
            // The rate string becomes the label and its float value the stars; an empty
            // daodao_rate shows 5 stars and "5分", and a non-numeric one throws
            // NumberFormatException.
            if (StringUtil.isNotEmpty(mMerchantInfo.daodao_rate)) {
                commentHolder.daodao_rate.setText(mMerchantInfo.daodao_rate + "分");
                float daodaoStar = Float.parseFloat(mMerchantInfo.daodao_rate);
                commentHolder.daodao_rb.setRating(daodaoStar);
            } else {
                commentHolder.daodao_rb.setRating(5f);
                commentHolder.daodao_rate.setText("5分");
            }
            // An empty or missing privarel rate likewise falls back to 5 stars and "5分".
            if (StringUtil.isNotEmpty(mMerchantInfo.privarel_rate)) {
                commentHolder.hi_tour_rate.setText(mMerchantInfo.privarel_rate + "分");
                float privaRelStar = Float.parseFloat(mMerchantInfo.privarel_rate);
                commentHolder.hi_tour_rb.setRating(privaRelStar);
            } else {
                commentHolder.hi_tour_rb.setRating(5f);
                commentHolder.hi_tour_rate.setText("5分");
            }
            // The row shows only when the merchant has at least one comment, and then only the
            // first comment is displayed; otherwise the whole row is hidden.
            if (mMerchantInfo.comment.items != null && mMerchantInfo.comment.items.length > 0) {
                commentHolder.comments.setVisibility(View.VISIBLE);
                HTCommentStat comments = mMerchantInfo.comment;
                commentHolder.comments_content.setText(comments.items[0].content);
                commentHolder.customer_name.setText(comments.items[0].customer.firstname);
                // privarel_service_level must parse as a float, or binding throws.
                commentHolder.comment_rb.setRating(Float
                        .parseFloat(comments.items[0].privarel_service_level));
                Float f = Float.parseFloat(comments.items[0].privarel_service_level);
                BigDecimal big = new BigDecimal(f);
                big = big.setScale(0, 4);
                // The avatar loads at 20dp square only when a URL is present; otherwise no image
                // load is requested for this view.
                if (StringUtil.isNotEmpty(comments.items[0].customer.avatar_url)) {
                    commentHolder.user_head_portrait
                            .loadImage(comments.items[0].customer.avatar_url, LocalDisplay.dp2px(20),
                                    LocalDisplay.dp2px(20));
                }
                if (comments.items[0].comment_image.size() > 0) {
                    // clear images added by an earlier bind of this holder
                    commentHolder.comment_iv_ll.removeAllViews();
                    // Screens narrower than 720 px get at most three thumbnails, and wider ones at
                    // most four. For example, a comment with 5 images on a 1080 px screen shows
                    // the first 4, and one with 2 images shows 2.
                    if (LocalDisplay.SCREEN_WIDTH_PIXELS < 720) {
                        for (int i = 0; i < 3; i++) {
                            if (i < comments.items[0].comment_image.size()) {
                                HTImageView imageView = new HTImageView(mActivity);
                                // A freshly created child without params receives LinearLayout
                                // params from addView, which is what the cast below relies on, so
                                // adding comes before reading the params.
                                commentHolder.comment_iv_ll.addView(imageView);
                                LinearLayout.LayoutParams lp =
                                        (LinearLayout.LayoutParams) imageView
                                                .getLayoutParams();
                                // The first thumbnail sits flush with the edge and each later one
                                // gets a 5dp left gap, so the row starts aligned with the content
                                // above.
                                if (i == 0) {
                                    lp.setMargins(0, 0, 0, 0);
                                } else {
                                    lp.setMargins(LocalDisplay.dp2px(5), 0, 0, 0);
                                }
                                // Each thumbnail is laid out as a designed 75dp square.
                                lp.width = LocalDisplay.designedDP2px(75);
                                lp.height = LocalDisplay.designedDP2px(75);
                                imageView.setLayoutParams(lp);
                                imageView.loadImage(
                                        comments.items[0].comment_image.get(i).image_url,
                                        LocalDisplay.dp2px(75),
                                        LocalDisplay.dp2px(75));
                            }
                        }
                    } else {
                        // Same construction as the narrow-screen loop, with room for one more
                        // thumbnail.
                        for (int i = 0; i < 4; i++) {
                            if (i < comments.items[0].comment_image.size()) {
                                HTImageView imageView = new HTImageView(mActivity);
                                commentHolder.comment_iv_ll.addView(imageView);
                                LinearLayout.LayoutParams lp =
                                        (LinearLayout.LayoutParams) imageView
                                                .getLayoutParams();
                                if (i == 0) {
                                    lp.setMargins(0, 0, 0, 0);
                                } else {
                                    lp.setMargins(LocalDisplay.dp2px(5), 0, 0, 0);
                                }
                                lp.width = LocalDisplay.designedDP2px(75);
                                lp.height = LocalDisplay.designedDP2px(75);
                                imageView.setLayoutParams(lp);
                                imageView.loadImage(
                                        comments.items[0].comment_image.get(i).image_url,
                                        LocalDisplay.dp2px(75),
                                        LocalDisplay.dp2px(75));
                            }
                        }
                    }
                } else {
                    // With no comment images, the thumbnail strip is hidden.
                    commentHolder.comment_iv_ll.setVisibility(View.GONE);
                }
                // The comments block opens the comment web view with the sale count, the total and
                // an average rating that falls back to "5", as the stars do.
                commentHolder.more_content.setText("查看更多评价");
                commentHolder.comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent forward = new Intent(mActivity, ProductCommentWebView.class);
                        forward.putExtra("title", "用户评价");
                        forward.putExtra("saleNum", mMerchantInfo.sale_num);
                        forward.putExtra("total", mMerchantInfo.comment.total);
                        if (StringUtil.isNotEmpty(mMerchantInfo.privarel_rate)) {
                            forward.putExtra("avg", mMerchantInfo.privarel_rate);
                        } else {
                            forward.putExtra("avg", "5");
                        }
                        Log.e("url", String.format(URLProvider.merchantComment, merchantInfo.merchant_id));
                        // The page URL comes from formatting URLProvider.merchantComment with the
                        // header merchant's id.
                        forward.putExtra("url", String.format(URLProvider.merchantComment, merchantInfo.merchant_id));
                        mActivity.startActivity(forward);
                    }
                });
            } else {
                // A merchant with no comments has its whole comment row hidden.
                commentHolder.view.setVisibility(View.GONE);
            }
        } else if (holder instanceof CallUsViewHolder) {

            CallUsViewHolder viewHolder = (CallUsViewHolder) holder;
            // Online chat posts an IM analytics event labelled with the merchant id and name. It
            // then opens the chat screen, describing the merchant as a product with an empty
            // price, the supplier id as its description, the first image and the share link.
            viewHolder.onlineChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    umengEvent.put("from_merchant", StringUtil.arg2String
                            (mMerchantInfo.merchant_id, mMerchantInfo.name));
                    UmengEvent.postUmengEvent(UmengEvent.IM, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_merchant", StringUtil.arg2String
                            (mMerchantInfo.merchant_id, mMerchantInfo.name));
                    Intent intent = new Intent(mActivity, IMRobotActivity.class);
                    intent.putExtra("need_expand_message", true);
                    intent.putExtra("type", "product");
                    intent.putExtra("title", mMerchantInfo.name);
                    intent.putExtra("price", "");
                    intent.putExtra("desc", mMerchantInfo.supplier_id);
                    intent.putExtra("img_url",
                            mMerchantInfo.images.get(0).image_url);
                    intent.putExtra("item_url", mMerchantInfo.links.share_link);
                    intent.putExtra("fromWhere", "merchant");
                    mActivity.startActivity(intent);
                }
            });
            // Call us opens the contact screen with no extras.
            viewHolder.callUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity,
                            CallUsActivity.class);
                    mActivity.startActivity(intent);
                }
            });
        } else if (holder instanceof MenuTopViewHolder) {
            // The menu header is bound in bindMenuTop.
            bindMenuTop(holder, position);
        } else if (holder instanceof MenuGroupViewHolder) {
            MenuGroupViewHolder viewHolder = (MenuGroupViewHolder) holder;
            HtMerchantMenu.HtMenuGroup group = (HtMerchantMenu.HtMenuGroup) mList.get(position);
            viewHolder.title.setText(group.name);

        } else if (holder instanceof MenuItemViewHolder) {
            final MenuItemViewHolder viewHolder = (MenuItemViewHolder) holder;
            final HtMerchantMenu.HtMenuGroup.HtMenuGroupItem item = (HtMerchantMenu.HtMenuGroup.HtMenuGroupItem) mList.get(position);
            // Visibility is restored first because a recycled holder may have been hidden by an
            // earlier item with null content.
            viewHolder.itemView.setVisibility(View.VISIBLE);
            viewHolder.enName.setVisibility(View.VISIBLE);
            // With two or more content entries, the second entry's name fills the second line;
            // with only one entry, that line is hidden.
            if (item.content != null) {
                if (item.content.size() > 1) {
                    viewHolder.enName.setText(item.content.get(1).name);
                } else {
                    viewHolder.enName.setVisibility(View.GONE);
                }

                // The first entry's name and price are joined by two non-breaking spaces, and
                // Html.fromHtml colours the price, so content must hold at least one entry here.
                viewHolder.cnName.setText(Html.fromHtml(item.content.get(0).name + "&#160;&#160;<font color = \"#F37006\">" + item.content.get(0).price + "</font>"));
            } else {
                viewHolder.itemView.setVisibility(View.GONE);
            }

        } else if (holder instanceof MenuBottomViewHolder) {
            MenuBottomViewHolder viewHolder = (MenuBottomViewHolder) holder;
            // Load more opens merchantInfo's detail link in a web view. It starts from the
            // application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
            viewHolder.loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent productDetailIntent = new Intent(HiApplication.privarel,
                            HiWebViewActivity.class);
                    productDetailIntent.putExtra("url", merchantInfo.links.detail);
                    productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiApplication.privarel.startActivity(productDetailIntent);
                }
            });
        }
    }

    /**
     * Starts the product detail screen for id with empty groupId and activity extras, after
     * posting a PRODUCTMORE event labelled with id and name. Because it launches from the
     * application context rather than an Activity, the platform requires the new-task flag.
     */
    public void intentToProduct(String id, String name) {
        final Intent productDetailIntent = new Intent(HiApplication.privarel,
                ProductDetailActivity.class);
        productDetailIntent.putExtra("product_id", id);
        productDetailIntent.putExtra("groupId", "");
        productDetailIntent.putExtra("activity", "");
        productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        umengEvent.put("from_merchant", StringUtil.arg2String(id, name));
        UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTMORE, "from_merchant", StringUtil.arg2String(id, name));
        HiApplication.privarel.startActivity(productDetailIntent);
    }

    /**
     * Uses the same launch pattern as intentToProduct, but sends id as merchant_id to the express
     * checkout screen; the analytics event is also PRODUCTMORE.
     */
    public void intentToExpressCheckOut(String id, String name) {
        final Intent productDetailIntent = new Intent(HiApplication.privarel,
                ProductExpressCheckOutProductCanScanActivity.class);
        productDetailIntent.putExtra("merchant_id", id);
        productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        umengEvent.put("from_merchant", StringUtil.arg2String(id, name));
        UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTMORE, "from_merchant", StringUtil.arg2String(id, name));
        HiApplication.privarel.startActivity(productDetailIntent);
    }

    /**
     * Toggles the favourite for merchant_id. The heart becomes unclickable at once, and both the
     * success and error callbacks make it clickable again, so one tap leads to at most one
     * request. The icon, toast and fav change before the request returns, and an error reverts
     * them. For example, with fav true a tap turns the heart gray and sets fav false; if the
     * delete fails, the heart turns orange and fav becomes true again.
     */
    public void addFav(String merchant_id, final ImageView res) {
        res.setClickable(false);
        // A user who is not logged in goes to the login screen; the heart is re-enabled because no
        // request follows.
        if (AccountManager.getInstance().isLogined()) {
            // Set before either request is sent, whatever its outcome.
            DataProvider.needLoadCollection = true;
            // Add and delete send the same parameters; only the URL differs.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            params.put("id", merchant_id);
            params.put("type", 4);
            if (fav) {
                fav = false;
                res.setImageResource(R.mipmap.collect_heart_gray);
                Toast to = Toast.makeText(mContext, "已取消收藏", Toast.LENGTH_SHORT);
                to.setGravity(Gravity.CENTER, 0, 0);
                to.show();
                VolleyRequestManager.getInstance()
                        .post(URLProvider.delFavoriteURLV2, params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        res.setClickable(true);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                res.setClickable(true);
                                fav = true;
                                res.setImageResource(R.mipmap.collect_heart_orange);
                                Toast to = Toast.makeText(mContext, "网络连接失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                                to.setGravity(Gravity.CENTER, 0, 0);
                                to.show();
                            }
                        });
            } else {
                // Adding mirrors removal: update the icon and toast, set fav, post to addFav, and
                // on error restore the gray heart and fav false.
                res.setImageResource(R.mipmap.collect_heart_orange);
                Toast to = Toast.makeText(mContext, "            已加入收藏\n可在“个人中心”中查看", Toast.LENGTH_SHORT);
                to.setGravity(Gravity.CENTER, 0, 0);
                to.show();
                fav = true;
                VolleyRequestManager.getInstance().post(URLProvider.addFav, params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                res.setClickable(true);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                res.setClickable(true);
                                fav = false;
                                res.setImageResource(R.mipmap.collect_heart_gray);
                                Toast to = Toast.makeText(mContext, "收藏失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                                to.setGravity(Gravity.CENTER, 0, 0);
                                to.show();
                            }
                        });
            }
        } else {
            res.setClickable(true);
            Intent myFavouriteProductIntent = new Intent(
                    mContext,
                    LoginActivity.class);
            mActivity.startActivity(myFavouriteProductIntent);
        }
    }

    /**
     * Casts both the element and the holder without checks, so it must only be called for MENU_TOP
     * positions. The cover is requested at the screen width in dp and a designed 180dp height.
     */
    public void bindMenuTop(RecyclerView.ViewHolder viewHolder, int position) {
        HtMerchantMenu menu = (HtMerchantMenu) mList.get(position);
        MenuTopViewHolder holder = (MenuTopViewHolder) viewHolder;
        holder.cover.loadImage(menu.image_url, LocalDisplay.SCREEN_WIDTH_DP, LocalDisplay.designedDP2px(180));

    }

    /**
     * Header holder that looks up every view once at creation, so binding only sets content and
     * listeners.
     */
    public class MerchantViewHolder extends ViewHolder {
        public HTImageView merchant_iv;
        public View view;
        public ImageView backBtn, shareBtn, more_image_btn;
        public TextView merchantName, commnetsScore, saleNum, merchant_brief_tv, address, arrival, distance, area, arrivalWay;
        public RatingBar ratingBar;
        public RelativeLayout map;
        public ImageView favBtn;

        MerchantViewHolder(View mView) {
            super(mView);
            view = mView;
            merchant_iv = (HTImageView) mView.findViewById(R.id.merchant_iv);
            backBtn = (ImageView) mView.findViewById(R.id.back_btn);
            shareBtn = (ImageView) mView.findViewById(R.id.share_btn);
            more_image_btn = (ImageView) mView.findViewById(R.id.more_image_btn);
            merchantName = (TextView) mView.findViewById(R.id.merchant_name);
            ratingBar = (RatingBar) mView.findViewById(R.id.merchant_iv_rb);
            commnetsScore = (TextView) mView.findViewById(R.id.merchant_iv_score);
            merchant_brief_tv = (TextView) mView.findViewById(R.id.merchant_brief_tv);
            saleNum = (TextView) mView.findViewById(R.id.merchant_iv_comment);
            address = (TextView) mView.findViewById(R.id.address);
            arrival = (TextView) mView.findViewById(R.id.arrival);
            distance = (TextView) mView.findViewById(R.id.distance);
            area = (TextView) mView.findViewById(R.id.area);
            arrivalWay = (TextView) mView.findViewById(R.id.arrival_way);
            map = (RelativeLayout) mView.findViewById(R.id.map);
            favBtn = (ImageView) mView.findViewById(R.id.heart);

        }
    }

    /**
     * Package row holder; the original price is struck through once here, and because the flag
     * sits on the view's paint it stays across rebinds.
     */
    public class MerchantPackageViewHolder extends ViewHolder {
        public View view;
        public LinearLayout productTitle;
        public TextView titleTv;
        public ImageView titleImg;
        public HTImageView cover;
        public TextView productName;
        public TextView originalPrice;
        public TextView price;
        public RelativeLayout flashRl;
        public TextView flashWord;
        public TextView comment;
        public View block;

        MerchantPackageViewHolder(View mView) {
            super(mView);
            view = mView;
            productTitle = (LinearLayout) mView.findViewById(R.id.product_title);
            titleTv = (TextView) mView.findViewById(R.id.title_tv);
            titleImg = (ImageView) mView.findViewById(R.id.title_img);
            cover = (HTImageView) mView.findViewById(R.id.cover);
            productName = (TextView) mView.findViewById(R.id.product_name);
            comment = (TextView) mView.findViewById(R.id.comment);
            originalPrice = (TextView) mView.findViewById(R.id.original_price);
            flashRl = (RelativeLayout) mView.findViewById(R.id.flash_shipping);
            flashWord = (TextView) mView.findViewById(R.id.flash_word);
            price = (TextView) mView.findViewById(R.id.price);
            block = mView.findViewById(R.id.bottom_block);
            originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Coupon rows use the same view ids and the same strike-through as package rows, so their
     * layout must contain all of those ids, original_price above all, or the constructor fails.
     */
    public class MerchantCouponViewHolder extends ViewHolder {
        public View view;
        public LinearLayout productTitle;
        public TextView titleTv;
        public ImageView titleImg;
        public HTImageView cover;
        public TextView productName;
        public TextView originalPrice;
        public TextView price;
        public RelativeLayout flashRl;
        public TextView flashWord;
        public TextView comment;
        public View block;

        MerchantCouponViewHolder(View mView) {
            super(mView);
            view = mView;
            productTitle = (LinearLayout) mView.findViewById(R.id.product_title);
            titleTv = (TextView) mView.findViewById(R.id.title_tv);
            titleImg = (ImageView) mView.findViewById(R.id.title_img);
            cover = (HTImageView) mView.findViewById(R.id.cover);
            productName = (TextView) mView.findViewById(R.id.product_name);
            comment = (TextView) mView.findViewById(R.id.comment);
            originalPrice = (TextView) mView.findViewById(R.id.original_price);
            flashRl = (RelativeLayout) mView.findViewById(R.id.flash_shipping);
            flashWord = (TextView) mView.findViewById(R.id.flash_word);
            price = (TextView) mView.findViewById(R.id.price);
            block = mView.findViewById(R.id.bottom_block);
            originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

    }

    /**
     * Express rows carry only the title, cover, name, sold count and bottom block; there are no
     * price or flash views.
     */
    public class MerchantExpressViewHolder extends ViewHolder {
        public View view;
        public LinearLayout productTitle;
        public TextView titleTv;
        public ImageView titleImg;
        public HTImageView cover;
        public TextView productName;
        public TextView comment;
        public View block;

        MerchantExpressViewHolder(View mView) {
            super(mView);
            view = mView;
            productTitle = (LinearLayout) mView.findViewById(R.id.product_title);
            titleTv = (TextView) mView.findViewById(R.id.title_tv);
            titleImg = (ImageView) mView.findViewById(R.id.title_img);
            cover = (HTImageView) mView.findViewById(R.id.cover);
            productName = (TextView) mView.findViewById(R.id.product_name);
            comment = (TextView) mView.findViewById(R.id.comment);
            block = mView.findViewById(R.id.bottom_block);
        }
    }

    /**
     * Comment row holder: comments wraps the first comment and is the click target, and
     * comment_iv_ll receives the thumbnails added during binding.
     */
    public class MerchantCommentHolder extends ViewHolder {
        public View view;
        public TextView comments_title, hi_tour_rate, daodao_rate, comments_content, customer_name, customer_score, more_content;
        public RatingBar daodao_rb;
        public RatingBar hi_tour_rb;
        public RatingBar comment_rb;
        public LinearLayout comments, comment_iv_ll;
        public HTImageView user_head_portrait;

        MerchantCommentHolder(View itemView) {
            super(itemView);
            view = itemView;
            comments_title = (TextView) view.findViewById(R.id.comments_title);
            comments = (LinearLayout) view.findViewById(R.id.comments);
            comment_iv_ll = (LinearLayout) view.findViewById(R.id.comment_iv_ll);
            hi_tour_rate = (TextView) view.findViewById(R.id.hi_tour_rate);
            daodao_rate = (TextView) view.findViewById(R.id.daodao_rate);
            comments_content = (TextView) view.findViewById(R.id.comments_content);
            customer_name = (TextView) view.findViewById(R.id.customer_name);
            customer_score = (TextView) view.findViewById(R.id.customer_score);
            more_content = (TextView) view.findViewById(R.id.more_content);
            user_head_portrait = (HTImageView) view.findViewById(R.id.user_head_portrait);
            daodao_rb = (RatingBar) view.findViewById(R.id.daodao_rb);
            hi_tour_rb = (RatingBar) view.findViewById(R.id.hi_tour_rb);
            comment_rb = (RatingBar) view.findViewById(R.id.comment_rb);
        }
    }


    /**
     * Call-us footer with two clickable areas, one opening the contact screen and one opening
     * online chat.
     */
    public class CallUsViewHolder extends ViewHolder {

        public LinearLayout callUs, onlineChat;

        CallUsViewHolder(View mView) {
            super(mView);
            callUs = (LinearLayout) mView.findViewById(R.id.call_us);
            onlineChat = (LinearLayout) mView.findViewById(R.id.online_chat);

        }
    }

    /**
     * Holder for the menu's cover image.
     */
    public class MenuTopViewHolder extends ViewHolder {
        public HTImageView cover;

        public MenuTopViewHolder(View itemView) {
            super(itemView);
            cover = (HTImageView) itemView.findViewById(R.id.cover);

        }
    }

    /**
     * Holder for a menu group heading.
     */
    public class MenuGroupViewHolder extends ViewHolder {
        public TextView title;

        public MenuGroupViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);

        }
    }

    /**
     * Holder for one menu entry: cnName carries the first entry with its coloured price, and
     * enName the optional second one.
     */
    public class MenuItemViewHolder extends ViewHolder {
        public TextView cnName;
        public TextView enName;


        public MenuItemViewHolder(View itemView) {
            super(itemView);
            cnName = (TextView) itemView.findViewById(R.id.cn_name);
            enName = (TextView) itemView.findViewById(R.id.en_name);


        }
    }

    /**
     * Holder whose single text opens the merchant detail page.
     */
    public class MenuBottomViewHolder extends ViewHolder {
        public TextView loadMore;

        public MenuBottomViewHolder(View itemView) {
            super(itemView);
            loadMore = (TextView) itemView.findViewById(R.id.load_more);


        }
    }

}
