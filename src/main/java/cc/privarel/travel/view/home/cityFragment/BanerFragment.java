/*
 * Shows the city banner on the home screen. It shows a single image when the city has zero or one
 * recommendations, and a looping ViewPager carousel with indicator dots when it has two or more.
 * upData reads the HTCityInfo stored in DataProvider under "cityInfo", builds one HTImageView per
 * slide and one dot per distinct recommendation, then wires the click and page-change listeners. A
 * click switches on the recommendation's type to pick a detail screen, posts analytics through
 * UmengEvent and MixpanelHelper for most types, and starts that screen from the host activity. The
 * adapter maps its large page count back onto the shared imageViewList by modulo, so the same
 * views are reattached as the user swipes.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtCityNow;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.models.HtCityNowDates;
import cc.privarel.travel.models.HtCityRecommend;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.CityNowDetailActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreateView looks up the views and then fills them through upData. upData touches slideImgVp,
 * dots and cityImg, so it can only run after those fields are set.
 */
public class BanerFragment extends BaseFragment {
    /**
     * Carousel slides, kept in the same order as recommends. The adapter indexes this list by
     * position modulo recommends.size(), so both lists must keep the same length.
     */
    public List<HTImageView> imageViewList;
    public ViewPager slideImgVp;// 图片轮滑动放置控件
    public LinearLayout dots;
    /**
     * Pixel height requested for every banner image, computed in upData from a designed size of
     * 314.
     */
    private int banerH;
    /**
     * Indicator dots, one per entry of cityInfo.recommend. This list can be shorter than
     * imageViewList when the recommendations were doubled.
     */
    private ArrayList<ImageView> dotList;
    /**
     * Static image shown in place of the pager when there are zero or one recommendations.
     */
    private HTImageView cityImg;
    public HTCityInfo cityInfo;
    /**
     * Recommendations behind the carousel, with a two-item list repeated. Its size drives the
     * adapter's modulo.
     */
    private List<HtCityRecommend> recommends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout root's own layout params are not resolved
        // against a parent; the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.home_fragment_baner, null);

        slideImgVp = (ViewPager) view.findViewById(R.id.product_slider_banner_pager);
        dots = (LinearLayout) view.findViewById(R.id.product_slider_dots);

        cityImg = (HTImageView) view.findViewById(R.id.city_img);

        // Must run after the three findViewById calls, because upData reads all three views.
        upData();

