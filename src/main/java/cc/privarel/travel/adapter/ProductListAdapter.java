/*
 * Binds one mixed list of section titles (plain Strings), products, product groups, merchants and
 * filter lists into a single RecyclerView, and picks each row's layout from the runtime class of
 * its element. getItemViewType maps an element to an ITEM_TYPE ordinal, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder casts the element back and fills the holder.
 * changeDel switches product and merchant rows between navigating on tap and toggling a checkbox;
 * checked positions collect in checkPositionList and merchantCheckList. In normal mode a tap goes
 * through intentToProduct or intentToExpressCheckOut, which record an analytics source chosen by
 * the host activity before opening a detail screen.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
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
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.city.activity.MerchantsMapActivity;
import cc.privarel.travel.view.city.activity.ProductListMapActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.user.activity.UserFavListActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state sits in public fields. mList, delete, the flags and the two check lists are read on
 * every bind, so changing them takes effect only after a notify call.
 */
public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Elements may be String, HTProduct, HTProductGroup, HtMerchant or ArrayList. Position
     * matters: row 0 gets the headerH spacer and the last row gets extra bottom padding.
     */
    public ArrayList<Object> mList;
    public Context mContext;
    public LayoutInflater mLayoutInflater;

    /**
     * Raw pixel height given to the header view of row 0 in title, product and merchant rows;
     * unlike groupH it is not passed through designedDP2px.
     */
    public int headerH;
    /**
     * Height in designed dp of the city cover's block view, converted on bind; it stays 0 with the
     * first two-argument-shorter constructors that do not set it.
     */
    public int groupH;
    public int header = 85;
    /**
     * When true, product and merchant rows show a checkbox and a tap toggles it instead of
     * navigating.
     */
    public boolean delete = false;
    /**
     * Its only effect is in getItemViewType: products of type 9 get the LINE_PRODUCT layout only
     * when this is true.
     */
    public boolean mIsLineProductGroup = false;
    /**
     * When true, a product row's title shows alias_name in place of name if alias_name is not
     * empty.
     */
    public boolean show_alias_name = false;
    /**
     * Controls whether the city cover row shows and wires its map button.
     */
    public boolean mNeedMap;

    public Activity mActivity;
    /**
     * Adapter positions of checked product rows, stored as Integer objects; each bind restores a
     * checkbox from this list.
     */
    public List<Integer> checkPositionList;
    /**
     * Same as checkPositionList, but for merchant rows.
     */
    public List<Integer> merchantCheckList;
    /**
     * Replaced each time a TAG row is bound, so it refers to the adapter of the most recently
     * bound tag row.
     */
    public OwnedTagAdapter tagAdapter;

    /**
     * The ordinals double as the view type ints; getItemViewType and onCreateViewHolder both use
     * ordinal(), so reordering the constants keeps them in step.
     */
    public enum ITEM_TYPE {
        PRODUCT, LINE_PRODUCT, TITLE, CITY_COVER, MERCHANT, AREA, TAG
    };

    /**
     * Base constructor: groupH stays 0, header stays 85 and every boolean flag stays false. Each
     * overload below repeats this setup, including creating umengEvent, and adds one or two
     * settings.
     */
    public ProductListAdapter(Context context, ArrayList<Object> list, int headerH, Activity activity) {
        this.mContext = context;
        this.mList = list;
        this.headerH = headerH;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionList = new ArrayList<>();
        merchantCheckList = new ArrayList<>();
        umengEvent = new HashMap<>();
        mActivity = activity;
    }

    /**
     * Adds the designed-dp height for the city cover's block view.
     */
    public ProductListAdapter(Context context, ArrayList<Object> list, int headerH, Activity activity, int groupH) {
        this.mContext = context;
        this.mList = list;
        this.headerH = headerH;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionList = new ArrayList<>();
        merchantCheckList = new ArrayList<>();
        umengEvent = new HashMap<>();
        mActivity = activity;
        this.groupH = groupH;
    }

    /**
     * Adds an override for the header field's default of 85.
     */
    public ProductListAdapter(Context context, ArrayList<Object> list, int headerH, Activity activity, int groupH, int header) {
        this.mContext = context;
        this.mList = list;
        this.headerH = headerH;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionList = new ArrayList<>();
        merchantCheckList = new ArrayList<>();
        umengEvent = new HashMap<>();
        mActivity = activity;
        this.groupH = groupH;
        this.header = header;
    }

    /**
     * Adds the alias-name switch for product titles.
     */
    public ProductListAdapter(Context context, ArrayList<Object> list, int headerH, Activity activity, int groupH, boolean show_alias_name) {
        this.mContext = context;
        this.mList = list;
        this.headerH = headerH;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionList = new ArrayList<>();
        merchantCheckList = new ArrayList<>();
        this.show_alias_name = show_alias_name;
        umengEvent = new HashMap<>();
        mActivity = activity;
        this.groupH = groupH;
    }

    /**
     * Adds the map button switch for the cover row and the switch that lets type 9 products use
     * the line layout.
     */
    public ProductListAdapter(Context context, ArrayList<Object> list, int headerH, Activity activity, int groupH, boolean needMap, boolean isLineProductGroup) {
        this.mContext = context;
        this.mList = list;
        this.headerH = headerH;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionList = new ArrayList<>();
        merchantCheckList = new ArrayList<>();
        umengEvent = new HashMap<>();
        mActivity = activity;
        this.groupH = groupH;
        mNeedMap = needMap;
        mIsLineProductGroup = isLineProductGroup;
    }

    /**
     * notifyDataSetChanged rebinds every row, so checkbox visibility, item margins and click
     * listeners all switch at once; the check lists are not cleared.
     */
    public void changeDel(boolean d) {
        delete = d;
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list by reference, so later changes to it appear after the next notify. The
     * check lists keep their positions, which then index into the new list.
     */
    public void changeList(ArrayList<Object> list){
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so the other callbacks, which index mList directly, are
        // not reached until a list is set.
        return mList ==null ?0:mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 999 matches no ordinal, so an element of any other class reaches the final fallback
        // branch of onCreateViewHolder.
        int result = 999;
        if(mList.get(position) instanceof String){
            result = ITEM_TYPE.TITLE.ordinal();
        } else if (mList.get(position) instanceof HTProduct) {
            HTProduct product = (HTProduct) mList.get(position);
            // Type 9 gets the full-width line layout only inside a line product group; anywhere
            // else it renders like any other product.
            switch (product.type) {
                // type 9 is a line product
                case 9:
                    if (mIsLineProductGroup) {
                        result = ITEM_TYPE.LINE_PRODUCT.ordinal();
                    } else {
                        result = ITEM_TYPE.PRODUCT.ordinal();
                    }
                    break;
                default:
                    result = ITEM_TYPE.PRODUCT.ordinal();
                    break;
            }
        } else if(mList.get(position) instanceof HTProductGroup) {
            result = ITEM_TYPE.CITY_COVER.ordinal();
        } else if(mList.get(position) instanceof HtMerchant) {
            result = ITEM_TYPE.MERCHANT.ordinal();
        } else if(mList.get(position) instanceof ArrayList) {
            // A nested list is an area filter row when it holds the literal "all areas" or "all
            // cities" entry; any other nested list is a tag filter row.
            ArrayList list = (ArrayList<Object>)mList.get(position);
            if(list.contains("全部地区") || list.contains("全部城市"))
                result = ITEM_TYPE.AREA.ordinal();
            else
                result = ITEM_TYPE.TAG.ordinal();
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each ITEM_TYPE value is tested in turn, and anything that matches none of them,
        // including 999, builds a TagViewHolder. Area and tag rows share the adapter_filtrate
        // layout and differ only in the inner adapter set on bind.
        return viewType == ITEM_TYPE.TITLE.ordinal()?
                new TitleViewHolder(mLayoutInflater.inflate(R.layout.discount_list_group_item_view, viewGroup, false)):
                viewType == ITEM_TYPE.PRODUCT.ordinal()?
                new ProductViewHolder(mLayoutInflater.inflate(R.layout.product_item_viewholer, viewGroup, false)):
                viewType == ITEM_TYPE.LINE_PRODUCT.ordinal()?
                new LineProductViewHolder(mLayoutInflater.inflate(R.layout.country_recommend_line_item, viewGroup, false)):
                viewType == ITEM_TYPE.CITY_COVER.ordinal()?
                new CityGroupHolder(mLayoutInflater.inflate(R.layout.compontents_prodoct_group_header, viewGroup, false)):
                viewType == ITEM_TYPE.MERCHANT.ordinal()?
                new MerchantViewHolder(mLayoutInflater.inflate(R.layout.merchant_item_viewholer, viewGroup, false)):
                viewType == ITEM_TYPE.AREA.ordinal()?
                new AreaViewHolder(mLayoutInflater.inflate(R.layout.adapter_filtrate,viewGroup,false)):
                new TagViewHolder(mLayoutInflater.inflate(R.layout.adapter_filtrate,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Dispatches on holder class, which matches the view type chosen for this position, so
        // each branch can safely cast mList's element to the class getItemViewType found.
        if(viewHolder instanceof TitleViewHolder) {
            TitleViewHolder holder = (TitleViewHolder)viewHolder;
            String title = (String)mList.get(position);
            holder.titleName.setText(title);
            // Holders are recycled across positions, so every row resets the header height:
            // headerH at position 0, zero elsewhere.
            if(position == 0)
                holder.header.getLayoutParams().height = headerH;
            else
                holder.header.getLayoutParams().height = LocalDisplay.designedDP2px(0);
        } else if(viewHolder instanceof ProductViewHolder){
            final ProductViewHolder holder = (ProductViewHolder)viewHolder;
            if(position == 0)
                holder.header.getLayoutParams().height = headerH;
            else
                holder.header.getLayoutParams().height = LocalDisplay.designedDP2px(0);

            // Only the last row gets 30 designed dp of bottom space; other rows reset it to 0,
            // since a recycled holder may have been the last row before.
            if(position == mList.size()-1) {
                holder.item_bottom.getLayoutParams().height = LocalDisplay.designedDP2px(30);
            } else{
                holder.item_bottom.getLayoutParams().height = 0;
            }

            final HTProduct product = (HTProduct)mList.get(position);

            // The cover is requested at 130 by 130 designed dp, the same size as the merchant
            // cover.
            holder.coverImg.loadImage(product.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));
            if (product.isFlashShipping()) {
                holder.flash_textView.setVisibility(View.VISIBLE);
            } else {
                holder.flash_textView.setVisibility(View.GONE);
            }

            // The service level arrives as a string and is parsed to a float for the bar; a
            // missing comment_stat or an empty value shows a full 5.
            if(product.comment_stat!=null && StringUtil.isNotEmpty(product.comment_stat.avg_privarel_service_level)){
                float score = Float.parseFloat(product.comment_stat.avg_privarel_service_level);
                holder.product_list_item_rb.setRating(score);
            }else{
                holder.product_list_item_rb.setRating(5);
            }

            // The price strings are inserted as they are after a yuan sign, with no number
            // formatting.
            holder.price.setText(String.format("￥%s",product.show_prices.price));
            holder.origPrice.setText(String.format("￥%s", product.show_prices.orig_price));
            // Stroke width 1 with FILL_AND_STROKE thickens the glyphs for a bold look. This
            // changes the TextView's own paint, so it is reapplied on every bind.
            TextPaint tp = holder.title.getPaint();
            tp.setStrokeWidth(1);
            tp.setStyle(Paint.Style.FILL_AND_STROKE);
            holder.title.setText(product.name);
            // The name is set first and the alias overwrites it only when the switch is on and the
            // alias is not empty.
            if(show_alias_name && StringUtil.isNotEmpty(product.alias_name))
                holder.title.setText(product.alias_name);
            holder.saleNum.setText(String.format("已售（%s）", product.sale_num));

            if(StringUtil.isNotEmpty(product.benefit)){
                holder.benefit_ll.setVisibility(View.VISIBLE);
                holder.benefit_tv.setText(product.benefit);
            }else{
                holder.benefit_ll.setVisibility(View.GONE);
            }

            //添加标签
            holder.tagLl.removeAllViews();
            // Width budget for one row of tags: the screen width in pixels minus 185 designed dp.
            final int maxWidth = LocalDisplay.SCREEN_WIDTH_PIXELS-LocalDisplay.designedDP2px(185);
            // Starting at -1 makes the first tag always open a new row. The remaining width is
            // tracked here and goes below zero whenever the next label does not fit.
            int tmpWidth = -1;
            if(product.in_tags!=null && product.in_tags.size()>0) {
                LinearLayout lineLl = null;
                for (final HTTag tag : product.in_tags) {
                    // Label width is estimated as 10 designed dp per character plus 6. Worked
                    // example: if maxWidth is worth 190 units and each tag has 3 characters (36
                    // units), the remaining width runs 154, 118, 82, 46 and 10, and the sixth tag
                    // drives it to -26, which opens a second row starting again at 154.
                    int labelWidth = LocalDisplay.designedDP2px(tag.name.length() * 10 + 6);
                    tmpWidth = tmpWidth - labelWidth;
                    // A new horizontal row is added and the budget is reset to maxWidth minus this
                    // label. A label wider than maxWidth still gets a row of its own and pushes
                    // the next tag onto a new row.
                    if (tmpWidth < 0) {
                        lineLl = new LinearLayout(mContext);
                        lineLl.setOrientation(LinearLayout.HORIZONTAL);
                        holder.tagLl.addView(lineLl);
                        // This must follow addView: a view has no layout params until it is added,
                        // and the parent tagLl supplies LinearLayout params that this cast relies
                        // on.
                        LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) lineLl.getLayoutParams();
                        lineParams.setMargins(0, LocalDisplay.designedDP2px(6), 0, 0);
                        lineParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lineLl.setLayoutParams(lineParams);

                        tmpWidth = maxWidth - labelWidth;
                    }

                    TextView child = new TextView(mContext);
                    // The child is added before its params are read, for the same reason as the
                    // row above; lineLl is never null here because the first tag always creates
                    // it.
                    lineLl.addView(child);
                    child.setPadding(LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1), LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.setMargins(0, 0, LocalDisplay.designedDP2px(6), 0);
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    child.setLayoutParams(params);
                    child.setText(tag.name);
                    child.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                    child.setTextSize(10);
                    child.setBackgroundResource(R.drawable.tag_boder_gray);
                }
            }
            // Delete mode shows the checkbox and sets a -40 designed dp right margin on item_rl. A
            // tap then flips the checkbox, which fires the listener set by onCheckedProduct rather
            // than opening the product.
            if(delete){
                holder.delBox.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.item_rl.getLayoutParams();
                params.setMargins(0,0,LocalDisplay.designedDP2px(-40),0);
                holder.item_rl.setLayoutParams(params);

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(holder.delBox.isChecked())
                            holder.delBox.setChecked(false);
                        else
                            holder.delBox.setChecked(true);
                    }
                });
            }else {
                // Normal mode resets the margin to 0 and restores navigation, so a holder recycled
                // out of delete mode looks and acts like a fresh row.
                holder.delBox.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.item_rl.getLayoutParams();
                params.setMargins(0,0,LocalDisplay.designedDP2px(0),0);
                holder.item_rl.setLayoutParams(params);

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToProduct(product);
                    }
                });
            }
            // The tag carries the boxed position so the change listener can test list membership;
            // contains compares it by Integer equality.
            holder.delBox.setTag(position);
            // Restores the checked state for this position, since the recycled checkbox may still
            // hold another row's state.
            if(checkPositionList != null) {
                holder.delBox.setChecked(checkPositionList.contains(new Integer(position)));
            } else {
                holder.delBox.setChecked(false);
            }
            // Attaches a listener whose closure captures this position for adding to and removing
            // from checkPositionList.
            onCheckedProduct(holder,position);

        } else if (viewHolder instanceof LineProductViewHolder) {
            // Line product rows have no header spacer, bottom padding or delete-mode handling.
            LineProductViewHolder lineHolder = (LineProductViewHolder)viewHolder;
            final HTProduct product = (HTProduct)mList.get(position);
            // line_info must be present for any type 9 product shown in a line group, because its
            // fields are read without a null check.
            lineHolder.line_day_number.setText(product.line_info.tour_days);
            lineHolder.tour_cities.setText("/天  途径：" + product.line_info.tour_cities);
            lineHolder.line_name.setText(product.name);
            lineHolder.line_price.setText("￥" + product.show_prices.price);
            lineHolder.line_img.loadImage(product.cover_image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(116));

            // A single LayoutParams object is given to both the image and the text cover, so both
            // take the full screen width and a height of 116 dp.
            RelativeLayout.LayoutParams  rlp = new RelativeLayout.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS,LocalDisplay.dp2px(116));
            lineHolder.line_img.setLayoutParams(rlp);
            lineHolder.mTextCover.setLayoutParams(rlp);

            lineHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts through HiApplication.privarel with FLAG_ACTIVITY_NEW_TASK, which
                    // Android requires when the starting context is not an Activity. groupId and
                    // activity are passed as empty strings. This path skips intentToProduct, so no
                    // analytics event is posted.
                    Intent productDetailIntent = new Intent(HiApplication.privarel, ProductDetailActivity.class);
                    productDetailIntent.putExtra("product_id", product.product_id);
                    productDetailIntent.putExtra("groupId", "");
                    productDetailIntent.putExtra("activity", "");
                    productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiApplication.privarel.startActivity(productDetailIntent);
                }
            });
        } else if(viewHolder instanceof CityGroupHolder){
            // The cover row shows the group's name, brief and cover image.
            final HTProductGroup group = (HTProductGroup)mList.get(position);
            CityGroupHolder holder = (CityGroupHolder)viewHolder;
            holder.groupName.setText(group.name);
            holder.brief.setText(group.brief);
            holder.groupHeader.loadImage(group.cover_image_url);

            // Back finishes the host activity passed to the constructor.
            holder.back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.finish();
                }
            });
            // The map button is wired only when mNeedMap is set. A group type of "10" opens the
            // merchants map, any other type opens the product list map, and neither intent carries
            // extras.
            if(mNeedMap){
                holder.map.setVisibility(View.VISIBLE);
                holder.map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        if("10".equals(group.type)) {
                            intent =new Intent(mActivity, MerchantsMapActivity.class);
                        }else {
                            intent = new Intent(mActivity, ProductListMapActivity.class);
                        }
                        mActivity.startActivity(intent);
                    }
                });
            }else {
                holder.map.setVisibility(View.GONE);
            }
            // groupH is treated as designed dp here, unlike headerH.
            holder.block.getLayoutParams().height = LocalDisplay.designedDP2px(groupH);
        } else if(viewHolder instanceof MerchantViewHolder){
            // Merchant rows follow the product row layout, with their own check list and tap
            // target.
            final HtMerchant  merchant = (HtMerchant)mList.get(position);
            final MerchantViewHolder holder = (MerchantViewHolder)viewHolder;
            // The non-first header height is a literal 0 here, not a converted value.
            if(position == 0)
                holder.header.getLayoutParams().height = headerH;
            else
                holder.header.getLayoutParams().height = 0;

            if(position == mList.size()-1) {
                holder.item_bottom.getLayoutParams().height = LocalDisplay.designedDP2px(30);
            } else{
                holder.item_bottom.getLayoutParams().height = 0;
            }

            //商家封面
            if(merchant.cover_image!=null) {
                // cover_image is preferred at 130 designed dp; otherwise the first gallery image
                // loads at 65. With neither, no load is issued for this bind.
                holder.coverImg.loadImage(merchant.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));
            }else if(merchant.images!=null && merchant.images.size()>0){
                holder.coverImg.loadImage(merchant.images.get(0).image_url,LocalDisplay.designedDP2px(65),LocalDisplay.designedDP2px(65));
            }

            // The location block shows only when the area and its Chinese name are both present.
            if(merchant.area!=null && merchant.area.cn_name!=null){
                holder.location_ll.setVisibility(View.VISIBLE);
                holder.area_name_tv.setText(merchant.area.cn_name);
            }else{
                holder.location_ll.setVisibility(View.GONE);
            }

            // Distance text comes from getDistance only when the merchant flags it; otherwise it
            // is cleared so a recycled row shows nothing.
            if(merchant.showDistanceBetweenMe){
                holder.distance_tv.setText(getDistance(merchant.distanceBetweenMe));
            }else {
                holder.distance_tv.setText("");
            }

            TextPaint tp = holder.title.getPaint();
            tp.setStrokeWidth(1);
            tp.setStyle(Paint.Style.FILL_AND_STROKE);
            // descString builds HTML with icon tags, and the image getter turns each tag into a 16
            // designed dp drawable placed inline after the name.
            holder.title.setText(Html.fromHtml(descString(merchant.name, merchant),getImageGetterInstance(), null));

            // Without privarel_rate the bar shows 5; non-numeric text throws during binding.
            if(StringUtil.isNotEmpty(merchant.privarel_rate)){
                float score = Float.parseFloat(merchant.privarel_rate);
                holder.merchant_list_item_rb.setRating(score);
            }else{
                holder.merchant_list_item_rb.setRating(5);
            }
            // Average cost is shown per person after a yuan sign, using the raw value.
            holder.price_tv.setText(String.format("￥%s/人",merchant.average_cost));

            //添加标签
            holder.tagLl.removeAllViews();
            // Tags wrap with the same width estimate as product rows; see the worked example
            // there.
            final int maxWidth = LocalDisplay.SCREEN_WIDTH_PIXELS-LocalDisplay.designedDP2px(185);
            int tmpWidth = -1;
            if(merchant.in_tags!=null && merchant.in_tags.size()>0) {
                LinearLayout lineLl = null;
                for (final HTTag tag : merchant.in_tags) {
                    int labelWidth = LocalDisplay.designedDP2px(tag.name.length() * 10 + 6);
                    tmpWidth = tmpWidth - labelWidth;
                    if (tmpWidth < 0) {
                        lineLl = new LinearLayout(mContext);
                        lineLl.setOrientation(LinearLayout.HORIZONTAL);
                        holder.tagLl.addView(lineLl);
                        LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) lineLl.getLayoutParams();
                        lineParams.setMargins(0, LocalDisplay.designedDP2px(6), 0, 0);
                        lineParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lineLl.setLayoutParams(lineParams);

                        tmpWidth = maxWidth - labelWidth;
                    }

                    TextView child = new TextView(mContext);
                    lineLl.addView(child);
                    child.setPadding(LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1), LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.setMargins(0, 0, LocalDisplay.designedDP2px(6), 0);
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    child.setLayoutParams(params);
                    child.setText(tag.name);
                    child.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                    child.setTextSize(10);
                    child.setBackgroundResource(R.drawable.tag_boder_gray);
                }
            }

            // Delete mode here mirrors product rows; in normal mode a tap opens the merchant list
            // via intentToExpressCheckOut.
            if(delete){
                holder.delBox.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.item_rl.getLayoutParams();
                params.setMargins(0,0,LocalDisplay.designedDP2px(-40),0);
                holder.item_rl.setLayoutParams(params);

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(holder.delBox.isChecked())
                            holder.delBox.setChecked(false);
                        else
                            holder.delBox.setChecked(true);
                    }
                });
            }else {
                holder.delBox.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.item_rl.getLayoutParams();
                params.setMargins(0,0,LocalDisplay.designedDP2px(0),0);
                holder.item_rl.setLayoutParams(params);

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToExpressCheckOut(merchant);
                    }
                });
            }
            // Same restore-then-listen order as product rows, using merchantCheckList.
            holder.delBox.setTag(position);
            if(merchantCheckList != null) {
                holder.delBox.setChecked(merchantCheckList.contains(new Integer(position)));
            } else {
                holder.delBox.setChecked(false);
            }
            onCheckedMerchant(holder,position);

            // Each offer block shows only the first entry of its list, and a null products_brief
            // hides all three blocks.
            if(merchant.products_brief!=null && merchant.products_brief.merchant_express!=null && merchant.products_brief.merchant_express.size()>0){
                holder.expressLl.setVisibility(View.VISIBLE);
                holder.expressTv.setText(merchant.products_brief.merchant_express.get(0));
            }else{
                holder.expressLl.setVisibility(View.GONE);
            }

            if(merchant.products_brief!=null && merchant.products_brief.merchant_coupon!=null && merchant.products_brief.merchant_coupon.size()>0){
                holder.couponLl.setVisibility(View.VISIBLE);
                holder.couponTv.setText(merchant.products_brief.merchant_coupon.get(0));
            }else{
                holder.couponLl.setVisibility(View.GONE);
            }

            if(merchant.products_brief!=null && merchant.products_brief.merchant_package!=null && merchant.products_brief.merchant_package.size()>0){
                holder.packageLl.setVisibility(View.VISIBLE);
                holder.packageTv.setText(merchant.products_brief.merchant_package.get(0));
            }else{
                holder.packageLl.setVisibility(View.GONE);
            }
            // This must run after the three blocks above set their visibility: the divider and
            // flag are hidden only when express, coupon and package are all hidden.
            if(holder.packageLl.getVisibility() == View.GONE && holder.expressLl.getVisibility() == View.GONE&& holder.couponLl.getVisibility() == View.GONE){
                holder.moreLine.setVisibility(View.GONE);
                holder.merchantFlag.setVisibility(View.GONE);
            }else{
                holder.moreLine.setVisibility(View.VISIBLE);
                holder.merchantFlag.setVisibility(View.VISIBLE);
            }
        } else if (viewHolder instanceof AreaViewHolder) {
            ((AreaViewHolder) viewHolder).recycler.setAdapter(new OwnedAreaAdapter(mContext, (ArrayList<Object>) mList.get(position), mActivity));
        } else if (viewHolder instanceof TagViewHolder) {
            // A new inner adapter is built on every bind and also stored in tagAdapter.
            tagAdapter = new OwnedTagAdapter(mContext, (ArrayList<Object>) mList.get(position), mActivity);
            ((TagViewHolder) viewHolder).recycler.setAdapter(tagAdapter);
        }
    }

    /**
     * One map is shared by both navigation methods. Each tap puts one source key before posting,
     * and keys from earlier taps are not removed here.
     */
    protected Map<String,String> umengEvent;

    /**
     * The source key depends on the host: TagsDetailActivity gives from_group when goWhere is
     * "group" and from_favorite otherwise, UserFavListActivity gives from_favorite_user, and any
     * other host adds no key. Each value is built by StringUtil.arg2String from the product id and
     * name.
     */
    public void intentToProduct(HTProduct product) {
        if(mActivity instanceof TagsDetailActivity) {
            if("group".equals(((TagsDetailActivity) mActivity).goWhere)) {
                umengEvent.put("from_group", StringUtil.arg2String(product.product_id,product.name));
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTMORE,"from_group", StringUtil.arg2String(product.product_id, product.name));
            }else {
                umengEvent.put("from_favorite",StringUtil.arg2String(product.product_id,product.name));
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTMORE,"from_favorite",StringUtil.arg2String(product.product_id,product.name));
            }
        }else if(mActivity instanceof UserFavListActivity) {
            umengEvent.put("from_favorite_user",StringUtil.arg2String(product.product_id,product.name));
            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTMORE,"from_favorite_user",StringUtil.arg2String(product.product_id,product.name));
        }

        // The Umeng event is posted before navigating; IntentHelper receives the product type as
        // well as its id.
        UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE, umengEvent);
        IntentHelper.goProductDetail(product.product_id, product.type);
    }

    /**
     * The intent carries merchant_id, but the analytics values use supplier_id and supplier_name.
     * The branches choose keys the same way as intentToProduct.
     */
    public void intentToExpressCheckOut(HtMerchant merchant) {
        Intent productDetailIntent = new Intent(HiApplication.privarel, MerchantListActivity.class);
        productDetailIntent.putExtra("merchant_id", merchant.merchant_id);
        productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(mActivity instanceof TagsDetailActivity) {
            if("group".equals(((TagsDetailActivity) mActivity).goWhere)) {
                umengEvent.put("from_group", StringUtil.arg2String(merchant.supplier_id,merchant.supplier_name));
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MERCHANT,"from_group", StringUtil.arg2String(merchant.supplier_id,merchant.supplier_name));
            }else {
                umengEvent.put("from_favorite",StringUtil.arg2String(merchant.supplier_id,merchant.supplier_name));
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MERCHANT,"from_favorite",StringUtil.arg2String(merchant.supplier_id,merchant.supplier_name));
            }
        }else if(mActivity instanceof UserFavListActivity) {
            umengEvent.put("from_favorite_user",StringUtil.arg2String(merchant.supplier_id,merchant.supplier_name));
            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MERCHANT,"from_favorite_user",StringUtil.arg2String(merchant.supplier_id,merchant.supplier_name));
        }

        UmengEvent.postUmengEvent(UmengEvent.MERCHANT,umengEvent);
        // Starts through HiApplication.privarel, hence the new-task flag added above.
        HiApplication.privarel.startActivity(productDetailIntent);
    }

    /**
     * Holds the title text and the header spacer that only row 0 expands.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public View header;
        public TextView titleName;
        TitleViewHolder(View mView) {
            super(mView);
            header = mView.findViewById(R.id.item_header);
            titleName = (TextView) mView.findViewById(R.id.product_list_group_description);
        }
    }

    /**
     * Holds the views of the full-width line product card.
     */
    public class LineProductViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public HTImageView line_img;
        public TextView line_day_number;
        public TextView tour_cities;
        public TextView line_name;
        public TextView line_price;
        public TextView line_title;
        public LinearLayout mTextCover;

        public LineProductViewHolder(View itemView) {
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
     * Caches view lookups for a product row. delBox and item_rl are what delete mode toggles and
     * shifts.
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
            // The strike-through flag is set once per holder; no bind clears it, so it survives
            // recycling.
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
     * Holds the cover image, texts, the back and map buttons, and the block view sized from
     * groupH.
     */
    public class CityGroupHolder extends RecyclerView.ViewHolder {
        public HTImageView groupHeader;
        public TextView brief;
        public TextView groupName;
        public RelativeLayout back;
        public RelativeLayout map;
        public View block;

        CityGroupHolder(View mView) {
            super(mView);
            groupHeader = (HTImageView) mView.findViewById(R.id.city_activity_group_cover);
            brief = (TextView) mView.findViewById(R.id.city_activity_group_brief);
            groupName = (TextView) mView.findViewById(R.id.city_activity_group_name);
            back = (RelativeLayout) mView.findViewById(R.id.back_btn);
            map = (RelativeLayout) mView.findViewById(R.id.map_btn);
            block = mView.findViewById(R.id.group_block);
        }
    }

    /**
     * Caches view lookups for a merchant row, including the three offer blocks and their shared
     * divider and flag.
     */
    public class MerchantViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public View header;
        public View item_bottom;
        public RelativeLayout item_rl;
        public CheckBox delBox;
        public HTImageView coverImg;
        public TextView title;
        public TextView price_tv;
        public LinearLayout tagLl;
        public LinearLayout location_ll;
        public TextView distance_tv;

        public RatingBar merchant_list_item_rb;
        public ImageView rank_iv;
        public TextView rank_tv;
        public TextView rank_by_tv;
        public TextView area_name_tv;

        public LinearLayout expressLl;
        public LinearLayout packageLl;
        public LinearLayout couponLl;
        public TextView expressTv;
        public TextView packageTv;
        public TextView couponTv;
        public View moreLine;
        public TextView merchantFlag;

        MerchantViewHolder(View mView) {
            super(mView);
            view = mView;
            header = mView.findViewById(R.id.item_header);
            item_bottom = mView.findViewById(R.id.item_bottom);
            item_rl = (RelativeLayout) mView.findViewById(R.id.item_rl);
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
     * A horizontal layout manager is set once per holder; a new adapter is set on each bind.
     */
    public class AreaViewHolder extends RecyclerView.ViewHolder{
        public RecyclerView recycler;
        public AreaViewHolder(View itemView){
            super(itemView);
            recycler = (RecyclerView) itemView.findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * Same as AreaViewHolder, with the tag adapter set on bind.
     */
    public class TagViewHolder extends RecyclerView.ViewHolder{
        public RecyclerView recycler;
        public TagViewHolder(View itemView){
            super(itemView);
            recycler = (RecyclerView)itemView.findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL, false));
        }
    }
    
    /**
     * Checking adds the position once; unchecking removes it. new Integer makes remove take the
     * Object overload, not the index one: with list [3, 7], removing position 3 leaves [7], where
     * remove(3) by index would go out of bounds.
     */
    private void onCheckedProduct(final ProductViewHolder viewHolder, final  int position) {
        viewHolder.delBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if(!checkPositionList.contains(viewHolder.delBox.getTag())) {
                        checkPositionList.add(new Integer(position));
                    }
                } else {
                    if(checkPositionList.contains(viewHolder.delBox.getTag())) {
                        checkPositionList.remove(new Integer(position));
                    }
                }
            }
        });
    }

    /**
     * Same add-once and remove-by-value logic as onCheckedProduct, applied to merchantCheckList.
     */
    private void onCheckedMerchant(final MerchantViewHolder viewHolder, final  int position) {
        viewHolder.delBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if(!merchantCheckList.contains(viewHolder.delBox.getTag())) {
                        merchantCheckList.add(new Integer(position));
                    }
                } else {
                    if(merchantCheckList.contains(viewHolder.delBox.getTag())) {
                        merchantCheckList.remove(new Integer(position));
                    }
                }
            }
        });
    }

    // appends inline icons (drawable resource ids) for express, coupon and package offers
    private String descString(String name, HtMerchant merchant) {
        // Icons are appended in the order express, coupon, package, each after a space. A merchant
        // with express and package offers gets the name followed by two img tags, and only a list
        // that is present and not empty adds a tag.
        String desStr = name;
        if(merchant.products_brief!=null&&merchant.products_brief.merchant_express!=null&&merchant.products_brief.merchant_express.size()>0){
            desStr = desStr + " <img src='" + R.mipmap.tag_express + "'/>";
        }
        if(merchant.products_brief!=null&&merchant.products_brief.merchant_coupon!=null&&merchant.products_brief.merchant_coupon.size()>0){
            desStr = desStr + " <img src='" + R.mipmap.tag_coupon + "'/>";
        }
        if(merchant.products_brief!=null&&merchant.products_brief.merchant_package!=null&&merchant.products_brief.merchant_package.size()>0){
            desStr = desStr + " <img src='" + R.mipmap.tag_package + "'/>";
        }
        return desStr;
    }

    /**
     * Each call returns a new getter. Html.fromHtml passes it every img src, which descString
     * wrote as a decimal resource id, so parseInt recovers the id. setBounds is needed because a
     * drawable is drawn within its bounds, which are zero until set.
     */
    public Html.ImageGetter getImageGetterInstance() {
        Html.ImageGetter imgGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                int id = Integer.parseInt(source);
                Drawable d = mActivity.getResources().getDrawable(id);
                d.setBounds(0, 0, LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(16));
                return d;
            }
        } ;
        return imgGetter;
    }

    /**
     * Input is in meters. Values above 10000 are shown in whole kilometers and all others in whole
     * meters, truncated: 12345.6 gives "12km", exactly 10000 gives "10000m", and 850.9 gives
     * "850m".
     */
    private String getDistance(float distanceBetweenMe){
        String distance = "";
        if(distanceBetweenMe > 10000){
            distance = (int)(distanceBetweenMe/1000) + "km";
        }else{
            distance = (int)distanceBetweenMe +"m";
        }
        return distance;
    }
}
