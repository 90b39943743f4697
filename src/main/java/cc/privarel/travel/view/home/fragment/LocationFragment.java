/*
 * Home-screen fragment that shows the city stored in DataProvider under "city": a title, a
 * scrolling column of child fragments built from that city's data, and a tag bar that can open
 * into a full tag drawer. upDate saves the city code, then either redraws from data already held
 * or calls requestData. requestData fires two requests, for city info and for hot sales; each
 * answer counts requestCount down and calls updateView, which builds the screen through
 * loadFragment and upTag only after both have arrived. requestGeneration stamps each pair of
 * requests so that answers for a city that has since been replaced are dropped. The tag bar's
 * state lives in isTagShow and isAllTagShow, and its animators swap the click listener on tagRl as
 * it opens and closes.
 */
package cc.privarel.travel.view.home.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtArticle;
import cc.privarel.travel.models.HtCityHotSale;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.city.fragment.CityChatFragment;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.cityFragment.BanerFragment;
import cc.privarel.travel.view.home.cityFragment.CityGroupFragment;
import cc.privarel.travel.view.search.SearchActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 首页的Fragment
 */
public class LocationFragment extends BaseFragment {

    /**
     * Shared by several methods; upTag reassigns it for the AllTagsFragment transaction.
     */
    public FragmentTransaction fragmentTransaction;

    public ObservableScrollView scroll;

    public LinearLayout fragmentLl;

    private LoadingFragment loadingFragment;

    private LoadFailedFragment loadFailedFragment;

    public BanerFragment banerFragment;

    public HtCityHotSale hotSale;

    public HTCityInfo cityInfo;
    public AllTagsFragment allTagsFragment;

    public HTDestination city;    //当前加载信息的城市

    public HTDestination newCity; //最新的名的城市

    public View back;

    public RelativeLayout search;

    /**
     * Flipped by changeView each time the city selector is toggled.
     */
    public Boolean isExpand = false;

    private FrameLayout allTagFragmentLayout;

    public RelativeLayout selectCity;

    public View tagBack;

    public ImageView plus;

    public ImageView filter;

    public LinearLayout tagLl;

    public RelativeLayout tagRl;

    public ImageView location_fragment_location_iv;

    public HTDestination locationCity;
    /**
     * Static horizontal distance the tag bar slides while the full tag drawer opens. It is first
     * set from the screen width in onCreateView, then recomputed from tagRl's real position by
     * showTag, and read by both drawer animators.
     */
    public static int rlTransX;

    public ImageView location_select_btn;

    /**
     * Group id read from DataProvider key "go_push_group_id" on each upDate; when set, updateView
     * opens that group's detail screen once the city has loaded.
     */
    public String go_group_id;

    private TextView location_fragment_titlt_tv;

    /**
     * showAni and hiddenAni are reused by showTag and hiddenTagImageAni with opposite roles, which
     * is why both methods reassign their listeners on every call.
     */
    public Animation   showAni;

    public Animation   hiddenAni;

    public Animation   bgShow;

    public Animation   bgHidden;

    public Animation   tagShow;

    public Animation   tagHidden;

    public Animation   tagShowCircle;

    public Animation   tagHiddenCircle;

    public ObjectAnimator   allTagShow;

    public ObjectAnimator   allTagHidden;

    /**
     * True while the tag bar is open; set at once by showTag and cleared by hiddenTag, not at the
     * end of their animations.
     */
    public boolean isTagShow;

    /**
     * True while the full tag drawer is open or opening; set when allTagShow starts and cleared
     * when allTagHidden starts, so back presses during an animation are routed by the target
     * state.
     */
    public boolean isAllTagShow;

    /**
     * Number of the two requests still outstanding. It starts at 2, so updateView builds nothing
     * before requestData has completed, and requestData resets it to 2 for each new city.
     */
    private int requestCount = 2;