        return view;
    }

    /**
     * Rebuilds the banner from the current city data. Each call starts with fresh lists and clears
     * the dot container, so calling it again replaces the earlier slides and dots instead of
     * adding to them. DataProvider must hold a non-null HTCityInfo under "cityInfo", because its
     * recommend field is read right away.
     */
    public void upData() {

        imageViewList = new ArrayList<>();
        dotList = new ArrayList<>();
        recommends = new ArrayList<>();
        // The click handlers read cityInfo.groups and cityInfo.city_now only when a click happens,
        // so they see whatever object this field holds at that time.
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        banerH = LocalDisplay.designedDP2px(314);
        // Three cases: with no recommendations the code falls through to the city cover image,
        // exactly one shows a single clickable image, and two or more build the carousel.
        if (cityInfo.recommend != null && cityInfo.recommend.size() != 0) {
            if (cityInfo.recommend.size() == 1) {
                slideImgVp.setVisibility(View.GONE);
                dots.setVisibility(View.GONE);
                cityImg.setVisibility(View.VISIBLE);
                final HtCityRecommend recommend = cityInfo.recommend.get(0);
                // Loaded at full screen width and banerH, the same size as each carousel slide.
                cityImg.loadImage(recommend.image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, banerH);
                cityImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same dispatch as the carousel slides below: type 1 product, 2 product
                        // group, 3 activity, 4 city-now item, 5 article, 6 discount. Any other
                        // type value does nothing.
                        switch (recommend.type) {
                            // Stores ref_id under "from_carousel" in umengEvent before posting,
                            // then opens the product using ref_id and product_type.
                            case 1:
                                umengEvent.put("from_carousel", recommend.ref_id);
                                UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);
                                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, "from_carousel", recommend.ref_id);

                                IntentHelper.goProductDetail(recommend.ref_id, recommend.product_type);
                                break;
                            case 2:
                                // Starts a screen for every group whose group_id equals ref_id.
                                // Duplicate ids would start several screens, and no match starts
                                // none.
                                for (HTProductGroup group : cityInfo.groups) {
                                    if (group.group_id.equals(recommend.ref_id)) {
                                        Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                                        productGroupIntent.putExtra("goWhere", "group");
                                        productGroupIntent.putExtra("group", group);
                                        // Besides the intent extra, the group is also placed in
                                        // the shared DataProvider under "productGroupDetail".
                                        DataProvider.getInstance().put("productGroupDetail", group);
                                        productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        umengEvent.put("from_carousel", recommend.ref_id);
                                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_carousel", recommend.ref_id);

                                        getActivity().startActivity(productGroupIntent);
                                    }
                                }
                                break;
                            case 3:
                                Intent activityIntent = new Intent(HiApplication.privarel,
                                        ActivityMainActivity.class);
                                activityIntent.putExtra("isActivityGroup", false);
                                activityIntent.putExtra("activity_id", recommend.ref_id);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                umengEvent.put("from_carousel", recommend.ref_id);
                                UmengEvent.postUmengEvent(UmengEvent.ACTIVITY, umengEvent);
                                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ACTIVITY, "from_carousel", recommend.ref_id);
                                getActivity().startActivity(activityIntent);
                                break;
                            case 4:
                                Intent cityNowIntent = new Intent(HiApplication.privarel,
                                        CityNowDetailActivity.class);
                                // Empty default object, sent as the extra when no city-now
                                // activity matches ref_id.
                                HtCityNowActivity anActivity = new HtCityNowActivity();
                                // Walks every date of every city-now entry without stopping early,
                                // so when several activities share the info_id, the last one found
                                // wins.
                                for (HtCityNow cityNow : cityInfo.city_now) {
                                    for (HtCityNowDates dates : cityNow.dates) {
                                        for (HtCityNowActivity cityNowActivity : dates.activities) {
                                            if (cityNowActivity.info_id.equals(recommend.ref_id)) {
                                                anActivity = cityNowActivity;
                                            }
                                        }
                                    }
                                }
                                cityNowIntent.putExtra("info_id", recommend.ref_id);
                                cityNowIntent.putExtra("cityNow", anActivity);
                                cityNowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                umengEvent.put("from_carousel", recommend.ref_id);
                                UmengEvent.postUmengEvent(UmengEvent.CITYNOW, umengEvent);
                                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITYNOW, "from_carousel", recommend.ref_id);
                                getActivity().startActivity(cityNowIntent);
                                break;
                            case 5:
                                Intent articleIntent = new Intent(HiApplication.privarel,
                                        ArticleDetailActivity.class);
                                articleIntent.putExtra("article_id",recommend.ref_id);

                                umengEvent.put("from_carousel", StringUtil.arg2String(recommend.ref_id,recommend.ref_id));
                                UmengEvent.postUmengEvent(UmengEvent.ARTICLE, umengEvent);
                                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ARTICLE, "from_carousel", recommend.ref_id);
                                getActivity().startActivity(articleIntent);
                                break;
                            case 6:
                                Intent discountIntent = new Intent(HiApplication.privarel,
                                        DiscountDetailActivity.class);
                                discountIntent.putExtra("discount_id", recommend.ref_id);
                                discountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);
                                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.DISCOUNT, "from_carousel", recommend.ref_id);
                                getActivity().startActivity(discountIntent);
                                break;
                        }
                    }
                });
            } else {
                // With two recommendations the list is doubled to A, B, A, B. By default the pager
                // keeps the current page and one neighbour on each side attached, and a view can
                // have only one parent. Two distinct views could not fill three adjacent positions
                // (A, B, A), but four can.
                recommends.addAll(cityInfo.recommend);
                if (cityInfo.recommend.size() == 2) {
                    recommends.addAll(cityInfo.recommend);
                }
                slideImgVp.setVisibility(View.VISIBLE);
                dots.setVisibility(View.VISIBLE);
                dots.removeAllViews();
                cityImg.setVisibility(View.GONE);
                // One HTImageView per entry of recommends, so each doubled entry gets its own view
                // with the same image and click target.
                for (final HtCityRecommend recommend : recommends) {
                    HTImageView view = new HTImageView(getContext());

                    view.loadImage(recommend.image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, banerH);
                    // FIT_XY stretches the image to the slide's bounds and ignores its aspect
                    // ratio.
                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViewList.add(view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (recommend.type) {
                                case 1:
                                    // Carousel clicks follow the same type mapping as the single
                                    // image above.
                                    umengEvent.put("from_carousel", recommend.ref_id);
                                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, "from_carousel", recommend.ref_id);
                                    IntentHelper.goProductDetail(recommend.ref_id, recommend.product_type);
                                    break;
                                case 2:
                                    // Starts a screen for each matching group, the same as the
                                    // single-image handler.
                                    for (HTProductGroup group : cityInfo.groups) {
                                        if (group.group_id.equals(recommend.ref_id)) {
                                            Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                                            productGroupIntent.putExtra("goWhere", "group");
                                            productGroupIntent.putExtra("group", group);
                                            DataProvider.getInstance().put("productGroupDetail", group);
                                            productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            umengEvent.put("from_carousel", recommend.ref_id);
                                            UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);
                                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSGROUP, "from_carousel", recommend.ref_id);
                                            getActivity().startActivity(productGroupIntent);
                                        }
                                    }
                                    break;
                                case 3:
                                    Intent activityIntent = new Intent(HiApplication.privarel,
                                            ActivityMainActivity.class);
                                    activityIntent.putExtra("isActivityGroup", false);
                                    activityIntent.putExtra("activity_id", recommend.ref_id);
                                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    umengEvent.put("from_carousel", recommend.ref_id);
                                    UmengEvent.postUmengEvent(UmengEvent.ACTIVITY, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ACTIVITY, "from_carousel", recommend.ref_id);
                                    getActivity().startActivity(activityIntent);
                                    break;
                                case 4:
                                    Intent cityNowIntent = new Intent(HiApplication.privarel,
                                            CityNowDetailActivity.class);
                                    HtCityNowActivity anActivity = new HtCityNowActivity();
                                    // The last matching info_id wins, and the empty default is
                                    // used when nothing matches.
                                    for (HtCityNow cityNow : cityInfo.city_now) {
                                        for (HtCityNowDates dates : cityNow.dates) {
                                            for (HtCityNowActivity cityNowActivity : dates.activities) {
                                                if (cityNowActivity.info_id.equals(recommend.ref_id)) {
                                                    anActivity = cityNowActivity;
                                                }
                                            }
                                        }
                                    }
                                    cityNowIntent.putExtra("info_id", recommend.ref_id);
                                    cityNowIntent.putExtra("cityNow", anActivity);
                                    cityNowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    umengEvent.put("from_carousel", recommend.ref_id);
                                    UmengEvent.postUmengEvent(UmengEvent.CITYNOW, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITYNOW, "from_carousel", recommend.ref_id);
                                    getActivity().startActivity(cityNowIntent);
                                    break;
                                case 5:
                                    Intent articleIntent = new Intent(HiApplication.privarel,
                                            ArticleDetailActivity.class);
                                    articleIntent.putExtra("article_id", recommend.ref_id);
                                    umengEvent.put("from_carousel", StringUtil.arg2String(recommend.ref_id, recommend.ref_id));
                                    UmengEvent.postUmengEvent(UmengEvent.ARTICLE, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.ARTICLE, "from_carousel", recommend.ref_id);
                                    getActivity().startActivity(articleIntent);
                                    break;
                                case 6:
                                    Intent discountIntent = new Intent(HiApplication.privarel,
                                            DiscountDetailActivity.class);
                                    discountIntent.putExtra("discount_id", recommend.ref_id);
                                    discountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startActivity(discountIntent);
                                    break;
                            }
                        }
                    });
                }
                // Only the first dot is marked selected, which matches the pager starting at item
                // 0.
                boolean is = true;
                // Iterates cityInfo.recommend rather than recommends, so two recommendations give
                // two dots for four slides.
                for (HtCityRecommend recommend : cityInfo.recommend) {
                    ImageView dot = new ImageView(getContext());
                    if (is) {
                        // getResources throws when the fragment is not attached, so the drawable
                        // is set only while the fragment is added. Otherwise the dot is added with
                        // no image.
                        if (isAdded()) {
                            dot.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
                        }
                    } else {
                        if (isAdded()) {
                            dot.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                        }
                    }
                    is = false;
                    // These padding values are raw pixels, not dp.
                    dot.setPadding(8, 0, 8, 0);
                    dotList.add(dot);
                    dots.addView(dot);
                }

                // The adapter reads imageViewList and recommends, which are both filled by this
                // point.
                slideImgVp.setAdapter(new slideImgVpAdapter());
                // Starts at page 0, so the carousel loops only forward; there are no pages to the
                // left of the first.
                slideImgVp.setCurrentItem(0);
                slideImgVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Every dot is reset on each selection, so exactly one stays checked.
                        for (int i = 0; i < dotList.size(); i++) {
                            ImageView iv = dotList.get(i);
                            // The modulo maps the page to its dot. With two recommendations, page
                            // 5 shows imageViewList[5 % 4], which is B, and lights dot 5 % 2 = 1,
                            // which is also B's dot.
                            if (i == (position % dotList.size())) {
                                iv.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check)); // 选中
                            } else {
                                iv.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        } else {
            // With no recommendations the city cover image is shown, and no click listener is
            // attached to it here.
            slideImgVp.setVisibility(View.GONE);
            dots.setVisibility(View.GONE);
            cityImg.setVisibility(View.VISIBLE);
            cityImg.loadImage(cityInfo.city_info.cover_url, LocalDisplay.SCREEN_WIDTH_PIXELS, banerH);
        }

    }

    /**
     * PagerAdapter that gives the look of an endless carousel by reusing the same slide views for
     * every position.
     */
    private class slideImgVpAdapter extends PagerAdapter {

        // Get the widget in adapter which should display.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Wraps the position onto the existing slides. For example, position 6 with three
            // slides gives index 0, the first slide again.
            HTImageView cv = imageViewList.get(position % recommends.size());
            // addView throws if the view already has a parent, so a slide still attached at
            // another position is detached first.
            ViewParent vp = cv.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(cv);
            }
            container.addView(cv);
            return cv;
        }

        // Return the count of pages.
        @Override
        public int getCount() {
            // A large value so the carousel appears to loop endlessly.
            return 99999;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return arg0 == arg1;
        }

        // Views are reused across pages, so nothing is removed here.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
