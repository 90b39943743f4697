/*
 * Shows the products attached to an HtRobotMessage from the intent as horizontally swiped cards
 * with a dot indicator. onCreate reads the message, and initView looks up the views and calls
 * initProductsVp. initProductsVp inflates one card per product up front, fills its image, price,
 * name, summary and up to three label rows, and adds a matching dot. ProductsVpAdapter serves all
 * cards from one list by position, and a page listener keeps the checked dot in step with the
 * visible card. Tapping a card's enter area opens the product detail and records analytics events.
 */
package cc.privarel.travel.view.common.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HtMessageProduct;
import cc.privarel.travel.models.HtRobotMessage;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class ProductsBrowseActivity extends BaseActivity {
    public LinearLayout dotsLl;
    /**
     * Rebuilt in initProductsVp; index j holds the dot for page j.
     */
    public ArrayList<ImageView> dotList;
    public ArrayList<HtMessageProduct> products;
    public ViewPager products_vp;
    public TextView time ;
    public TextView back ;
    /**
     * Holds the most recently inflated card; each loop pass overwrites it, so the built cards are
     * kept in itemViewList instead.
     */
    public RelativeLayout product_item_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_browse);
        overridePendingTransition(R.anim.activity_show_middle,R.anim.activity_hidden_middle);
        HtRobotMessage message = (HtRobotMessage) getIntent().getSerializableExtra("message");
        // Product order sets both the card order and the dot order.
        products = message.products;
        back = (TextView) findViewById(R.id.back_img);
        initView();
    }
    private void initView(){

        RelativeLayout back_title = (RelativeLayout) findViewById(R.id.back_title);
        dotsLl = (LinearLayout) findViewById(R.id.product_slider_dots);
        products_vp = (ViewPager) findViewById(R.id.products_vp);
        // Keeps three pages on each side of the current one attached; the adapter holds every card
        // in memory regardless.
        products_vp.setOffscreenPageLimit(3);
        initProductsVp();

        back_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void initProductsVp(){
        // Marks the first product so that its dot alone starts checked.
        boolean first = true;
        dotList = new ArrayList<ImageView>();
        final ArrayList<RelativeLayout> itemViewList = new ArrayList<RelativeLayout>();
            for(final HtMessageProduct product : products) {
                // Inflated without a parent so that the adapter can add it to the pager later.
                product_item_view = (RelativeLayout)getLayoutInflater().inflate(R.layout.message_product_vp_item_viewholer,null);
                HTImageView cover_iv = (HTImageView) product_item_view.findViewById(R.id.cover_iv);
                TextView price_tv = (TextView) product_item_view.findViewById(R.id.price_tv);
                TextView product_name_tv = (TextView) product_item_view.findViewById(R.id.product_name_tv);
                TextView activity_slogan_tv = (TextView) product_item_view.findViewById(R.id.activity_slogan_tv);
                TextView flash_shipping_hint_tv = (TextView) product_item_view.findViewById(R.id.flash_shipping_hint_tv);
                TextView delay_redeem_hint_tv = (TextView) product_item_view.findViewById(R.id.delay_redeem_hint_tv);
                TextView product_summary = (TextView) product_item_view.findViewById(R.id.product_summary);
                LinearLayout activity_slogan_ll = (LinearLayout) product_item_view.findViewById(R.id.activity_slogan_ll);
                LinearLayout flash_shipping_hint_ll = (LinearLayout) product_item_view.findViewById(R.id.flash_shipping_hint_ll);
                LinearLayout delay_redeem_hint_ll = (LinearLayout) product_item_view.findViewById(R.id.delay_redeem_hint_ll);
                RelativeLayout enter_product_rl = (RelativeLayout) product_item_view.findViewById(R.id.enter_product_rl);
                LinearLayout product_ll = (LinearLayout) product_item_view.findViewById(R.id.product_ll);
                View scroll_head = product_item_view.findViewById(R.id.scroll_head);
                View labs_separate_line1 = product_item_view.findViewById(R.id.labs_separate_line1);
                View labs_separate_line2 = product_item_view.findViewById(R.id.labs_separate_line2);

                // Requests the image at screen width minus 10 design dp by 220 design dp, both
                // converted by designedDP2px.
                cover_iv.loadImage(product.cover_url, LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.designedDP2px(10), LocalDisplay.designedDP2px(220));
                price_tv.setText(product.price);
                product_name_tv.setText(product.product_name);

                // Each label row is shown only when its text is not empty and is otherwise set
                // GONE so it takes no space; the separator checks below read these visibilities.
                if(StringUtil.isNotEmpty(product.labels.activity_slogan)){
                    activity_slogan_ll.setVisibility(View.VISIBLE);
                    activity_slogan_tv.setText(product.labels.activity_slogan);
                }else{
                    activity_slogan_ll.setVisibility(View.GONE);
                }

                if(StringUtil.isNotEmpty(product.labels.flash_shipping_hint)){
                    flash_shipping_hint_ll.setVisibility(View.VISIBLE);
                    flash_shipping_hint_tv.setText(product.labels.flash_shipping_hint);
                }else{
                    flash_shipping_hint_ll.setVisibility(View.GONE);
                }

                if(StringUtil.isNotEmpty(product.labels.delay_redeem_hint)){
                    delay_redeem_hint_ll.setVisibility(View.VISIBLE);
                    delay_redeem_hint_tv.setText(product.labels.delay_redeem_hint);
                }else{
                    delay_redeem_hint_ll.setVisibility(View.GONE);
                }

                // The three separator checks always leave one fewer separator than visible label
                // rows, or none when no row shows. With only a slogan, the second check hides both
                // lines; with slogan and flash shipping, only line2 goes; with all three rows,
                // both lines stay.
                if(activity_slogan_ll.getVisibility() == View.GONE){
                    labs_separate_line1.setVisibility(View.GONE);
                    if(flash_shipping_hint_ll.getVisibility() == View.GONE)
                        labs_separate_line2.setVisibility(View.GONE);
                }
                if(delay_redeem_hint_ll.getVisibility() == View.GONE){
                    labs_separate_line2.setVisibility(View.GONE);
                    if(flash_shipping_hint_ll.getVisibility() == View.GONE)
                        labs_separate_line1.setVisibility(View.GONE);
                }
                // With slogan and delay-redeem visible but flash shipping hidden, neither check
                // above fired, so line1 is hidden here and line2 alone separates the two rows.
                if(activity_slogan_ll.getVisibility() == View.VISIBLE
                        && delay_redeem_hint_ll.getVisibility() == View.VISIBLE
                        && flash_shipping_hint_ll.getVisibility() == View.GONE){
                    labs_separate_line1.setVisibility(View.GONE);
                }
                product_summary.setText(product.summary);

                // The listener captures this pass's product, so each card opens its own detail
                // page; umengEvent is not declared in this class and comes from a superclass.
                enter_product_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.goProductDetail(product.product_id,product.type);
                        umengEvent.put("from_IM","");
                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE,umengEvent);
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_IM", "");

                    }
                });
                // Dots are built in the same loop as cards, so there is one dot per card.
                ImageView img = new ImageView(this);
                if(first){
                    img.setImageResource(R.mipmap.dot_check);
                    first = false;
                }else{
                    img.setImageResource(R.mipmap.dot_uncheck);
                }
                // 4 design dp on each side gives 8 design dp between neighbouring dots.
                img.setPadding(LocalDisplay.designedDP2px(4), 0, LocalDisplay.designedDP2px(4), 0);
                dotList.add(img);
                dotsLl.addView(img);
                itemViewList.add(product_item_view);
            }

        products_vp.setAdapter(new ProductsVpAdapter(itemViewList));
        products_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Checks only the dot at the selected index and clears all the others.
                for (int j = 0;j < dotList.size();j++) {
                    ImageView img = dotList.get(j);
                    if (j == i) {
                        img.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
                    } else {
                        img.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
    /**
     * Serves the prebuilt cards by position instead of inflating them on demand, and the card
     * itself is the page key, so isViewFromObject is an identity check.
     */
    private class ProductsVpAdapter extends PagerAdapter {
        private ArrayList<RelativeLayout> viewlist;
        public ProductsVpAdapter(ArrayList<RelativeLayout> viewlist){
            this.viewlist = viewlist;
        }
        @Override
        public int getCount() {
            return viewlist.size();
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Looks the card up by position rather than casting the object argument; both are the
            // same card because instantiateItem returns viewlist.get(position).
            RelativeLayout view = viewlist.get(position);
            container.removeView(view);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout view = viewlist.get(position);
            // 防止view已经有父控件，所以这里先从父控件解绑一下
            ViewParent	vp	= view.getParent();
            // addView throws IllegalStateException for a child that already has a parent, so the
            // detach must come first.
            if (vp!=null) {
                // 获取父控件
                ViewGroup parent = (ViewGroup) vp;
                // 进行解绑操作
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }
    }



    @Override
    public void finish() {
        super.finish();
        // The same transition pair as in onCreate, applied after super.finish() so that it affects
        // the closing animation.
        overridePendingTransition(R.anim.activity_show_middle,R.anim.activity_hidden_middle);
    }
}