    /**
     * Incremented by requestData; each request captures the value it was sent under and ignores
     * its answer if the value has moved on.
     */
    private int requestGeneration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The selector itself lives in HomeActivity's blankLocationFragment; isExpand flips on every
     * call whatever that method does.
     */
    public void changeView(){
        ((HomeActivity)getActivity()).blankLocationFragment.hideOrShowCitySelectNFragment();
        isExpand = !isExpand;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        View view = inflater.inflate(R.layout.fragment_location, container, false);

        location_fragment_titlt_tv = (TextView) view.findViewById(R.id.location_fragment_titlt_tv);
        location_fragment_location_iv = (ImageView) view.findViewById(R.id.location_fragment_location_iv);
        location_select_btn = (ImageView) view.findViewById(R.id.location_select_btn);
        selectCity = (RelativeLayout) view.findViewById(R.id.select_city);
        selectCity.setFocusable(true);
        selectCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the selector is animating, so isExpand cannot get out of
                // step with a half-finished toggle.
                if(!((HomeActivity)getActivity()).blankLocationFragment.citySelectNFragment.isAnimationing) {
                    changeView();
                }
            }
        });



        /*地方fragment开始*/
        scroll = (ObservableScrollView) view.findViewById(R.id.scroll);

        //City fragment容器
        fragmentLl = (LinearLayout) view.findViewById(R.id.fragment_ll);

        // The loading view is declared in the layout, so it is looked up by id rather than created
        // here.
        loadingFragment = (LoadingFragment) getChildFragmentManager().findFragmentById(R.id.loading_fragment);

        // ReloadFragment's reload calls upDate on this fragment, which retries the load.
        loadFailedFragment = new ReloadFragment();

        getChildFragmentManager().beginTransaction().replace(R.id.load_failed_fragment2, loadFailedFragment).commit();

        /*地方fragment结束*/

        /*标签开始*/
        //back
        back = view.findViewById(R.id.back);
        // The dimmed backdrop stays hidden until bgShow starts.
        back.setVisibility(View.GONE);
        // Back closes the innermost open level: the full drawer if it is open, otherwise the tag
        // bar.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllTagShow){
                    hiddenAllTag();
                }else {
                    hiddenTag();
                }
            }
        });

        fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.load_failed_fragment2, loadFailedFragment);
        fragmentTransaction.commit();
        tagBack = view.findViewById(R.id.tag_back);

        //allTagFramentlayout
        allTagFragmentLayout = (FrameLayout) view.findViewById(R.id.all_tag_fragment);

        search = (RelativeLayout) view.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(getContext(), SearchActivity.class);
                Bundle extras = new Bundle();
                // A search tap before the city data has loaded is ignored.
                if (cityInfo == null) {
                    return;
                }
                if (cityInfo.city_info.top_search != null) {
                    extras.putStringArrayList("top_search", (ArrayList<String>) cityInfo.city_info.top_search);
                }else {
                    extras.putStringArrayList("top_search",null);
                }
                extras.putString("city_code", cityInfo.city_info.city_code);
                searchIntent.putExtras(extras);
                startActivity(searchIntent);
            }
        });

        //showAni hiddenAni
        showAni = AnimationUtils.loadAnimation(getContext(), R.anim.home_tag_show);
        hiddenAni = AnimationUtils.loadAnimation(getContext(), R.anim.home_tag_hidden);

        //bgShow bgHidden
        bgShow = AnimationUtils.loadAnimation(getContext(), R.anim.home_bg_show);
        bgHidden = AnimationUtils.loadAnimation(getContext(), R.anim.home_bg_hidden);

        //tagShow tagHidden
        tagShow = AnimationUtils.loadAnimation(getContext(), R.anim.home_all_tag_show);
        tagShowCircle = AnimationUtils.loadAnimation(getContext(), R.anim.home_all_tag_show_circle);

        tagHidden = AnimationUtils.loadAnimation(getContext(), R.anim.home_all_tag_hidden);
        tagHiddenCircle = AnimationUtils.loadAnimation(getContext(), R.anim.home_all_tag_hidden_circle);

        //tag rl
        tagRl = (RelativeLayout) view.findViewById(R.id.tag_rl);

        //plus
        plus = (ImageView) view.findViewById(R.id.plus);
        //filter
        filter = (ImageView) view.findViewById(R.id.filter);

        //tagLl
        tagLl = (LinearLayout) view.findViewById(R.id.tag_ll);

        // Only filter shows at first; showTag and hiddenTagImageAni swap plus and filter with
        // chained fades.
        plus.setVisibility(View.GONE);

        // 标签栏的初始横向位移
        rlTransX = (LocalDisplay.SCREEN_WIDTH_PIXELS/2 - 66 - LocalDisplay.dp2px(15));




        // This toggle listener is replaced while the full drawer is open (see allTagShow) and put
        // back when the drawer closes.
        tagRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiddenOrShowTag();
            }
        });

        //bg animation
        bgShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The backdrop is made visible as its fade starts so the fade can be seen, but it
                // only becomes clickable at the end.
                back.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                back.setClickable(true);
                // The tag list appears only after the backdrop has finished fading in.
                tagLl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bgHidden.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The tag list goes first, then the backdrop is hidden and made unclickable once
                // its fade ends, so a half-faded backdrop cannot take a tap.
                tagLl.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                back.setVisibility(View.GONE);
                back.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //all tag animation
        allTagShow = ObjectAnimator.ofFloat(tagRl, "showTag", 0, 1).setDuration(500);
        // The "showTag" property is only a driver; the visible motion comes from this listener.
        // With cVal from 0 to 1 and rlTransX = 120, tagRl slides left to -120 while the drawer
        // rises from tagBackMinH to 0; at cVal = 0.5 they sit at -60 and tagBackMinH / 2.
        allTagShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float cVal = (Float) valueAnimator.getAnimatedValue();

                tagRl.setTranslationX(-(rlTransX * cVal));
                allTagFragmentLayout.setTranslationY((tagBackMinH * (1f - cVal)));
            }
        });
        allTagShow.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The short tag list is hidden as soon as the drawer starts to open.
                tagLl.setVisibility(View.GONE);
                isAllTagShow = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // While the drawer is open, tapping the bar closes the drawer instead of toggling
                // the bar.
                tagRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hiddenAllTag();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Runs the same mapping as allTagShow with cVal going from 1 to 0, sliding tagRl back and
        // pushing the drawer down again.
        allTagHidden = ObjectAnimator.ofFloat(tagRl, "showTag", 1, 0).setDuration(500);
        allTagHidden.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float cVal = (Float) valueAnimator.getAnimatedValue();
                tagRl.setTranslationX(-(rlTransX * cVal));
                allTagFragmentLayout.setTranslationY((tagBackMinH * (1f - cVal)));
            }
        });
        allTagHidden.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAllTagShow = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The toggle listener is restored, and hiddenTag then also closes the bar, so
                // closing the drawer always leaves the tag area fully collapsed.
                tagRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hiddenOrShowTag();
                    }
                });
                hiddenTag();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        // Called last because it may reach updateView and loadFragment, which use the views,
        // fragments and animations set up above.
        upDate();

        return view;
    }

    private void hiddenOrShowTag(){
        if (isTagShow){
            hiddenTag();
        }else {
            showTag();
        }
    }

    /**
     * The drawer animator and the plus icon's rotation start together and run in parallel.
     */
    public void showAllTag() {
        allTagShow.start();
        plus.startAnimation(tagShowCircle);
    }

    public void hiddenAllTag() {
        allTagHidden.start();
        plus.startAnimation(tagHiddenCircle);

    }

    /**
     * rlTransX becomes the distance from tagRl's centre to the screen centre. Example: x = 600,
     * width = 120, screen 1080 gives 600 - 540 + 60 = 120, so sliding by -120 centres the bar.
     */
    public void showTag() {
        rlTransX = ((int) tagRl.getX()) - LocalDisplay.SCREEN_WIDTH_PIXELS/2 + tagRl.getWidth()/2;
        back.startAnimation(bgShow);

        //Aniamation
        filter.startAnimation(hiddenAni);
        // The listener is set after startAnimation; this still works because the end callback
        // comes on a later frame. It chains the swap: plus fades in only after filter has faded
        // out.
        hiddenAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                plus.startAnimation(showAni);
                filter.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                plus.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        isTagShow = true;
    }

    /**
     * Mirror of showTag's icon chain: plus fades out, then filter fades back in, with listeners
     * reassigned for the shared animations.
     */
    public void hiddenTagImageAni() {
        plus.startAnimation(hiddenAni);
        hiddenAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filter.startAnimation(showAni);
                plus.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                filter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Closes the bar: fades the backdrop out and swaps the icons back.
     */
    public void hiddenTag() {
        back.startAnimation(bgHidden);

        hiddenTagImageAni();

        isTagShow = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // HomeActivity's needUpDateLocation flag is cleared before upDate runs, so one request to
        // refresh causes exactly one refresh.
        HomeActivity homeActivity = (HomeActivity)getActivity();
        if(homeActivity.needUpDateLocation) {
            homeActivity.needUpDateLocation = false;
            upDate();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //更新地方界面
    public void upDate(){
        // Both values are re-read on every call; when no "city" is stored, nothing below runs and
        // the screen keeps what it shows.
        newCity = (HTDestination) DataProvider.getInstance().get("city");
        go_group_id = (String) DataProvider.getInstance().get("go_push_group_id");
        if(newCity != null){

            //将newCity放入SP中
            SharedPreferences sp = getActivity().getSharedPreferences("locationSP", Context.MODE_PRIVATE);
            // The current city code is kept in the "locationSP" preferences under "city_code".
            sp.edit().putString("city_code",newCity.code).apply();
            // Loading is shown on both paths; updateView hides it once the screen is built, and
            // the error listeners hide it on failure.
            loadingFragment.showMe();

            // When a locationCity is stored, the title gets newCity.cn_name and the icon is set to
            // location_green_small; otherwise only the title is set.
            if((locationCity = (HTDestination) DataProvider.getInstance().get("locationCity")) != null){
                if (newCity.code.equals(locationCity.code)) {
                    location_fragment_location_iv.setImageDrawable(getResources().getDrawable(R.mipmap.location_green_small));
                    location_fragment_titlt_tv.setText(newCity.cn_name);
                }else {
                    location_fragment_titlt_tv.setText(newCity.cn_name);
                    location_fragment_location_iv.setImageDrawable(getResources().getDrawable(R.mipmap.location_green_small));
                }
            }else {
                location_fragment_titlt_tv.setText(newCity.cn_name);
            }

            // city is set only after a full build, so a repeat of the same city redraws from the
            // cityInfo and hotSale already held, and any other city starts new requests.
            if (city != null && city.code.equals(newCity.code)) {
                if(!getActivity().isFinishing())
                updateView();
            } else {

                requestData();

            }
        }
    }

    void upTag() {
        // Up to four tags get their own TagFragment. Example: 6 tags give 4 tag fragments plus one
        // more TagFragment with no tag set; 3 tags give 3 and no extra.
        int maxNum = Math.min(cityInfo.tags.size(), 4);
        tagLl.removeAllViews();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < maxNum; i++) {
            TagFragment tagFragment = new TagFragment();
            tagFragment.tag = cityInfo.tags.get(i);
            transaction.add(R.id.tag_ll, tagFragment);
        }

        if (cityInfo.tags.size() > 4) {
            TagFragment tagFragment = new TagFragment();
            transaction.add(R.id.tag_ll, tagFragment);
        }
        // commitAllowingStateLoss lets this run after the host's state is saved, at the price of
        // the change not being kept in that saved state.
        transaction.commitAllowingStateLoss();
        // Kept hidden until the bar is opened; bgShow's end makes it visible.
        tagLl.setVisibility(View.GONE);

        // The drawer fragment gets the same cityInfo the bar was built from.
        allTagsFragment = new AllTagsFragment();
        allTagsFragment.cityInfo = cityInfo;
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.all_tag_fragment, allTagsFragment);
        if(isAlive())
            fragmentTransaction.commitAllowingStateLoss();

        // Places the drawer off screen again for the new city.
        doTouch();
    }

    /**
     * Sets tagBackMinH to the screen height minus designedDP2px(70) and parks the drawer that far
     * down; allTagShow animates it back to 0.
     */
    void doTouch(){

        //初始化屏幕大小抽屉所需距离
        tagBackMinH = LocalDisplay.SCREEN_HEIGHT_PIXELS - LocalDisplay.designedDP2px(70);

        allTagFragmentLayout.setTranslationY(tagBackMinH);
    }

    /**
     * Written only by doTouch, so it stays 0 until upTag has run for a city with tags.
     */
    private   int   tagBackMinH;

    void loadFragment() {
        // A build still waiting to be committed is placed first, so that removeAllViews clears it.
        getChildFragmentManager().executePendingTransactions();
        // Clears every section from the previous build before the new ones are added in one
        // transaction.
        fragmentLl.removeAllViews();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        //Baner fragment
        banerFragment = new BanerFragment();
        transaction.add(R.id.fragment_ll, banerFragment);

        //city fragment部分
        ArrayList<Object> list;
        // The hot-sale section is added only in locationMode with at least one product. Example: 8
        // products give the first 5 plus MORE_PRODUCT; 3 products give all 3.
        if (DataProvider.getInstance().locationMode && hotSale != null && hotSale.products.size() > 0) {

            list = new ArrayList<>();
            if(hotSale.products.size() > 5){
                for(int i = 0; i<5; i++)
                    list.add(hotSale.products.get(i));
                list.add(MORE_PRODUCT);
            }
            else
                list.addAll(hotSale.products);

            transaction.add(R.id.fragment_ll, CityGroupFragment.newInstance(hotSale, list));
        }

        // The outer loop runs over cityInfo.groups, so sections appear in that order; a group is
        // shown only when its id also appears in group_ids.
        if (cityInfo.group_ids != null && cityInfo.groups != null ) {
            for (HTProductGroup productGroup : cityInfo.groups) {
                for (String group_id : cityInfo.group_ids) {
                    if (group_id.equals(productGroup.group_id)) {
                        int i;
                        // The type is matched against the string codes declared at the end of the
                        // class; any other type adds no section.
                        switch (productGroup.type) {
                            case PRODUCT:
                                // Only the first 5 ids are looked up, through the products
                                // registered in DataProvider by both loaders; MORE_PRODUCT is
                                // added when the group lists more than 5 ids, whether or not all
                                // were found.
                                if (productGroup.product_ids == null || cityInfo.products == null) {
                                    break;
                                }
                                list = new ArrayList<>();

                                ArrayList<String> products_ids = new ArrayList<>();
                                for(int j=0;j< Math.min(productGroup.product_ids.size(),5);j++) {
                                    products_ids.add(productGroup.product_ids.get(j));
                                }
                                list.addAll(DataProvider.getInstance().getProducts(products_ids));
                                if(productGroup.product_ids.size() > 5){
                                    list.add(MORE_PRODUCT);
                                }

                                transaction.add(R.id.fragment_ll, CityGroupFragment.newInstance(productGroup, list));
                                break;
                            case MERCHANT:
                                // Same rule as products, with merchants registered by
                                // loadCityInfo.
                                if (productGroup.merchant_ids == null || cityInfo.merchants == null) {
                                    break;
                                }
                                list = new ArrayList<>();

                                ArrayList<String> merchants_ids = new ArrayList<>();
                                for (int j = 0;j < Math.min(productGroup.merchant_ids.size(),5);j++) {
                                    merchants_ids.add(productGroup.merchant_ids.get(j));
                                }
                                list.addAll(DataProvider.getInstance().getMerchants(merchants_ids));

                                if(productGroup.merchant_ids.size() > 5){
                                    list.add(MORE_PRODUCT);
                                }


                                transaction.add(R.id.fragment_ll, CityGroupFragment.newInstance(productGroup, list));
                                break;
                            case ARTICLE:
                                // Ids are matched against cityInfo.articles, and only matches
                                // count. Example: 7 ids that all match give 5 articles, then the
                                // sixth id sees i = 5 and adds MORE_PRODUCT; exactly 5 matching
                                // ids give 5 articles and no marker.
                                if (productGroup.article_ids == null || cityInfo.articles == null) {
                                    break;
                                }
                                list = new ArrayList<>();
                                i = 0;
                                for (String article_id : productGroup.article_ids) {
                                    if (i > 4) {
                                        list.add(MORE_PRODUCT);
                                        break;
                                    }
                                    for (HtArticle article : cityInfo.articles) {
                                        if (i > 4) {
                                            break;
                                        }
                                        if (article_id.equals(article.article_id)) {
                                            list.add(article);
                                            i++;
                                        }
                                    }
                                }
                                transaction.add(R.id.fragment_ll, CityGroupFragment.newInstance(productGroup, list));
                                break;
                            case DISCOUNT:
                                // Same counting as articles, matched against cityInfo.discounts.
                                if (productGroup.discount_ids == null || cityInfo.discounts == null) {
                                    break;
                                }
                                list = new ArrayList<>();
                                        i = 0;
                                for (String discount_id : productGroup.discount_ids) {
                                    if (i > 4) {
                                        list.add(MORE_PRODUCT);
                                        break;
                                    }
                                    for (HTDiscount discount : cityInfo.discounts) {
                                        if (i > 4) {
                                            break;
                                        }
                                        if (discount_id.equals(discount.discount_id)) {
                                            list.add(discount);
                                            i++;
                                        }
                                    }
                                }
                                transaction.add(R.id.fragment_ll, CityGroupFragment.newInstance(productGroup, list));
                                break;
                            case GROUP:
                                // Collects every referenced group in id order with no cap, stores
                                // the full list in DataProvider under group_id + "cityGroupGroup",
                                // then shows at most 5 of them plus MORE_PRODUCT.
                                if (productGroup.group_ids == null || cityInfo.groups == null) {
                                    break;
                                }

                                list = new ArrayList<>();
                                i = 0;
                                for (String tmpId : productGroup.group_ids) {
                                    for (HTProductGroup group : cityInfo.groups) {
                                        if (tmpId.equals(group.group_id)) {
                                            list.add(group);
                                            i++;
                                        }
                                    }
                                }

                                DataProvider.getInstance().put(productGroup.group_id+"cityGroupGroup",list);

                                ArrayList<Object> tmpList = new ArrayList<>();
                                if(list.size()>5) {
                                    tmpList.add(list.get(0));
                                    tmpList.add(list.get(1));
                                    tmpList.add(list.get(2));
                                    tmpList.add(list.get(3));
                                    tmpList.add(list.get(4));
                                    tmpList.add(MORE_PRODUCT);
                                }else {
                                    tmpList.addAll(list);
                                }
                                transaction.add(R.id.fragment_ll, CityGroupFragment.newInstance(productGroup, tmpList));
                                break;
                        }
                        // 每个分组只处理第一次匹配
                        break;
                    }
                }
            }
        }


        //ChatFragment
        transaction.add(R.id.fragment_ll, CityChatFragment.newInstance(city.code,city.cn_name));

        // Banner, hot sale, groups and chat are committed together in the order added; the chat
        // section uses city, which updateView sets just before this method runs.
        transaction.commitAllowingStateLoss();


        // Without tags the bar, its list and the drawer are all hidden.
        if ( cityInfo.tags != null && cityInfo.tags.size() > 0) {
            upTag();
        } else {
            tagRl.setVisibility(View.GONE);
            tagLl.setVisibility(View.GONE);
            allTagFragmentLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Starts a fresh pair of requests for newCity: resets the countdown to the two expected
     * answers and moves the generation on, so that answers still in flight for an older city are
     * ignored.
     */
    void requestData() {

        requestCount =2;
        requestGeneration++;
        loadCityInfo();
        loadHotSale();
    }

    void loadCityInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("city_code", newCity.code);
        String url = URLHelper.createUrl(URLProvider.cityDataForApp, params);
        // The generation is captured now so the answer can tell whether a newer requestData has
        // run since.
        final int generation = requestGeneration;

        VolleyRequestManager.getInstance().get(false,url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (generation != requestGeneration) {
                    return;
                }
                // The "data" object is parsed with fastjson, stored under "cityInfo", and its
                // products and merchants registered so loadFragment can look them up by id.
                JSONObject data = jsonObject.optJSONObject("data");
                cityInfo = JSON.parseObject(data.toString(), HTCityInfo.class);
                DataProvider.getInstance().put("cityInfo", cityInfo);
                DataProvider.getInstance().putProduct(cityInfo.products);
                DataProvider.getInstance().putMerchant(cityInfo.merchants);

                synchronized (this) {
                    requestCount--;
                }
                // Skipped when the fragment is detached or its activity is finishing; the data is
                // still kept for the next upDate.
                if(getActivity() != null && !getActivity().isFinishing())
                    updateView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // A failure in either request shows the failure view, whose reload calls upDate
                // again.
                loadFailedFragment.showMe();
                loadingFragment.hideMe();
            }
        });
    }

    void loadHotSale() {
        Map<String, String> params = new HashMap<>();
        params.put("city_code", newCity.code);
        String url = URLHelper.createUrl(URLProvider.homeHotSale, params);
        final int generation = requestGeneration;
        VolleyRequestManager.getInstance().get(true,url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (generation != requestGeneration) {
                    return;
                }
                // Parsed into HtCityHotSale, stored under "hotSale", and its products registered
                // alongside those from the city info.
                JSONObject data = jsonObject.optJSONObject("data");
                hotSale = JSON.parseObject(data.toString(), HtCityHotSale.class);
                DataProvider.getInstance().put("hotSale", hotSale);
                DataProvider.getInstance().putProduct(hotSale.products);
                synchronized (this) {
                    requestCount--;
                }
                if(getActivity() != null && !getActivity().isFinishing())
                    updateView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadFailedFragment.showMe();
                loadingFragment.hideMe();
            }
        });
    }

    public void updateView(){
        // Example: after requestData, the first answer leaves requestCount at 1 and nothing is
        // built; the second brings it to 0 and the screen is built.
        if (requestCount <= 0 && cityInfo != null ) {
            scroll.setScrollY(0);
            // city changes only here, after both answers, so upDate's same-city test compares
            // against the last city actually shown.
            city = newCity;
            loadFragment();

            // Every group whose id matches opens TagsDetailActivity with "goWhere" = "group"; the
            // DataProvider key is then cleared so later upDate calls read null.
            if (go_group_id != null) {
                for (HTProductGroup group : cityInfo.groups) {
                    if (group.group_id.equals(go_group_id)) {
                        Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                        productGroupIntent.putExtra("goWhere", "group");
                        productGroupIntent.putExtra("group", group);
                        DataProvider.getInstance().put("productGroupDetail", group);
                        // NEW_TASK is added because the intent is built with the application
                        // context HiApplication.privarel.
                        productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        UmengEvent.postUmengEvent(UmengEvent.PRODUCTSGROUP, umengEvent);

                        //Mix panel
                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MORECITY, "more", "1");

                        getActivity().startActivity(productGroupIntent);
                        DataProvider.getInstance().clear("go_push_group_id");
                    }
                }
            }
            // Hidden only after a successful build; while requests are pending the loading view
            // stays up.
            loadingFragment.hideMe();
        }
    }
    /**
     * Marker entry appended to a section list when there are more items than are shown.
     */
    private static final String MORE_PRODUCT = "更多";
    /**
     * Type codes compared with HTProductGroup.type in loadFragment's switch.
     */
    private static final String PRODUCT = "8";
    private static final String MERCHANT = "10";
    private static final String ARTICLE = "13";
    private static final String DISCOUNT = "14";
    private static final String GROUP = "12";

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Calls back into the parent LocationFragment; after a failure newCity still differs from
         * city, so upDate sends the requests again.
         */
        @Override
        public void reload() {
            ((LocationFragment) getParentFragment()).upDate();
        }
    }
}
