/*
 * Feeds a RecyclerView from a mixed list: String entries become section titles, HTProduct,
 * HtMerchant and HtArticle entries become cards, and any other object becomes an empty
 * placeholder. getItemViewType maps each entry's runtime class to an ITEM_TYPE ordinal,
 * onCreateViewHolder inflates the layout for that ordinal, and onBindViewHolder dispatches on the
 * holder class to fill it from the same list entry. The public delete flag switches product and
 * merchant cards between two modes. In selection mode a tap toggles a checkbox whose state is kept
 * in checkedItems; in normal mode a tap logs analytics events and opens a detail screen. Merchant
 * titles are built as HTML with inline badge images, which an ImageGetter resolves from resource
 * ids.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.models.HtArticle;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only the ordinals of these constants reach RecyclerView; getItemViewType and
     * onCreateViewHolder both take them from this enum, so reordering the constants keeps the two
     * in step.
     */
    public  enum ITEM_TYPE {
        TITLE,
        PRODUCT,
        MERCHANT,
        ARTICLE,
        OTHER
    }

    /**
     * One parameter map is reused by every click handler: each click puts its key and posts the
     * whole map, so keys put by earlier clicks stay in it.
     */
    protected Map<String, String> umengEvent;

    /**
     * Read only at bind time, so a change shows on visible cards after the caller rebinds them,
     * for example with notifyDataSetChanged.
     */
    public boolean delete = false;
    private Activity mActivity;
    /**
     * The constructor stores this reference without copying, so the caller's list and this adapter
     * see the same entries.
     */
    private List<Object> mList;
    private LayoutInflater mLayoutInflater;
    /**
     * Items picked in delete mode; bindDelBox adds and removes entries as their checkboxes change,
     * and membership follows the model objects' own equals and hashCode. The set outlives holder
     * recycling, which is why each checkbox state is restored from here.
     */
    private final Set<Object> checkedItems = new HashSet<Object>();

    public CollectionAdapter(Activity act, ArrayList<Object> list ){
        this.mActivity = act;
        this.mList = list;
        this.mLayoutInflater = LayoutInflater.from(act);
        umengEvent = new HashMap<String, String>();
    }

    /**
     * Chooses the card type by the entry's runtime class, testing String, HTProduct, HtMerchant
     * and HtArticle in that order; anything else, including a null entry, yields OTHER.
     */
    @Override
    public int getItemViewType(int position){

            return (mList.get(position) instanceof String) ? ITEM_TYPE.TITLE.ordinal() :
                (mList.get(position) instanceof HTProduct) ? ITEM_TYPE.PRODUCT.ordinal() :
                (mList.get(position) instanceof HtMerchant) ? ITEM_TYPE.MERCHANT.ordinal() :
                (mList.get(position) instanceof HtArticle) ? ITEM_TYPE.ARTICLE.ordinal() :
                ITEM_TYPE.OTHER.ordinal();

    }

    /**
     * Inflates the layout for a type ordinal with attachToRoot false, because RecyclerView
     * attaches the item view itself; unknown ordinals fall through to NullViewHolder, which
     * onBindViewHolder never fills.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return (viewType == ITEM_TYPE.TITLE.ordinal()) ? new TitleViewHolder(mLayoutInflater.inflate(R.layout.discount_list_group_item_view, parent, false)) :    //title holder
                (viewType == ITEM_TYPE.PRODUCT.ordinal()) ? new ProductViewHolder(mLayoutInflater.inflate(R.layout.product_item_viewholer, parent, false)) : //product holder
                (viewType == ITEM_TYPE.MERCHANT.ordinal()) ? new MerchantViewHolder(mLayoutInflater.inflate(R.layout.merchant_item_viewholer, parent, false)) : //merchant holder
                (viewType == ITEM_TYPE.ARTICLE.ordinal()) ? new ArticleViewHolder(mLayoutInflater.inflate(R.layout.article_list_item_ver_view, parent, false)) : //article holder
                new NullViewHolder(mLayoutInflater.inflate(R.layout.kong,parent,false));


    }

    /**
     * Dispatches on the holder class that onCreateViewHolder made for this position, then casts
     * the list entry to the matching model. Holders are recycled across positions, so most view
     * states are set in both their shown and hidden case rather than left to layout defaults.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        /******************title********************/
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder viewHolder = (TitleViewHolder) holder;
            // The cast holds because a TitleViewHolder is only created for positions whose entry
            // is a String.
            String title = (String) mList.get(position);
            viewHolder.titleName.setText(title);
        }

        /****************product*************************/
        else if (holder instanceof ProductViewHolder) {
            ProductViewHolder viewHolder = (ProductViewHolder) holder;
            // Only the last position gets 30 design dp of bottom space; the else branch zeroes it
            // because a recycled holder may have been the last row before.
            if (position == mList.size() - 1) {
                viewHolder.item_bottom.getLayoutParams().height = LocalDisplay.designedDP2px(30);
            } else {
                viewHolder.item_bottom.getLayoutParams().height = 0;
            }

            final HTProduct product = (HTProduct) mList.get(position);

            //设置图片
            viewHolder.coverImg.loadImage(product.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));

            //设置闪送
            if(product.isFlashShipping()){
                viewHolder.flash_textView.setVisibility(View.VISIBLE);
            }else {
                viewHolder.flash_textView.setVisibility(View.GONE);
            }

            //设置评分
            if(product.comment_stat!=null && StringUtil.isNotEmpty(product.comment_stat.avg_privarel_service_level)){
                // The service level is held as a string and parsed here; when comment_stat is null
                // or the string is empty, the else branch shows a full 5.
                float score = Float.parseFloat(product.comment_stat.avg_privarel_service_level);
                viewHolder.product_list_item_rb.setRating(score);
            }else {
                viewHolder.product_list_item_rb.setRating(5f);
            }
            // Both prices are printed as text after a yuan sign; origPrice already carries the
            // strike-through flag set once in ProductViewHolder.
            viewHolder.price.setText(String.format("￥%s",product.show_prices.price));
            viewHolder.origPrice.setText(String.format("￥%s",product.show_prices.orig_price));
            //设置高亮
            TextPaint tp =  viewHolder.title.getPaint();
            // A stroke width of 1 with FILL_AND_STROKE thickens the glyphs to give a bold look;
            // the paint belongs to the TextView, so the setting stays with the recycled view.
            tp.setStrokeWidth(1f);
            tp.setStyle(Paint.Style.FILL_AND_STROKE);
            viewHolder.title.setText(product.name);
            viewHolder.saleNum.setText(String.format("已售（%s）",product.sale_num));

            if(StringUtil.isNotEmpty(product.benefit)){
                viewHolder.benefit_ll.setVisibility(View.VISIBLE);
                viewHolder.benefit_tv.setText(product.benefit);
            }else{
                viewHolder.benefit_ll.setVisibility(View.GONE);//有些商品没有福利字段,直接隐藏benefit那行
            }

            // Tags are rebuilt from scratch on every bind, so the rows left by the previous item
            // in this recycled holder are removed first.
            viewHolder.tagLl.removeAllViews();
            int totalWidth = LocalDisplay.designedDP2px(200);
            // Starting below zero makes the first tag always open a new row.
            int residueWidth = -1;

            if (product.in_tags != null && product.in_tags.size() > 0) {
                LinearLayout tagLine = null;
                for (HTTag tag : product.in_tags) {
                    // The estimated width is 10 design dp per character plus 32. Traced with a
                    // 200-dp row and four-character tags of 72 each: the first opens a row leaving
                    // 128, the second fits leaving 56, and the third gives 56 − 72 < 0, so it
                    // opens a new row and leaves 128 again.
                    int tagWidth = LocalDisplay.designedDP2px((tag.name.length()*10+10+10+12) );
                    residueWidth -= tagWidth;
                    if (residueWidth < 0) {
                        tagLine = new LinearLayout(mActivity);
                        tagLine.setOrientation(LinearLayout.HORIZONTAL);
                        // The row is added before its layout params are read, because addView
                        // gives it LinearLayout.LayoutParams from tagLl; a freshly made view has
                        // no params, so reading them before this would return null.
                        viewHolder.tagLl.addView(tagLine);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tagLine.getLayoutParams();
                        // The top margin of 5 is in raw pixels, not converted through
                        // designedDP2px like the other sizes.
                        layoutParams.setMargins(0, 5, 0, 0);
                        layoutParams.weight = -1;
                        tagLine.setLayoutParams(layoutParams);
                        residueWidth = totalWidth - tagWidth;
                    }
                    //新建一个tag
                    TextView tagTv = new TextView(mActivity);
                    // As with the row, the tag is attached first so that tagLine supplies
                    // LinearLayout.LayoutParams to adjust; tagLine is never null here because the
                    // first tag always opens a row.
                    tagLine.addView(tagTv);
                    tagTv.setPadding(LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1), LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tagTv.getLayoutParams();
                    layoutParams.setMargins(0, 0, LocalDisplay.designedDP2px(6), 0);
                    layoutParams.weight = -2;
                    tagTv.setLayoutParams(layoutParams);
                    tagTv.setText(tag.name);
                    tagTv.setTextColor(mActivity.getResources().getColor(R.color.ht_black));
                    // The single-argument setTextSize takes scaled pixels.
                    tagTv.setTextSize(10);
                    tagTv.setBackgroundResource(R.drawable.tag_boder_gray);
                }
            }

            // In delete mode the checkbox is shown and set from this product's stored selection.
            // Tapping anywhere on the card toggles it, and bindDelBox's listener carries the
            // change into checkedItems.
            if(delete){
                viewHolder.delBox.setVisibility(View.VISIBLE);
                bindDelBox(viewHolder.delBox, product);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.item_rl.getLayoutParams();
                // A negative right margin of 40 design dp lets item_rl extend past its parent's
                // right edge while delBox is visible; the normal branch resets it to 0 because the
                // holder may return from delete mode.
                layoutParams.setMargins(0, 0,  LocalDisplay.designedDP2px(-40), 0);
                viewHolder.item_rl.setLayoutParams(layoutParams);

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(viewHolder.delBox.isChecked()){
                            viewHolder.delBox.setChecked(false);
                        }else {
                            viewHolder.delBox.setChecked(true);
                        }
                    }
                });
            }else{
                viewHolder.delBox.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.item_rl.getLayoutParams();
                layoutParams.setMargins(0, 0,  LocalDisplay.designedDP2px(0), 0);
                viewHolder.item_rl.setLayoutParams(layoutParams);

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //UMeng
                        umengEvent.put("from_favorite_user", StringUtil.arg2String(product.product_id, product.name));
                        // The same id-and-name string goes into the shared umengEvent map and to
                        // Mixpanel under PRODUCTMORE before IntentHelper opens the product.
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTMORE, "from_favorite_user", StringUtil.arg2String(product.product_id, product.name));
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE, umengEvent);
                        IntentHelper.goProductDetail(product.product_id, product.type);
                    }
                });
            }

        }

        /******************merchant*********************/
        else if (holder instanceof MerchantViewHolder){

            final HtMerchant merchant = (HtMerchant) mList.get(position);

            MerchantViewHolder viewHolder = (MerchantViewHolder) holder;
            // Same last-row bottom spacing as the product branch, reset to 0 for every other
            // position.
            if(position == mList.size() - 1){
                viewHolder.item_bottom.getLayoutParams().height = LocalDisplay.designedDP2px(30);
            }else {
                viewHolder.item_bottom.getLayoutParams().height = 0;
            }

            // cover_image is loaded at 130×130 design dp; without it the first gallery image is
            // loaded at 65×65. With neither, no load call is made and the image view keeps what it
            // last showed.
            if(merchant.cover_image!=null) {
                viewHolder.coverImg.loadImage(merchant.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));
            }else if(merchant.images!=null && merchant.images.size()>0){
                viewHolder.coverImg.loadImage(merchant.images.get(0).image_url,LocalDisplay.designedDP2px(65), LocalDisplay.designedDP2px(65));
            }

            //区域
            if(merchant.area!=null && merchant.area.cn_name!=null) {
                // The location row is shown only when an area with a non-null cn_name is present.
                viewHolder.location_ll.setVisibility(View.VISIBLE);
                viewHolder.area_name_tv.setText(merchant.area.cn_name);
            }else{
                viewHolder.location_ll.setVisibility(View.GONE);
            }

            // Distance is cleared on every bind, so a recycled holder never carries text from an
            // earlier merchant.
            viewHolder.distance_tv.setText("");

            //设置高亮
            TextPaint tp =  viewHolder.title.getPaint();
            tp.setStrokeWidth(1f);
            tp.setStyle(Paint.Style.FILL_AND_STROKE);

            // descString appends one img tag per badge type, with its resource id as src, and the
            // ImageGetter turns each id back into a 16-dp drawable, so the badges render inline
            // after the name.
            viewHolder.title.setText(Html.fromHtml(descString(merchant.name, merchant), getImageGetterInstance(), null));

            // A missing or empty privarel_rate falls back to 5, like the product score.
            float score = StringUtil.isNotEmpty(merchant.privarel_rate) ? Float.parseFloat(merchant.privarel_rate) : 5f;
            viewHolder.merchant_list_item_rb.setRating(score);

            //人均
            viewHolder.price_tv.setText(String.format("￥%s/人", merchant.average_cost));

            //标签
            viewHolder.tagLl.removeAllViews();
            // Tag rows wrap exactly as in the product branch: the same width estimate, the same
            // 200-dp row and the same attach-then-adjust order.
            int totalWidth = LocalDisplay.designedDP2px(200);
            int residueWidth = -1;

            if (merchant.in_tags != null && merchant.in_tags.size() > 0) {
                LinearLayout tagLine = null;
                for (HTTag tag : merchant.in_tags) {
                    int tagWidth = LocalDisplay.designedDP2px( (tag.name.length()*10+10+10+12));
                    residueWidth -= tagWidth;
                    if (residueWidth < 0) {
                        tagLine = new LinearLayout(mActivity);
                        tagLine.setOrientation(LinearLayout.HORIZONTAL);
                        viewHolder.tagLl.addView(tagLine);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tagLine.getLayoutParams();
                        layoutParams.setMargins(0, 5, 0, 0);
                        layoutParams.weight = -1;
                        tagLine.setLayoutParams(layoutParams);
                        residueWidth = totalWidth - tagWidth;
                    }
                    //新建一个tag
                    TextView tagTv = new TextView(mActivity);
                    tagLine.addView(tagTv);
                    tagTv.setPadding(LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1), LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tagTv.getLayoutParams();
                    layoutParams.setMargins(0, 0, LocalDisplay.designedDP2px(6), 0);
                    layoutParams.weight = -2;
                    tagTv.setLayoutParams(layoutParams);
                    tagTv.setText(tag.name);
                    tagTv.setTextColor(mActivity.getResources().getColor(R.color.ht_black));
                    tagTv.setTextSize(10);
                    tagTv.setBackgroundResource(R.drawable.tag_boder_gray);
                }
            }

            if(delete){
                viewHolder.delBox.setVisibility(View.VISIBLE);
                // Selection binding and tap toggling mirror the product branch, with the merchant
                // object as the key in checkedItems.
                bindDelBox(viewHolder.delBox, merchant);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.item_rl.getLayoutParams();
                layoutParams.setMargins(0, 0,  LocalDisplay.designedDP2px(-40), 0);
                viewHolder.item_rl.setLayoutParams(layoutParams);

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(viewHolder.delBox.isChecked()){
                            viewHolder.delBox.setChecked(false);
                        }else {
                            viewHolder.delBox.setChecked(true);
                        }
                    }
                });
            }else{
                viewHolder.delBox.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.item_rl.getLayoutParams();
                layoutParams.setMargins(0, 0,  LocalDisplay.designedDP2px(0), 0);
                viewHolder.item_rl.setLayoutParams(layoutParams);

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //UMeng

                        umengEvent.put("from_favorite_user", StringUtil.arg2String(merchant.supplier_id, merchant.supplier_name));
                        // Analytics use supplier_id and supplier_name, while the screen opened
                        // below is keyed on merchant_id.
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MERCHANT, "from_favorite_user", StringUtil.arg2String(merchant.supplier_id, merchant.supplier_name));
                        UmengEvent.postUmengEvent(UmengEvent.MERCHANT, umengEvent);

                        Intent productDetailIntent = new Intent(HiApplication.privarel, MerchantListActivity.class);
                        productDetailIntent.putExtra("merchant_id", merchant.merchant_id);
                        // The activity is started from the application context, which has no task
                        // of its own, so FLAG_ACTIVITY_NEW_TASK is required.
                        productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HiApplication.privarel.startActivity(productDetailIntent);

                    }
                });
            }


            //merchant 上的标签
            if (merchant.products_brief != null && merchant.products_brief.merchant_express != null && merchant.products_brief.merchant_express.size() > 0) {
                // Each brief list shows only its first entry; these three blocks test the same
                // conditions that descString uses, so a badge in the title matches a visible row
                // here.
                viewHolder.expressLl.setVisibility(View.VISIBLE);
                viewHolder.expressTv.setText(merchant.products_brief.merchant_express.get(0));
            } else {
                viewHolder.expressLl.setVisibility(View.GONE);
            }

            if (merchant.products_brief != null && merchant.products_brief.merchant_coupon != null && merchant.products_brief.merchant_coupon.size() > 0) {
                viewHolder.couponLl.setVisibility(View.VISIBLE);
                viewHolder.couponTv.setText(merchant.products_brief.merchant_coupon.get(0));
            } else {
                viewHolder.couponLl.setVisibility(View.GONE);
            }

            if (merchant.products_brief != null && merchant.products_brief.merchant_package != null && merchant.products_brief.merchant_package.size() > 0) {
                viewHolder.packageLl.setVisibility(View.VISIBLE);
                viewHolder.packageTv.setText(merchant.products_brief.merchant_package.get(0));
            } else {
                viewHolder.packageLl.setVisibility(View.GONE);
            }

            // This reads back the visibilities set just above, so it must stay after the three
            // blocks; moreLine and merchantFlag hide only when none of the express, coupon or
            // package rows is shown.
            if (viewHolder.packageLl.getVisibility() == View.GONE &&
                    viewHolder.expressLl.getVisibility() == View.GONE &&
                    viewHolder.couponLl.getVisibility() == View.GONE) {
                viewHolder.moreLine.setVisibility(View.GONE);
                viewHolder.merchantFlag.setVisibility(View.GONE);
            } else {
                viewHolder.moreLine.setVisibility(View.VISIBLE);
                viewHolder.merchantFlag.setVisibility(View.VISIBLE);
            }
        }

        /******************article*********************/
        else if (holder instanceof ArticleViewHolder) {

            final HtArticle article = (HtArticle) mList.get(position);
            ArticleViewHolder viewHolder = (ArticleViewHolder) holder;
            viewHolder.typeText.setText(article.getType());
            // Color.parseColor throws IllegalArgumentException for a string it does not recognise,
            // so getTypeColor needs to give a form such as #RRGGBB.
            viewHolder.typeText.setTextColor(Color.parseColor(article.getTypeColor()));
            viewHolder.titleImage.loadImage(article.head_image_url, LocalDisplay.designedDP2px(335), LocalDisplay.designedDP2px(195));
            viewHolder.info.setText(article.brief);
            viewHolder.title.setText(article.title);

            // getItemCount equals mList.size() here, since the list is non-null once binding
            // happens; only the last article shows the block spacer.
            if(position == getItemCount()-1){
                viewHolder.block.setVisibility(View.VISIBLE);
            }else{
                viewHolder.block.setVisibility(View.GONE);
            }

            // Articles take no part in delete mode: their checkbox is always hidden, and this
            // branch never checks the delete flag.
            viewHolder.cb.setVisibility(View.GONE);

            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //UMeng

                    umengEvent.put("from_article_list", StringUtil.arg2String(article.article_id, article.title));
                    // Unlike the other branches, this one uses the activity for Mixpanel and for
                    // starting the screen, though it still adds the NEW_TASK flag.
                    MixpanelHelper.getInstance(mActivity).track(UmengEvent.DISCOUNT, "from_article_list", StringUtil.arg2String(article.article_id, article.title));
                    UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);

                    Intent intent = new Intent(mActivity, ArticleDetailActivity.class);
                    intent.putExtra("article_id", article.article_id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * A null list counts as empty; RecyclerView only asks for types and bindings at positions
     * below this count.
     */
    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }


    /*定义卡片面*/
    public class NullViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the empty layout used for OTHER entries; nothing is bound to it.
         */
        public NullViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Caches the article card's views once per inflated layout; cb is looked up only so that
     * onBindViewHolder can hide it.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder{
        public TextView typeText;
        public HTImageView titleImage;
        public TextView info;
        public TextView title;
        public View block;
        public View view;
        public CheckBox cb;

        ArticleViewHolder(View mview) {
            super(mview);
            view = mview;
            typeText = (TextView) view.findViewById(R.id.type_word);
            titleImage = (HTImageView) view.findViewById(R.id.article_title_img);
            info = (TextView) view.findViewById(R.id.article_info);
            title = (TextView) view.findViewById(R.id.article_title);
            block = view.findViewById(R.id.block);
            cb =(CheckBox) view.findViewById(R.id.del_box);
        }
    }

    /**
     * Caches the merchant card's views once per inflated layout, so binding does no lookups;
     * several ids, such as product_title and product_cover_img, share their names with the product
     * layout.
     */
    public class MerchantViewHolder extends RecyclerView.ViewHolder{

        public View view;
        public View header;
        public View item_bottom;
        public RelativeLayout item_rl;
        public CheckBox delBox;
        public TextView distance_tv;
        public HTImageView coverImg;
        public TextView title;
        public TextView price_tv;
        public RatingBar merchant_list_item_rb;
        public TextView area_name_tv;
        public TextView rank_tv;
        public TextView rank_by_tv;
        public ImageView rank_iv;
        public LinearLayout tagLl;
        public LinearLayout location_ll;
        public LinearLayout expressLl;
        public LinearLayout couponLl;
        public LinearLayout packageLl;
        public TextView expressTv;
        public TextView couponTv;
        public TextView packageTv;
        public View moreLine;
        public TextView merchantFlag;

        MerchantViewHolder(View mView){
            super(mView);
            view = mView;
            header = mView.findViewById(R.id.item_header);
            item_bottom = mView.findViewById(R.id.item_bottom);
            item_rl =  (RelativeLayout) mView.findViewById(R.id.item_rl);
            delBox = (CheckBox) mView.findViewById(R.id.del_box);
            coverImg = (HTImageView) mView.findViewById(R.id.product_cover_img);
            title = (TextView) mView.findViewById(R.id.product_title);
            price_tv = (TextView) mView.findViewById(R.id.price_tv);
            tagLl = (LinearLayout) mView.findViewById(R.id.product_tags_ll);
            location_ll = (LinearLayout) mView.findViewById(R.id.location_ll);
            distance_tv = (TextView) mView.findViewById(R.id.distance_tv);
            merchant_list_item_rb = (RatingBar) mView.findViewById(R.id.merchant_list_item_rb);
            rank_iv = (ImageView) mView.findViewById(R.id.rank_iv);
            rank_tv = (TextView) mView.findViewById(R.id.rank_tv);
            rank_by_tv = (TextView) mView.findViewById(R.id.rank_by_tv);
            area_name_tv = (TextView) mView.findViewById(R.id.area_name_tv);
            expressLl = (LinearLayout) mView.findViewById(R.id.merchant_express);
            packageLl = (LinearLayout) mView.findViewById(R.id.merchant_package);
            couponLl = (LinearLayout) mView.findViewById(R.id.merchant_coupon);
            expressTv = (TextView) mView.findViewById(R.id.express_title);
            packageTv = (TextView) mView.findViewById(R.id.package_title);
            couponTv = (TextView) mView.findViewById(R.id.coupon_title);
            moreLine = mView.findViewById(R.id.more_line);
            merchantFlag = (TextView) mView.findViewById(R.id.merchant_flag);

        }
    }

    /**
     * Caches the product card's views once per inflated layout; binding only changes their content
     * and visibility.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder{
        public View view;
        public View header;
        public View item_bottom;
        public RelativeLayout item_rl;
        public CheckBox delBox;
        public HTImageView coverImg;
        public TextView flash_textView;
        public TextView title;
        public TextView saleNum;
        public TextView origPrice;
        public LinearLayout tagLl;
        public TextView price;
        public LinearLayout infoLl;
        public LinearLayout benefit_ll;
        public TextView benefit_tv;

        public RatingBar product_list_item_rb;

        ProductViewHolder(View mView) {
            super(mView);
            view = mView;
            header = mView.findViewById(R.id.item_header);
            item_bottom = mView.findViewById(R.id.item_bottom);
            item_rl = (RelativeLayout) mView.findViewById(R.id.item_rl);
            delBox = (CheckBox) mView.findViewById(R.id.del_box);
            coverImg = (HTImageView) mView.findViewById(R.id.product_cover_img);
            flash_textView = (TextView) mView.findViewById(R.id.flash_textView);
            title = (TextView) mView.findViewById(R.id.product_title);
            saleNum = (TextView) mView.findViewById(R.id.product_sale_num);
            origPrice = (TextView) mView.findViewById(R.id.orig_price);
            // The strike-through flag is ORed into the existing paint flags once per holder, so it
            // stays on through every rebind.
            origPrice.getPaint().setFlags(origPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tagLl = (LinearLayout) mView.findViewById(R.id.product_tags);
            price = (TextView) mView.findViewById(R.id.product_price);
            infoLl = (LinearLayout) mView.findViewById(R.id.product_info_ll);
            benefit_ll = (LinearLayout) mView.findViewById(R.id.benefit_ll);
            benefit_tv = (TextView) mView.findViewById(R.id.benefit_tv);

            product_list_item_rb = (RatingBar) mView.findViewById(R.id.product_list_item_rb);


        }
    }

    /**
     * Header and group title for String entries; only titleName is filled when the holder is
     * bound.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public  View header;
        public  TextView titleName;

        TitleViewHolder(View mView){
            super(mView);
            header = mView.findViewById(R.id.item_header);
            titleName = (TextView) mView.findViewById(R.id.product_list_group_description);
        }
    }

    /**
     * Restores the box from checkedItems, then attaches a listener that writes later changes back
     * into the set.
     */
    private void bindDelBox(CheckBox box, final Object item) {
        // The listener is removed first so that setChecked does not fire the listener left from
        // the item this recycled box showed before, which would add or remove that other item.
        box.setOnCheckedChangeListener(null);
        box.setChecked(checkedItems.contains(item));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedItems.add(item);
                } else {
                    checkedItems.remove(item);
                }
            }
        });
    }

    /*在商户名后追加标签图片，src 为 drawable 资源 id*/
    private String descString(String s, HtMerchant merchant) {
        // With no products_brief, the name is returned unchanged. Otherwise badges are appended in
        // express, coupon, package order; for a merchant with express and package entries, the
        // result is the name followed by two img tags holding the tag_express and tag_package ids.
        if (merchant.products_brief == null) {
            return s;
        }
        if (merchant.products_brief.merchant_express != null && merchant.products_brief.merchant_express.size() > 0) {
            s += " <img src='" + R.mipmap.tag_express + "'/>";//配送的标签
        }

        if (merchant.products_brief.merchant_coupon != null && merchant.products_brief.merchant_coupon.size() > 0) {
            s += " <img src='" + R.mipmap.tag_coupon + "'/>";//优惠的标签
        }
        if (merchant.products_brief.merchant_package != null && merchant.products_brief.merchant_package.size() > 0) {
            s += " <img src='" + R.mipmap.tag_package + "'/>";//套餐的标签
        }
        return s;
    }
    /**
     * Creates a new ImageGetter on each call. It parses src as an int resource id, as written by
     * descString, and sets 16×16 design-dp bounds, because Html draws each image at its drawable's
     * bounds. A src that is not an integer makes parseInt throw NumberFormatException.
     */
    public Html.ImageGetter getImageGetterInstance() {
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                int id = Integer.parseInt(source);
                Drawable d = mActivity.getResources().getDrawable(id);
                d.setBounds(0, 0, LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(16));
                return d;
            }
        };

        return imgGetter;
    }

}
