/*
 * Renders a mixed home-screen list whose entries are plain objects: a list of HtRecommend becomes
 * a banner, a list of HTDestinationGroup becomes a destination strip, and HTProductGroup and
 * HTProduct entries become section headings and product cards. getItemViewType picks a type from
 * each entry's class, and onCreateViewHolder inflates one layout per type. onBindViewHolder then
 * dispatches on the holder's class to a bind method that reads the same entry from mList again.
 * Taps open web pages, activity screens, destination lists or product details, and some of them
 * pass data to the next screen through the DataProvider singleton. The banner uses an inner
 * PagerAdapter that cycles through its images as the user pages forward.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.models.HTDestinationGroup;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtRecommend;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.home.activity.DestinationGroupActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFirstTabAdapter extends RecyclerView.Adapter {

    /**
     * Held as passed in, not copied; every bind reads entries by position, so a caller that
     * changes this list must notify the adapter before the RecyclerView binds again.
     */
    public List<Object> mList;
    public LayoutInflater mLayoutInflater;
    public Activity mActivity;
    /**
     * One map is reused for every product click; each click writes the same key again and posts
     * the map.
     */
    protected Map<String, String> umengEvent;

    /**
     * The view-type ints are the ordinals of these constants, and getItemViewType and
     * onCreateViewHolder both go through ordinal(), so the two stay in step whatever the order.
     */
    public enum ITEM_TYPE {
        BANNER,
        DESTINATION,
        group,
        product,
        UNKNOWN
    }


    public HomeFirstTabAdapter(List<Object> list
            , Activity activity) {
        mList = list;
        this.mActivity = activity;
        // Inflation uses the application context, while the activity itself is kept for building
        // banner image and dot views and for starting DestinationGroupActivity.
        mLayoutInflater = LayoutInflater.from(activity.getApplicationContext());
        umengEvent = new HashMap<>();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = mList.get(position);

        // A List entry is classified by its first element only, so [HtRecommend, HtRecommend] is
        // BANNER; an empty list, or one that starts with any other class, falls through to
        // UNKNOWN.
        if (object instanceof List ){
            List listObject =  (List)object;
            if (listObject.size() > 0) {
                Object object1 = listObject.get(0);
                if (object1 instanceof HtRecommend) {
                    return ITEM_TYPE.BANNER.ordinal();
                } else if (object1 instanceof HTDestinationGroup) {
                    return ITEM_TYPE.DESTINATION.ordinal();
                }
            }
        } else if (object instanceof HTProductGroup){
            return ITEM_TYPE.group.ordinal();
        } else if (object instanceof HTProduct){
            return ITEM_TYPE.product.ordinal();
        }
        // Also reached for null entries and for any other class; UNKNOWN items get the placeholder
        // holder, which onBindViewHolder leaves unbound.
        return ITEM_TYPE.UNKNOWN.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.group.ordinal()) {
            return new GroupViewHolder(mLayoutInflater.inflate(R.layout.home_item_group, parent, false));
        }
        if (viewType == ITEM_TYPE.product.ordinal()) {
            return new ProductViewHolder(mLayoutInflater.inflate(R.layout.home_item_product, parent, false));
        }

        if (viewType == ITEM_TYPE.BANNER.ordinal()) {
            return new BannerViewHolder(mLayoutInflater.inflate(R.layout.home_first_tab_banner_item, parent, false));
        }

        if (viewType == ITEM_TYPE.DESTINATION.ordinal()) {
            return new DestinationGroupViewHolder(mLayoutInflater.inflate(R.layout.home_first_tab_destination_item, parent, false));
        }

        // Fallback for UNKNOWN: an empty placeholder layout with no views looked up.
        return new OtherViewHolder(mLayoutInflater.inflate(R.layout.kong, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Dispatch is by holder class, which follows the view type chosen for the same position;
        // OtherViewHolder matches no branch and is left as inflated.
        if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            bindBannerViewHolder(bannerViewHolder, position);
        } else if (holder instanceof DestinationGroupViewHolder){
            DestinationGroupViewHolder destinationGroupViewHolder = (DestinationGroupViewHolder) holder;
            bindDestinationGroupViewHolder(destinationGroupViewHolder, position);
        }else if (holder instanceof GroupViewHolder) {
            bindGroup(holder, position);
        } else if (holder instanceof ProductViewHolder) {
            bindProduct(holder, position);
        }
    }


    /**
     * Shows up to three destination groups side by side, each with a cover, name, brief and price,
     * plus a link to the full list. The branch is chosen by size: 1 fills slot one, 2 fills slots
     * one and two, and any larger size fills all three from the first three items, so a list of
     * five shows items 0 to 2 only. Holders are recycled, so every branch sets the visibility of
     * all three slots; unused slots are INVISIBLE rather than GONE, so they still take up their
     * space in the row.
     */
    private  void bindDestinationGroupViewHolder(DestinationGroupViewHolder viewHolder, int position){
        final List<HTDestinationGroup> destination_groups = (List<HTDestinationGroup>) mList.get(position);
        if (destination_groups != null){
            viewHolder.view.setVisibility(View.VISIBLE);

            if (destination_groups.size() == 1){
                viewHolder.destination_item1_ll.setVisibility(View.VISIBLE);
                viewHolder.destination_item2_ll.setVisibility(View.INVISIBLE);
                viewHolder.destination_item3_ll.setVisibility(View.INVISIBLE);
                final HTDestinationGroup group1 = destination_groups.get(0);
                // The cover size comes from the row height with integer division before the
                // multiply: a height of 260 gives 260/13*22 = 440 by 260, and a height of 100
                // gives 7*22 = 154 rather than 169. Before the row has been laid out, getHeight()
                // returns 0, so both sizes passed are 0.
                viewHolder.destination_item1_iv.loadImage(group1.cover_image_url, viewHolder.view.getHeight()/13*22
                        , viewHolder.view.getHeight());
                viewHolder.destination_item1_name.setText(group1.name);
                viewHolder.destination_item1_brief.setText(group1.brief);
                viewHolder.destination_item1_description.setText(group1.destination_price);
                viewHolder.destination_item1_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goDestionList(group1);
                    }
                });
            } else if (destination_groups.size() == 2){
                viewHolder.destination_item1_ll.setVisibility(View.VISIBLE);
                viewHolder.destination_item2_ll.setVisibility(View.VISIBLE);
                viewHolder.destination_item3_ll.setVisibility(View.INVISIBLE);
                final HTDestinationGroup group1 = destination_groups.get(0);
                final HTDestinationGroup group2 = destination_groups.get(1);

                viewHolder.destination_item1_iv.loadImage(group1.cover_image_url, viewHolder.view.getHeight()/13*22
                        , viewHolder.view.getHeight());
                viewHolder.destination_item2_iv.loadImage(group2.cover_image_url, viewHolder.view.getHeight()/13*22
                        , viewHolder.view.getHeight());

                viewHolder.destination_item1_name.setText(group1.name);
                viewHolder.destination_item1_brief.setText(group1.brief);
                viewHolder.destination_item1_description.setText(group1.destination_price);
                viewHolder.destination_item1_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goDestionList(group1);
                    }
                });
                viewHolder.destination_item2_name.setText(group2.name);
                viewHolder.destination_item2_brief.setText(group2.brief);
                viewHolder.destination_item2_description.setText(group2.destination_price);
                viewHolder.destination_item2_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goDestionList(group2);
                    }
                });
            } else {
                viewHolder.destination_item1_ll.setVisibility(View.VISIBLE);
                viewHolder.destination_item2_ll.setVisibility(View.VISIBLE);
                viewHolder.destination_item3_ll.setVisibility(View.VISIBLE);
                final HTDestinationGroup group1 = destination_groups.get(0);
                final HTDestinationGroup group2 = destination_groups.get(1);
                final HTDestinationGroup group3 = destination_groups.get(2);

                viewHolder.destination_item1_iv.loadImage(group1.cover_image_url, viewHolder.view.getHeight()/13*22
                        , viewHolder.view.getHeight());
                viewHolder.destination_item2_iv.loadImage(group2.cover_image_url, viewHolder.view.getHeight()/13*22
                        , viewHolder.view.getHeight());
                viewHolder.destination_item3_iv.loadImage(group3.cover_image_url, viewHolder.view.getHeight()/13*22
                        , viewHolder.view.getHeight());

                viewHolder.destination_item1_name.setText(group1.name);
                viewHolder.destination_item1_brief.setText(group1.brief);
                viewHolder.destination_item1_description.setText(group1.destination_price);
                viewHolder.destination_item1_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goDestionList(group1);
                    }
                });
                viewHolder.destination_item2_name.setText(group2.name);
                viewHolder.destination_item2_brief.setText(group2.brief);
                viewHolder.destination_item2_description.setText(group2.destination_price);
                viewHolder.destination_item2_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goDestionList(group2);
                    }
                });

                viewHolder.destination_item3_name.setText(group3.name);
                viewHolder.destination_item3_brief.setText(group3.brief);
                viewHolder.destination_item3_description.setText(group3.destination_price);
                viewHolder.destination_item3_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goDestionList(group3);
                    }
                });
            }
            // The whole list goes to DestinationGroupActivity, not only the three groups shown. It
            // travels through the DataProvider singleton under "destination_groups" rather than as
            // an intent extra, and it is stored before the activity starts.
            viewHolder.all_destination_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, DestinationGroupActivity.class);
                    DataProvider.getInstance().put("destination_groups", destination_groups);
                    mActivity.startActivity(intent);
                }
            });
        } else {
            // A null entry hides the whole row.
            viewHolder.view.setVisibility(View.GONE);
        }
    }

    /**
     * A single recommendation is shown as a static image at screen width and 272 design dp, and
     * the tap is handled on the whole row. Two or more recommendations switch to the pager with
     * its dot row.
     */
    private void bindBannerViewHolder(BannerViewHolder viewHolder, int position) {
        final List<HtRecommend> recommends = (List<HtRecommend>) mList.get(position);
        if (recommends.size() == 1) {
            viewHolder.viewPager.setVisibility(View.GONE);
            viewHolder.dotsLl.setVisibility(View.GONE);
            viewHolder.banner_img.setVisibility(View.VISIBLE);
            final HtRecommend recommend = recommends.get(0);
            viewHolder.banner_img.loadImage(recommend.image_url
                    , LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(272));
            // Type 1 opens HiWebViewActivity with the link, image and share title. Type 2 opens
            // ActivityMainActivity as an activity group keyed by the recommendation id. Any other
            // type does nothing. The intent is started from the application object, which is not
            // an Activity, so FLAG_ACTIVITY_NEW_TASK is required.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recommend.type == 1) {
                        Intent activityIntent = new Intent(HiApplication.privarel, HiWebViewActivity.class);
                        activityIntent.putExtra("url", recommend.link_url);
                        activityIntent.putExtra("img", recommend.image_url);
                        activityIntent.putExtra("share_title", recommend.share_title);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HiApplication.privarel.startActivity(activityIntent);
                    } else if (recommend.type == 2) {
                        final Intent activityIntent = new Intent(HiApplication.privarel, ActivityMainActivity.class);
                        activityIntent.putExtra("isActivityGroup", true);
                        activityIntent.putExtra("friday_sale_id", recommend.id);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HiApplication.privarel.startActivity(activityIntent);
                    }
                }

            });
        } else {
            viewHolder.viewPager.setVisibility(View.VISIBLE);
            viewHolder.dotsLl.setVisibility(View.VISIBLE);
            // Clears dots left from an earlier bind of this recycled holder; upDateViewPage
            // appends one dot per recommendation, so without this the dot row would grow on every
            // rebind.
            viewHolder.dotsLl.removeAllViews();
            viewHolder.banner_img.setVisibility(View.GONE);
            upDateViewPage(viewHolder, recommends);
        }
    }

    /**
     * Builds one full-width image (300 design dp tall, stretched with FIT_XY) and one dot for each
     * recommendation. It then installs a new BannerImgVpAdapter over those images, plus a listener
     * that moves the checked dot with the page. It only appends to dotsLl, so it expects that row
     * to be empty on entry; new views and a new adapter are created on every bind.
     */
    public void upDateViewPage(BannerViewHolder viewHolder, final List<HtRecommend> recommends) {
        final ArrayList<HTImageView> imageViewList = new ArrayList<>();
        final List<ImageView> dotList = new ArrayList<>();
        // Only the first dot starts checked, which matches page 0 being selected below.
        Boolean first = true;
        for (final HtRecommend recommend : recommends) {
            HTImageView imageView = new HTImageView(mActivity);
            imageView.loadImage(recommend.image_url
                    , LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(300));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Same routing by recommend.type as the single-image banner, also started with
            // NEW_TASK from the application object.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recommend.type == 1) {
                        Intent activityIntent = new Intent(HiApplication.privarel, HiWebViewActivity.class);
                        activityIntent.putExtra("url", recommend.link_url);
                        activityIntent.putExtra("img", recommend.image_url);
                        activityIntent.putExtra("share_title", recommend.share_title);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HiApplication.privarel.startActivity(activityIntent);
                    } else if (recommend.type == 2) {
                        final Intent activityIntent = new Intent(HiApplication.privarel, ActivityMainActivity.class);
                        activityIntent.putExtra("isActivityGroup", true);
                        activityIntent.putExtra("friday_sale_id", recommend.id);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HiApplication.privarel.startActivity(activityIntent);
                    }
                }

            });
            imageViewList.add(imageView);
            ImageView iv = new ImageView(mActivity);
            if (first) {
                iv.setImageResource(R.mipmap.dot_check);
                first = false;
            } else {
                iv.setImageResource(R.mipmap.dot_uncheck);
            }
            // Horizontal padding of 4 design dp on each side spaces the dots apart.
            iv.setPadding(LocalDisplay.designedDP2px(4),0,LocalDisplay.designedDP2px(4),0);
            dotList.add(iv);
            viewHolder.dotsLl.addView(iv);
        }
        viewHolder.viewPager.setAdapter(new BannerImgVpAdapter(imageViewList));
        // Paging starts at position 0, the first image, so from the start the pager can only move
        // forward.
        viewHolder.viewPager.setCurrentItem(0);
        viewHolder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {

                for (int i = 0; i < dotList.size(); i++) {
                    ImageView iv = dotList.get(i);
                    // Under the endless adapter the page index keeps growing, so it is reduced
                    // modulo the dot count: with 3 dots, page 7 checks dot 7 % 3 = 1 and unchecks
                    // the rest.
                    if (i == arg0 % dotList.size()) {
                        iv.setImageDrawable(mActivity.getResources().getDrawable(
                                R.mipmap.dot_check));
                    } else {
                        iv.setImageDrawable(mActivity.getResources().getDrawable(
                                R.mipmap.dot_uncheck));
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        viewHolder.viewPager.setCurrentItem(0);
    }

    /**
     * A section heading shows only the group's name.
     */
    private void bindGroup(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        final HTProductGroup group = (HTProductGroup) mList.get(position);
        viewHolder.title.setText(group.name);
    }

    private void bindProduct(RecyclerView.ViewHolder holder, int position) {
        ProductViewHolder viewHolder = (ProductViewHolder) holder;
        final HTProduct product = (HTProduct) mList.get(position);

        // The size comes from the cover view's current width and height, both 0 if the card has
        // not been laid out yet.
        viewHolder.cover.loadImage(product.cover_image
                , viewHolder.cover.getWidth(), viewHolder.cover.getHeight());
        viewHolder.title.setText(product.name);
        if (product.show_prices != null) {
            // The price text ends in a slash, and priceInfo supplies a fixed suffix after it, so a
            // price of 199 reads "￥199/" followed by that label. With no show_prices, the price is
            // blank but the suffix label is still set.
            viewHolder.price.setText(String.format("￥%s/", product.show_prices.price));
        } else {
            viewHolder.price.setText("");
        }

        viewHolder.location.setText(product.city_name);
        viewHolder.priceInfo.setText("人起");

        // The spacer block shows under the last product of a section: either the final item of the
        // list, or one followed by a group heading. The end check comes first, so get(position +
        // 1) is never evaluated past the end; with 10 items, position 9 short-circuits.
        if (position == mList.size() - 1
                || mList.get(position + 1) instanceof HTProductGroup) {
            viewHolder.block.setVisibility(View.VISIBLE);
        } else {
            viewHolder.block.setVisibility(View.GONE);
        }

        // Types 15, 17 and 18 each get their own label; every other type gets the default label.
        switch (product.type) {
            case 15:
                viewHolder.info.setText("机加酒");
                break;
            case 17:
                viewHolder.info.setText("机票");
                break;
            case 18:
                viewHolder.info.setText("酒店");
                break;
            default:
                viewHolder.info.setText("商品");
        }

        // Opens the product detail for this product's id and type, then records the click with
        // Umeng and Mixpanel, both with an empty "from_IM" value.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.goProductDetail(product.product_id, product.type);
                umengEvent.put("from_IM", "");
                UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE, umengEvent);
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_IM", "");
            }
        });
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView title;

        GroupViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * Holds both banner forms: the pager with its dot row for several images, and banner_img for a
     * single one. bindBannerViewHolder toggles which form is visible.
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ViewPager viewPager;
        public LinearLayout dotsLl;
        private HTImageView banner_img;

        public BannerViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            viewPager = (ViewPager) view.findViewById(R.id.product_slider_banner_pager);
            dotsLl = (LinearLayout) view.findViewById(R.id.product_slider_dots);
            banner_img = (HTImageView) view.findViewById(R.id.banner_img);
        }
    }

    /**
     * Three fixed slots, each a clickable container with a cover, name, brief and price text, plus
     * the link to all destination groups. The fields are private, but the enclosing adapter reads
     * them directly, which Java allows for nested classes.
     */
    public class DestinationGroupViewHolder extends RecyclerView.ViewHolder {
        public View view;

        private LinearLayout destination_item1_ll;
        private LinearLayout destination_item2_ll;
        private LinearLayout destination_item3_ll;

        private HTImageView destination_item1_iv;
        private HTImageView destination_item2_iv;
        private HTImageView destination_item3_iv;

        private TextView destination_item1_name;
        private TextView destination_item2_name;
        private TextView destination_item3_name;

        private TextView destination_item1_brief;
        private TextView destination_item2_brief;
        private TextView destination_item3_brief;

        private TextView destination_item1_description;
        private TextView destination_item2_description;
        private TextView destination_item3_description;

        private TextView  all_destination_group;

        public DestinationGroupViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            destination_item1_ll = (LinearLayout)view.findViewById(R.id.destination_item1_ll);
            destination_item2_ll = (LinearLayout)view.findViewById(R.id.destination_item2_ll);
            destination_item3_ll = (LinearLayout)view.findViewById(R.id.destination_item3_ll);

            destination_item1_iv = (HTImageView)view.findViewById(R.id.destination_item1_iv);
            destination_item2_iv = (HTImageView)view.findViewById(R.id.destination_item2_iv);
            destination_item3_iv = (HTImageView)view.findViewById(R.id.destination_item3_iv);

            destination_item1_name = (TextView)view.findViewById(R.id.destination_item1_name);
            destination_item2_name = (TextView)view.findViewById(R.id.destination_item2_name);
            destination_item3_name = (TextView)view.findViewById(R.id.destination_item3_name);


            destination_item1_brief = (TextView)view.findViewById(R.id.destination_item1_brief);
            destination_item2_brief = (TextView)view.findViewById(R.id.destination_item2_brief);
            destination_item3_brief = (TextView)view.findViewById(R.id.destination_item3_brief);

            destination_item1_description = (TextView)view.findViewById(R.id.destination_item1_description);
            destination_item2_description = (TextView)view.findViewById(R.id.destination_item2_description);
            destination_item3_description = (TextView)view.findViewById(R.id.destination_item3_description);

            all_destination_group = (TextView)view.findViewById(R.id.all_destination_group);
        }


    }

    /**
     * Product card; block is the spacer that bindProduct shows only under the last product of a
     * section.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public HTImageView cover;
        public View block;
        public TextView title;
        public TextView price;
        public TextView priceInfo;
        public TextView info;
        public TextView location;

        ProductViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            cover = (HTImageView) view.findViewById(R.id.cover);
            block = view.findViewById(R.id.block);
            title = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            priceInfo = (TextView) view.findViewById(R.id.price_info);
            info = (TextView) view.findViewById(R.id.info);
            location = (TextView) view.findViewById(R.id.location);
        }

    }

    /**
     * Holder for UNKNOWN items; no child views are looked up and nothing is bound.
     */
    public class OtherViewHolder extends RecyclerView.ViewHolder {
        public View view;

        OtherViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Serves banner pages from a fixed list of prebuilt image views, reusing them in a cycle.
     */
    private class BannerImgVpAdapter extends PagerAdapter {


        private ArrayList<HTImageView> viewlist;

        public BannerImgVpAdapter(ArrayList<HTImageView> viewlist) {
            this.viewlist = viewlist;
        }


        // Endless paging: positions wrap around the image list.
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }

        /**
         * Pages are not removed from the container here; instead, instantiateItem detaches a
         * reused view from whatever parent still holds it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps the unbounded position onto the list: with 3 images, position 5 uses image 2.
            // Java's % keeps the sign of the left operand, so the correction below would shift a
            // negative remainder back into range.
            int i = position % viewlist.size();
            if (i < 0) {

                i = i + viewlist.size();

            }
            ImageView view = viewlist.get(i);

            // Each view serves every position that is equal modulo the list size, and destroyItem
            // never detaches it, so it may still be attached. addView on a view that already has a
            // parent throws IllegalStateException, so the view is removed from its parent first.
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }
    }

}
