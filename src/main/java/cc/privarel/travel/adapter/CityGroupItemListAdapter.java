/*
 * Feeds a RecyclerView with the rows for one city group. Each entry of mList becomes either a
 * content card or, when the entry is a String, a single see-all tile. getItemViewType splits
 * entries by that String test. onCreateViewHolder then picks a layout from the view type plus
 * mGroup.type, or the hot-sale layouts when mType is 1000, and onBindViewHolder routes each holder
 * to the matching bind method. Each bind method fills the holder from a model cast out of mList
 * and attaches a click listener. Most listeners send an analytics event to both UmengEvent and
 * MixpanelHelper, when the needed fields are non-empty, before starting the target activity.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtArticle;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.city.activity.CityGroupGroupActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.ArticleGroupActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;
import cc.privarel.travel.view.home.activity.DiscountGroupActivity;
import cc.privarel.travel.view.home.activity.HotSaleGroupActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import in.srain.cube.util.LocalDisplay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Row kind comes from getItemViewType and group kind from mGroup.type (or mType). Together they
 * decide both the holder class and the bind method, so the two choices must stay in step.
 */
public class CityGroupItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate layouts, read colors and start most target screens; some listeners start
     * through HiApplication.privarel instead.
     */
    public Activity mActivity;
    public LayoutInflater mLayoutInflater;
    /**
     * This is the caller's list itself, not a copy. Entries may be a String (the see-all tile) or
     * a model whose class must match the group type, because the binders cast without checking.
     */
    public ArrayList<Object> mList;
    /**
     * Set only by the four-argument constructor. It is read for its type, ids and name whenever
     * mType is not 1000, and by most click listeners for analytics and intent extras.
     */
    private HTProductGroup mGroup;
    /**
     * Compared only against 1000, which selects the hot-sale layouts and bindHotSale; any other
     * value routes by mGroup.type.
     */
    private int mType;
    /**
     * Shared map reused by the discount and hot-sale item listeners. Each click overwrites the
     * single from_city key before posting, so the map never holds more than that entry. All other
     * listeners build a fresh local map.
     */
    protected Map<String, String> umengEvent;
    /**
     * These codes are matched against the String mGroup.type in both switches. A String switch
     * compares with equals, so any other value falls to default, and a null type throws
     * NullPointerException.
     */
    private final static String PRODUCT = "8";
    private final static String MERCHANT = "10";
    private final static String GROUP = "12";
    private final static String ARTICLE = "13";
    private final static String DISCOUNT = "14";

    /**
     * Only the ordinals are used, as view types: ONE (0) for model rows and ALL (1) for the String
     * see-all tile.
     */
    public enum ITEM_TYPE {
        ONE,
        ALL
    }

    /**
     * Constructor for group screens; umengEvent is created here so the shared listeners never see
     * a null map.
     */
    public CityGroupItemListAdapter(Activity activity, HTProductGroup group, ArrayList<Object> list, int type) {
        mList = list;
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
        mGroup = group;
        mType = type;
        umengEvent = new HashMap<String, String>();
    }

    /**
     * Leaves mGroup null, so it fits only mType 1000. With any other type, onCreateViewHolder
     * reads mGroup.type and throws.
     */
    public CityGroupItemListAdapter(Activity activity, ArrayList<Object> list, int type) {
        mList = list;
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
        mType = type;
        umengEvent = new HashMap<String, String>();
    }

    /**
     * A null list counts as empty, so no rows are shown. The other methods index mList directly
     * and are only called for positions below this count.
     */
    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }


    /**
     * Any String entry is treated as the see-all tile, whatever its text. For example, a list [p1,
     * p2, "more"] yields view types 0, 0, 1.
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = mList.get(position);
        if (obj instanceof String) {
            return ITEM_TYPE.ALL.ordinal();
        } else {
            return ITEM_TYPE.ONE.ordinal();
        }
    }

    /**
     * Inflates with attachToRoot false, so RecyclerView attaches each view itself.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Hot-sale mode reuses the product layouts: the String entry gets the more-product tile
        // and every model gets the product card.
        if (mType == 1000) {
            if (viewType == ITEM_TYPE.ALL.ordinal()) {
                holder = new MoreProductViewHolder(mLayoutInflater.inflate(R.layout.city_group_more_product_item, parent, false));
            } else {
                holder = new ProductViewHolder(mLayoutInflater.inflate(R.layout.city_group_product_item, parent, false));
            }
        } else {
            // PRODUCT and MERCHANT share the product card and the more-product tile. GROUP,
            // ARTICLE and DISCOUNT each have their own card but share the more-group tile.
            switch (mGroup.type) {
                case PRODUCT:
                    if (viewType == ITEM_TYPE.ALL.ordinal()) {
                        holder = new MoreProductViewHolder(mLayoutInflater.inflate(R.layout.city_group_more_product_item, parent, false));
                    } else {
                        holder = new ProductViewHolder(mLayoutInflater.inflate(R.layout.city_group_product_item, parent, false));
                    }
                    break;
                case MERCHANT:
                    if (viewType == ITEM_TYPE.ALL.ordinal()) {
                        holder = new MoreProductViewHolder(mLayoutInflater.inflate(R.layout.city_group_more_product_item, parent, false));
                    } else {
                        holder = new ProductViewHolder(mLayoutInflater.inflate(R.layout.city_group_product_item, parent, false));
                    }
                    break;
                case GROUP:
                    if (viewType == ITEM_TYPE.ALL.ordinal()) {
                        holder = new MoreProductGroupViewHolder(mLayoutInflater.inflate(R.layout.city_group_more_product_group_item, parent, false));
                    } else {
                        holder = new ProductGroupViewHolder(mLayoutInflater.inflate(R.layout.city_group_product_group_item, parent, false));
                    }
                    break;
                case ARTICLE:
                    if (viewType == ITEM_TYPE.ALL.ordinal()) {
                        holder = new MoreProductGroupViewHolder(mLayoutInflater.inflate(R.layout.city_group_more_product_group_item, parent, false));
                    } else {
                        holder = new ArticleGroupViewHolder(mLayoutInflater.inflate(R.layout.city_group_article_group_item, parent, false));
                    }
                    break;
                case DISCOUNT:
                    if (viewType == ITEM_TYPE.ALL.ordinal()) {
                        holder = new MoreProductGroupViewHolder(mLayoutInflater.inflate(R.layout.city_group_more_product_group_item, parent, false));
                    } else {
                        holder = new DiscountViewHolder(mLayoutInflater.inflate(R.layout.city_group_discount_item, parent, false));
                    }
                    break;
                // An unknown group type gets an empty layout for every row, and onBindViewHolder's
                // default branch binds nothing to it.
                default:
                    holder = new NullViewHolder(mLayoutInflater.inflate(R.layout.kong, parent, false));
                    break;
            }
        }
        return holder;
    }

    /**
     * Routes by the same mType and mGroup.type tests as onCreateViewHolder, so each binder gets
     * the holder class it casts to. Changing either value while holders are live would break that
     * pairing with a ClassCastException.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mType == 1000) {
            //热卖
            bindHotSale(holder, position);
        } else {
            switch (mGroup.type) {
                case PRODUCT:
                    //商品
                    bindProduct(holder, position);
                    break;
                case MERCHANT:
                    //商户
                    bindMerchant(holder, position);
                    break;
                case ARTICLE:
                    //专题
                    bindArticle(holder, position);
                    break;
                case GROUP:
                    //商品组
                    bindGroup(holder, position);
                    break;
                case DISCOUNT:
                    //打折信息
                    bindDiscount(holder, position);
                    break;
                // Rows of an unknown group type keep the empty NullViewHolder layout as inflated.
                default:
                    break;
            }
        }

    }

    /**
     * Binds a discount card from an HTDiscount entry. For the String entry it binds the tile that
     * opens DiscountGroupActivity.
     */
    private void bindDiscount(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof DiscountViewHolder) {
            final DiscountViewHolder viewHolder = (DiscountViewHolder) holder;
            final HTDiscount discount = (HTDiscount) mList.get(position);
            // Picks one of four bordered backgrounds by discount.type. For example, type 2 uses
            // the second border, while 0 or 7 fall to default.
            switch (discount.type) {
                case 1:
                    viewHolder.discount_view_ll.setBackgroundResource(R.drawable.discount_rough_boder_1);
                    break;
                case 2:
                    viewHolder.discount_view_ll.setBackgroundResource(R.drawable.discount_rough_boder_2);
                    break;
                case 3:
                    viewHolder.discount_view_ll.setBackgroundResource(R.drawable.discount_rough_boder_3);
                    break;
                case 4:
                    viewHolder.discount_view_ll.setBackgroundResource(R.drawable.discount_rough_boder_4);
                    break;
                // Types outside 1 to 4 reuse the third border, so a recycled card never keeps a
                // previous row's background.
                default:
                    viewHolder.discount_view_ll.setBackgroundResource(R.drawable.discount_rough_boder_3);
                    break;
            }
            viewHolder.cn_name_tv.setText(discount.cn_name);
            viewHolder.info_tv.setText(discount.discount_name);
            viewHolder.discount_logo_iv.loadImage(discount.merchant_image_url, LocalDisplay.designedDP2px(60), LocalDisplay.designedDP2px(60));
            // right_view shows only on the last row. Both branches run so a recycled holder does
            // not carry it over; with five rows, only position 4 shows it.
            if (position == mList.size() - 1) {
                viewHolder.right_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.right_view.setVisibility(View.GONE);
            }
            // The listener captures the discount bound now, and a rebind replaces it, so a click
            // opens the row currently shown.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent is built on the application context and flagged NEW_TASK, then
                    // started from mActivity.
                    Intent intent = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
                    intent.putExtra("discount_id", discount.discount_id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Writes into the shared umengEvent map without any emptiness check. The same
                    // combined value from StringUtil.arg2String goes to Mixpanel under the same
                    // key.
                    umengEvent.put("from_city", StringUtil.arg2String(discount.discount_id,discount.cn_name));
                    UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.DISCOUNT, "from_city", StringUtil.arg2String(discount.discount_id,discount.cn_name));
                    mActivity.startActivity(intent);
                }
            });
        } else {
            // Any holder that is not a DiscountViewHolder is cast to MoreProductGroupViewHolder,
            // which is what onCreateViewHolder creates for the String entry in discount groups.
            final MoreProductGroupViewHolder viewHolder = (MoreProductGroupViewHolder) holder;
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full discount list with no extras and no analytics event.
                    Intent info = new Intent(mActivity, DiscountGroupActivity.class);
                    mActivity.startActivity(info);
                }
            });
        }
    }

    /**
     * Binds a sub-group card from an HTProductGroup entry. The see-all tile opens
     * CityGroupGroupActivity for the parent mGroup.
     */
    private void bindGroup(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProductGroupViewHolder) {
            final ProductGroupViewHolder viewHolder = (ProductGroupViewHolder) holder;
            final HTProductGroup productGroup = (HTProductGroup) mList.get(position);
            // Cover images load at 205 by 100 design units; article cards use the same size.
            viewHolder.group_cover_iv.loadImage(productGroup.cover_image_url, LocalDisplay.designedDP2px(205), LocalDisplay.designedDP2px(100));
            if (position == mList.size() - 1) {
                viewHolder.right_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.right_view.setVisibility(View.GONE);
            }
            if (StringUtil.isNotEmpty(productGroup.name)) {
                viewHolder.group_name_tv.setVisibility(View.VISIBLE);
                viewHolder.group_name_tv.setText(productGroup.name);
            } else {
                // Both branches set visibility, because a reused holder may have been hidden by an
                // earlier item with an empty name.
                viewHolder.group_name_tv.setVisibility(View.GONE);
            }
            // brief follows the same show-or-hide rule as the name and fills the second text line.
            if (StringUtil.isNotEmpty(productGroup.brief)) {
                viewHolder.group_name_tv2.setVisibility(View.VISIBLE);
                viewHolder.group_name_tv2.setText(productGroup.brief);
            } else {
                viewHolder.group_name_tv2.setVisibility(View.GONE);
            }
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens TagsDetailActivity in group mode for the tapped sub-group, not for
                    // mGroup.
                    Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                    productGroupIntent.putExtra("goWhere", "group");
                    productGroupIntent.putExtra("group", productGroup);
                    // The same group is also stored in DataProvider under productGroupDetail,
                    // besides the intent extra, before the screen starts.
                    DataProvider.getInstance().put("productGroupDetail", productGroup);
                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The event describes the parent mGroup, not the tapped group. It is sent only
                    // when mGroup's city code, id and name are all non-empty, and navigation
                    // happens either way.
                    if (StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(mGroup.group_id)&&StringUtil.isNotEmpty(mGroup.name)) {
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_city", StringUtil.arg2String(mGroup.city_code,mGroup.group_id,mGroup.name));
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_city", StringUtil.arg2String(mGroup.city_code,mGroup.group_id,mGroup.name));

                    }
                    mActivity.startActivity(productGroupIntent);
                }
            });
        } else {
            final MoreProductGroupViewHolder viewHolder = (MoreProductGroupViewHolder) holder;
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the parent group's id and name so the next screen can load the full
                    // group.
                    Intent groupIntent = new Intent(mActivity, CityGroupGroupActivity.class);
                    groupIntent.putExtra("groupId", mGroup.group_id);
                    groupIntent.putExtra("groupName", mGroup.name);
                    // This event does not use the group id, so only the city code and name are
                    // checked.
                    if(StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(mGroup.name)){
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_city", StringUtil.arg2String(mGroup.city_code,mGroup.name));
                        UmengEvent.postUmengEvent(UmengEvent.GROUPS_GROUP, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.GROUPS_GROUP, "from_city", StringUtil.arg2String(mGroup.city_code,mGroup.name));

                    }

                    mActivity.startActivity(groupIntent);
                }
            });
        }
    }

    /**
     * Binds an article card from an HtArticle entry. The see-all tile opens ArticleGroupActivity.
     */
    private void bindArticle(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ArticleGroupViewHolder) {
            final ArticleGroupViewHolder viewHolder = (ArticleGroupViewHolder) holder;
            final HtArticle article = (HtArticle) mList.get(position);
            viewHolder.group_cover_iv.loadImage(article.cover_image_url, LocalDisplay.designedDP2px(205), LocalDisplay.designedDP2px(100));
            if (position == mList.size() - 1) {
                viewHolder.right_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.right_view.setVisibility(View.GONE);
            }
            // With an empty title the text is cleared, so the recycled view does not keep the
            // previous item's text.
            if (StringUtil.isNotEmpty(article.title)) {
                viewHolder.group_name_tv.setText(article.title);
            } else {
                viewHolder.group_name_tv.setText("");
            }
            // Chooses the tag icon by article.type. Types 1, 3 and 4 have their own icon; any
            // other type, including 2, reuses the first.
            switch (article.type) {
                case 1:
                    viewHolder.icon_iv.setImageResource(R.mipmap.city_article_tag_icon1);
                    break;
                case 3:
                    viewHolder.icon_iv.setImageResource(R.mipmap.city_article_tag_icon3);
                    break;
                case 4:
                    viewHolder.icon_iv.setImageResource(R.mipmap.city_article_tag_icon4);
                    break;
                default:
                    viewHolder.icon_iv.setImageResource(R.mipmap.city_article_tag_icon1);
                    break;
            }
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ArticleDetailActivity.class);
                    intent.putExtra("article_id", article.article_id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The Umeng event carries the group's city code and the article id, and it is
                    // skipped when either is empty.
                    if(StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(article.article_id)){
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_city", StringUtil.arg2String(mGroup.city_code,article.article_id));
                        UmengEvent.postUmengEvent(UmengEvent.ARTICLE, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ARTICLE, "from_city", StringUtil.arg2String(mGroup.city_code,mGroup.name));
                    }
                    mActivity.startActivity(intent);
                }
            });
        } else {
            final MoreProductGroupViewHolder viewHolder = (MoreProductGroupViewHolder) holder;
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list screen receives no extras; only the analytics event carries the
                    // group's city code and name.
                    Intent toMore = new Intent(mActivity, ArticleGroupActivity.class);
                    if(StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(mGroup.name)){
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_city", StringUtil.arg2String(mGroup.city_code, mGroup.name));
                        UmengEvent.postUmengEvent(UmengEvent.ARTICLE_GROUP, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ARTICLE_GROUP, "from_city", StringUtil.arg2String(mGroup.city_code, mGroup.name));
                    }
                    mActivity.startActivity(toMore);
                }
            });
        }
    }

    /**
     * Binds a merchant into the product card. The product-only parts are hidden: the hot-sale
     * badge, the advance frame and the original price.
     */
    private void bindMerchant(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProductViewHolder) {
            final ProductViewHolder viewHolder = (ProductViewHolder) holder;
            final HtMerchant merchant = (HtMerchant) mList.get(position);
            if (position == mList.size() - 1) {
                viewHolder.right_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.right_view.setVisibility(View.GONE);
            }
            viewHolder.hot_sale_number_tv.setVisibility(View.GONE);
            viewHolder.tomorrow_advance_fl.setVisibility(View.GONE);
            // Merchant covers load square at 130 design units, the same as product images.
            viewHolder.item_iv.loadImage(merchant.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));
            viewHolder.hot_sale_number_tv.setVisibility(View.GONE);
            viewHolder.name_tv.setText(merchant.name);
            // Places average_cost after the yen sign with the trailing suffix; for example, 120
            // becomes ¥120起. The price is drawn black here, while hot-sale cards draw it orange.
            viewHolder.price_tv.setText(String.format("¥%s起", merchant.average_cost));
            viewHolder.price_tv.setTextColor(mActivity.getResources().getColor(R.color.ht_black));
            viewHolder.orig_price_tv.setVisibility(View.GONE);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent merchantIntent = new Intent(HiApplication.privarel, MerchantListActivity.class);
                    merchantIntent.putExtra("merchant_id", merchant.merchant_id);
                    merchantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The event is sent only when the group's city code and name and the
                    // merchant's id and name are all non-empty. The four values are joined by
                    // StringUtil.arg2String.
                    if(StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(mGroup.name)&&StringUtil.isNotEmpty(merchant.merchant_id)&&StringUtil.isNotEmpty(merchant.name)){
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_product_group", StringUtil.arg2String(mGroup.city_code,mGroup.name,merchant.merchant_id,merchant.name));
                        UmengEvent.postUmengEvent(UmengEvent.MERCHANT, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MERCHANT, "from_product_group", StringUtil.arg2String(mGroup.city_code,mGroup.name,merchant.merchant_id,merchant.name));
                    }
                    // Started from the application context, which is why the intent carries
                    // FLAG_ACTIVITY_NEW_TASK; Android requires it for starts made outside an
                    // activity.
                    HiApplication.privarel.startActivity(merchantIntent);
                }
            });

        } else {
            // The merchant see-all tile opens TagsDetailActivity for the whole mGroup, like the
            // product tile but without the alias flag.
            final MoreProductViewHolder viewHolder = (MoreProductViewHolder) holder;
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                    productGroupIntent.putExtra("goWhere", "group");
                    productGroupIntent.putExtra("group", mGroup);
                    DataProvider.getInstance().put("productGroupDetail", mGroup);
                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(mGroup.name)){
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_city", StringUtil.arg2String(mGroup.city_code,mGroup.name));
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_city", StringUtil.arg2String(mGroup.city_code,mGroup.name));
                    }
                    mActivity.startActivity(productGroupIntent);
                }
            });

        }

    }

    /**
     * Binds a product card from an HTProduct entry. The see-all tile opens TagsDetailActivity for
     * mGroup with show_alias_name set.
     */
    private void bindProduct(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProductViewHolder) {
            final ProductViewHolder viewHolder = (ProductViewHolder) holder;
            final HTProduct product = (HTProduct) mList.get(position);
            if (position == mList.size() - 1) {
                viewHolder.right_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.right_view.setVisibility(View.GONE);
            }
            viewHolder.hot_sale_number_tv.setVisibility(View.GONE);
            viewHolder.tomorrow_advance_fl.setVisibility(View.GONE);
            viewHolder.item_iv.loadImage(product.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));
            viewHolder.hot_sale_number_tv.setVisibility(View.GONE);
            // alias_name is applied after name, so it wins when both are non-empty; a name A with
            // alias B shows B.
            if (StringUtil.isNotEmpty(product.name)) {
                viewHolder.name_tv.setText(product.name);
            }
            if (StringUtil.isNotEmpty(product.alias_name)) {
                viewHolder.name_tv.setText(product.alias_name);
            }
            // Reads product.show_prices.price, so show_prices must be set on every product entry.
            // The value uses the same ¥%s起 pattern as merchants.
            viewHolder.price_tv.setText(String.format("¥%s起", product.show_prices.price));
            viewHolder.price_tv.setTextColor(mActivity.getResources().getColor(R.color.ht_black));
            viewHolder.orig_price_tv.setVisibility(View.GONE);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event needs the group's city code and name plus product_id and
                    // product_name, all non-empty. The navigation call below runs regardless.
                    if (StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(mGroup.name)&&StringUtil.isNotEmpty(product.product_id)&&StringUtil.isNotEmpty(product.product_name)) {
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_product_group", StringUtil.arg2String(mGroup.city_code,mGroup.name,product.product_id,product.product_name));
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, "from_product_group", StringUtil.arg2String(mGroup.city_code,mGroup.name,product.product_id,product.product_name));
                    }
                    // Hands the product id and product.type to IntentHelper.goProductDetail
                    // instead of building an intent here.
                    IntentHelper.goProductDetail(product.product_id, product.type);
                }
            });
        } else {
            final MoreProductViewHolder viewHolder = (MoreProductViewHolder) holder;
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                    productGroupIntent.putExtra("goWhere", "group");
                    productGroupIntent.putExtra("group", mGroup);
                    // Only the product see-all tile sets show_alias_name.
                    productGroupIntent.putExtra("show_alias_name", true);
                    DataProvider.getInstance().put("productGroupDetail", mGroup);
                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(StringUtil.isNotEmpty(mGroup.city_code)&&StringUtil.isNotEmpty(mGroup.name)){
                        Map<String, String> umengEvent = new HashMap<String, String>();
                        umengEvent.put("from_city", StringUtil.arg2String(mGroup.city_code,mGroup.name));
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_city", StringUtil.arg2String(mGroup.city_code,mGroup.name));
                    }
                    mActivity.startActivity(productGroupIntent);
                }
            });
        }

    }

    /**
     * Hot-sale binding, used when mType is 1000. It never reads mGroup, so it works with the
     * three-argument constructor.
     */
    private void bindHotSale(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProductViewHolder) {
            final ProductViewHolder viewHolder = (ProductViewHolder) holder;
            final HTProduct product = (HTProduct) mList.get(position);
            if (position == mList.size() - 1) {
                viewHolder.right_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.right_view.setVisibility(View.GONE);
            }
            viewHolder.item_iv.loadImage(product.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));
            // A status equal to "3" shows the discount and stock badge. Any other status,
            // including null, shows the advance frame instead.
            if ("3".equals(product.status)) {
                viewHolder.hot_sale_number_tv.setVisibility(View.VISIBLE);
                viewHolder.tomorrow_advance_fl.setVisibility(View.GONE);
                // Both prices are parsed from strings, so a null or non-numeric value throws from
                // Float.parseFloat and aborts the bind.
                Float price = Float.parseFloat(product.show_prices.price);
                Float orig_price = Float.parseFloat(product.show_prices.orig_price);
                Float discount;
                // The discount is the price ratio on a ten-point scale; price 68 with original 100
                // gives 6.8. A zero original would give infinity or NaN, so the full-price value
                // 10 is used instead.
                if(orig_price!=0){
                    discount = (price / orig_price) * 10;
                }else{
                    discount = 10f;
                }
                // Rounds to a whole number half up: 6.8 gives 7 and 6.2 gives 6. The BigDecimal is
                // built from the float's exact binary value, so a ratio near .5 rounds by what is
                // actually stored.
                BigDecimal b = new BigDecimal(discount.floatValue()).setScale(0, BigDecimal.ROUND_HALF_UP);
                // Joins the rounded number and product.stock.all_stock_num in one badge; 7 and 20
                // give 7折 | 仅供20份. A null stock object throws here.
                viewHolder.hot_sale_number_tv.setText(String.format("%s折 | 仅供%s份", b, product.stock.all_stock_num));
            } else {
                viewHolder.hot_sale_number_tv.setVisibility(View.GONE);
                viewHolder.tomorrow_advance_fl.setVisibility(View.VISIBLE);
            }
            viewHolder.name_tv.setText(product.name);
            // Hot-sale prices omit the 起 suffix and are drawn orange, with the struck-through
            // original price shown beside them.
            viewHolder.price_tv.setText(String.format("¥%s", product.show_prices.price));
            viewHolder.price_tv.setTextColor(mActivity.getResources().getColor(R.color.ht_orange));
            viewHolder.orig_price_tv.setVisibility(View.VISIBLE);
            viewHolder.orig_price_tv.setText(String.format("¥%s", product.show_prices.orig_price));
            // The strike-through flag is added to the existing paint flags, so the other flags on
            // this recycled TextView's paint are kept; the strike-through is applied on every
            // bind.
            viewHolder.orig_price_tv.getPaint().setFlags(viewHolder.orig_price_tv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built and started on the application context with NEW_TASK. groupId and
                    // activity are passed as empty strings.
                    Intent productDetailIntent = new Intent(HiApplication.privarel, ProductDetailActivity.class);
                    productDetailIntent.putExtra("product_id", product.product_id);
                    productDetailIntent.putExtra("groupId", "");
                    productDetailIntent.putExtra("activity", "");
                    productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Reuses the shared umengEvent map. product_name alone is the from_city value,
                    // with no emptiness check.
                    umengEvent.put("from_city", product.product_name);
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT_HOT_SALE, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT_HOT_SALE, "from_city", product.product_name);
                    HiApplication.privarel.startActivity(productDetailIntent);
                }
            });
        } else {
            final MoreProductViewHolder viewHolder = (MoreProductViewHolder) holder;
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full hot-sale list with no extras or analytics.
                    Intent activityIntent = new Intent(HiApplication.privarel, HotSaleGroupActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiApplication.privarel.startActivity(activityIntent);
                }
            });
        }
    }

    /**
     * Holder for the product card used by hot-sale, product and merchant rows. Each binder sets
     * the visibility of the badge, the advance frame and the original price as it needs.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public HTImageView item_iv;
        public TextView name_tv;
        public TextView price_tv;
        public TextView orig_price_tv;
        public View right_view;
        public View view;
        public TextView hot_sale_number_tv;
        public FrameLayout tomorrow_advance_fl;

        /**
         * All child views are looked up once here, so binding does not search the view tree again.
         */
        public ProductViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            hot_sale_number_tv = (TextView) view.findViewById(R.id.hot_sale_number_tv);
            name_tv = (TextView) view.findViewById(R.id.name_tv);
            price_tv = (TextView) view.findViewById(R.id.price_tv);
            orig_price_tv = (TextView) view.findViewById(R.id.orig_price_tv);
            item_iv = (HTImageView) view.findViewById(R.id.item_iv);
            right_view = view.findViewById(R.id.right_view);
            tomorrow_advance_fl = (FrameLayout) view.findViewById(R.id.tomorrow_advance_fl);
        }
    }

    /**
     * See-all tile for hot-sale, product and merchant lists; only the root view is kept, for its
     * click listener.
     */
    public class MoreProductViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public MoreProductViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }

    /**
     * Sub-group card; each of its two text lines is hidden on its own when its text is empty.
     */
    public class ProductGroupViewHolder extends RecyclerView.ViewHolder {
        public HTImageView group_cover_iv;
        public TextView group_name_tv;
        public TextView group_name_tv2;
        public View right_view;
        public View view;

        public ProductGroupViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            group_cover_iv = (HTImageView) view.findViewById(R.id.group_cover_iv);
            group_name_tv = (TextView) view.findViewById(R.id.group_name_tv);
            group_name_tv2 = (TextView) view.findViewById(R.id.group_name_tv2);
            right_view = view.findViewById(R.id.right_view);
        }
    }

    /**
     * Article card: the same cover and name views as the group card, plus an icon for the article
     * type.
     */
    public class ArticleGroupViewHolder extends RecyclerView.ViewHolder {
        public HTImageView group_cover_iv;
        public TextView group_name_tv;
        public ImageView icon_iv;
        public View right_view;
        public View view;

        public ArticleGroupViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            group_cover_iv = (HTImageView) view.findViewById(R.id.group_cover_iv);
            group_name_tv = (TextView) view.findViewById(R.id.group_name_tv);
            right_view = view.findViewById(R.id.right_view);
            icon_iv = (ImageView) view.findViewById(R.id.icon_iv);
        }
    }

    /**
     * See-all tile for group, article and discount lists. It wraps a different layout from
     * MoreProductViewHolder but is bound the same way.
     */
    public class MoreProductGroupViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public MoreProductGroupViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }

    /**
     * Placeholder for unknown group types; it keeps no views because nothing is bound to it.
     */
    public class NullViewHolder extends RecyclerView.ViewHolder {

        public NullViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Discount card; discount_view_ll receives the type-dependent border background.
     */
    public class DiscountViewHolder extends RecyclerView.ViewHolder {
        public HTImageView discount_logo_iv;
        public TextView info_tv;
        public TextView cn_name_tv;
        public View right_view;
        public View view;
        public LinearLayout discount_view_ll;

        public DiscountViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            discount_view_ll = (LinearLayout) view.findViewById(R.id.discount_view_ll);
            discount_logo_iv = (HTImageView) view.findViewById(R.id.discount_logo_iv);
            right_view = view.findViewById(R.id.right_view);
            info_tv = (TextView) view.findViewById(R.id.info_tv);
            cn_name_tv = (TextView) view.findViewById(R.id.cn_name_tv);
        }
    }
}
