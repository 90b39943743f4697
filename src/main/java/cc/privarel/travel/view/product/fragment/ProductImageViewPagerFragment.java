/*
 * Builds the top of a product page from the host activity's productDetail, showing either a single
 * merchant header with a tag and name, or a swipeable pager of slider images with a row of page
 * dots. onCreateView finds the views, copies the slider URLs and then calls initView, so
 * productDetail must already be loaded on the activity. initView wires the share, back and heart
 * buttons. The heart toggles the favourite optimistically: activity.enshrine, the heart icon and
 * the cached "favProductList" in DataProvider change at once, the request is posted, and all three
 * are reversed only if the request fails.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 图片滑动 fragment
 */
public class ProductImageViewPagerFragment extends  BaseFragment {
    /**
     * Used only in the merchant layout: brief shows the first merchant tag as "#name", and cnName
     * shows the merchant name.
     */
    private TextView brief;
    private TextView cnName;

    /**
     * Merchant header image; it stays hidden unless initView chooses the merchant layout.
     */
    private HTImageView header;
    private LinearLayout info;
    /**
     * One image view per slider, in slider order; the pager adapter hands out these same instances
     * instead of creating pages.
     */
    public List<HTImageView> imageViewList = new ArrayList<>();
    /**
     * Dot indicators in slider order; the dot whose index equals the selected page is drawn
     * checked.
     */
    public List<ImageView> dotsList = new ArrayList<>();
    /**
     * The host, cast in onCreateView; its productDetail and productId are read here, and its
     * enshrine flag is read and written.
     */
    public ProductDetailActivity activity;
    public View view;
    public ViewPager vp;
    public LinearLayout dotLl;
    private ImageView shareBtn;
    private ImageView heart;
    private ImageView back;
    /**
     * Every slider URL in order, passed whole with the tapped index to the zoom viewer.
     */
    private ArrayList<String> imagesUrls;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_image_view_pager_fragment, container, false);
        vp = (ViewPager)view.findViewById(R.id.image_vp);
        dotLl = (LinearLayout)view.findViewById(R.id.dots);
        heart = (ImageView)view.findViewById(R.id.heart);
        brief = (TextView)view.findViewById(R.id.brief);
        cnName = (TextView)view.findViewById(R.id.cn_name);
        header = (HTImageView) view.findViewById(R.id.header_image);
        info = (LinearLayout) view.findViewById(R.id.info);
        // Both merchant views start hidden; initView shows them, and hides the pager, only for
        // merchant products.
        header.setVisibility(View.GONE);
        info.setVisibility(View.GONE);
        shareBtn = (ImageView) view.findViewById(R.id.share_btn);
        back = (ImageView) view.findViewById(R.id.product_back_btn);
        // This cast limits the fragment to ProductDetailActivity; any other host throws
        // ClassCastException here.
        activity = (ProductDetailActivity)getActivity();
        // Filled before initView so every image click listener can share the same URL list.
        imagesUrls = new ArrayList<>();
        for(int i = 0; i < activity.productDetail.images.sliders.size(); i++) {
            imagesUrls.add(activity.productDetail.images.sliders.get(i).image_url);
        }
        initView();
        return view;
    }

    // 初始化图片列表
    private void initView() {

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs a link; with an empty link_url the tap does nothing. The first
                // slider image becomes the share picture, so sliders must hold at least one entry.
                if (StringUtil.isNotEmpty(activity.productDetail.link_url)) {
                    Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
                    shareIntent.putExtra("shareContentTitle", activity.productDetail.description.name);
                    shareIntent.putExtra("targetUrl", activity.productDetail.link_url);
                    shareIntent.putExtra("shareImage", activity.productDetail.images.sliders.get(0).image_url);
                    startActivity(shareIntent);
                    // Passing zero for both animations shows the share screen with no transition.
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        // The merchant layout needs both the merchant flag and a merchant object; otherwise the
        // slider pager is built, even for a merchant product.
        if(activity.productDetail.isMerchant()&&activity.productDetail.merchant != null) {
            vp.setVisibility(View.GONE);
            header.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);
            // Requested at screen width by 260 design dp, the same size as each slider page;
            // get(0) requires at least one slider.
            header.loadImage(activity.productDetail.images.sliders.get(0).image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(260));
            if(activity.productDetail.merchant.in_tags != null && activity.productDetail.merchant.in_tags.size() > 0) {
                // Only the first tag is shown, so a first tag named "Cafe" gives "#Cafe"; with no
                // tags the label is hidden.
                brief.setText(String.format("#%s",activity.productDetail.merchant.in_tags.get(0).name));
            } else {
                brief.setVisibility(View.GONE);
            }

            cnName.setText(activity.productDetail.merchant.name);
        } else {
            // Images and dots are built in the same pass, so imageViewList and dotsList stay
            // index-aligned with sliders, which the adapter and the page listener rely on.
            for(int i = 0; i < activity.productDetail.images.sliders.size(); i++) {
                HTImageView view = new HTImageView(getContext());
                view.loadImage(activity.productDetail.images.sliders.get(i).image_url,LocalDisplay.SCREEN_WIDTH_PIXELS,LocalDisplay.designedDP2px(260));
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                imageViewList.add(view);
                // Copied into a final local so each listener opens the zoom viewer at its own
                // image; tapping the third page passes index 2.
                final int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.goZoomViewPager(imagesUrls, finalI);
                    }
                });

                ImageView dot = new ImageView(getContext());
                // Only the first dot starts checked, matching the pager's initial page 0.
                if(i == 0){
                    // getResources throws when the fragment is not attached, so the drawable is
                    // skipped in that case and the dot stays empty.
                    if(this.isAdded())
                        dot.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
                } else {
                    if(this.isAdded())
                        dot.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                }
                // 8 px of padding on the left and right spaces the dots apart.
                dot.setPadding(8,0,8,0);
                dotsList.add(dot);
                dotLl.addView(dot);
            }



            vp.setAdapter(new slideImgVpAdapter());
            vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Every dot is repainted on each selection, e.g. selecting page 1 of 3 checks
                    // dot 1 and unchecks dots 0 and 2.
                    for(int i = 0; i < dotsList.size(); i++) {
                        ImageView iv = dotsList.get(i);
                        if(i == position)
                            iv.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
                        else
                            iv.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }


        // Starts red when the activity already marks the product as favourited; otherwise the
        // layout's own heart icon stays.
        if(activity.enshrine) {
            heart.setImageDrawable(getResources().getDrawable(R.mipmap.heart_red));
        }
        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFav();
            }
        });

    }

    // 图片滑动视图vp的适配器
    private class slideImgVpAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached, not discarded, so the same instance can be added again
            // when the page returns.
            HTImageView cv = imageViewList.get(position);
            container.removeView(cv);
        }

        @Override
        public int getCount() {
            // The count follows sliders, which also sized imageViewList, so every position indexes
            // imageViewList directly.
            return activity.productDetail.images.sliders  == null ? 0 : activity.productDetail.images.sliders.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HTImageView cv = imageViewList.get(position);

            // A cached view may still have a parent, and addView throws IllegalStateException for
            // a view that already has one, so it is detached first.
            ViewParent vp = cv.getParent();
            if(vp != null){
                ViewGroup parent = (ViewGroup)vp;
                parent.removeView(cv);
            }
            container.addView(cv);
            return cv;
        }

    }

    // 加入或取消 收藏夹
    private void addFav() {
        // A logged-out user is sent to the login screen, and nothing else changes.
        if(AccountManager.getInstance().isLogined()){
            // Marks the collection as changed so that it is loaded again later.
            DataProvider.needLoadCollection = true;
            String sUserID = AccountManager.getInstance().currentAccount.getUserId();
            HashMap<String , String > params = new HashMap<>();
            params.put("customer_id", sUserID);
            params.put("product_id", activity.productId);
            // Removing: the flag, icon and cache change before the request; the error handler
            // restores all of them.
            if(activity.enshrine) {
                activity.enshrine = false;
                heart.setImageDrawable(getResources().getDrawable(R.mipmap.heart_gray));
                delFavList();
                Toast to = Toast.makeText(getContext(), "已取消收藏", Toast.LENGTH_SHORT);
                to.setGravity(Gravity.CENTER,0,0);
                to.show();
                VolleyRequestManager.getInstance().post(URLProvider.delFavoriteURL, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        activity.enshrine = true;
                        addFavList();
                        // The flag and cache are rolled back even when the fragment is detached;
                        // only the icon and toast need it attached.
                        if (!isAdded()) {
                            return;
                        }
                        heart.setImageDrawable(getResources().getDrawable(R.mipmap.heart_red));
                        Toast to = Toast.makeText(getContext(), "网络连接失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                        to.setGravity(Gravity.CENTER,0,0);
                        to.show();
                    }
                });
            } else {
                // Adding: the icon and cache change at once; the flag is set after the post is
                // queued.
                heart.setImageDrawable(getResources().getDrawable(R.mipmap.heart_red));
                addFavList();
                Toast to = Toast.makeText(getContext(), "                已加入心愿单\n可在“个人中心”中查看我的心愿单", Toast.LENGTH_SHORT);
                to.setGravity(Gravity.CENTER,0,0);
                to.show();
                VolleyRequestManager.getInstance().post(URLProvider.getFavoriteURL, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("add", response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed add resets the flag and takes the product back out of the
                        // cached list.
                        activity.enshrine = false;
                        delFavList();
                        if (!isAdded()) {
                            return;
                        }
                        heart.setImageDrawable(getResources().getDrawable(R.mipmap.heart_gray));
                        Toast to = Toast.makeText(getContext(), "收藏失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                        to.setGravity(Gravity.CENTER,0,0);
                        to.show();
                    }
                });
                // Set right after queuing the request; the error handler sets it back to false if
                // the post fails.
                activity.enshrine = true;
            }
        } else{
            Intent myFavouriteProductIntent = new Intent(getActivity(), LoginActivity.class);
            startActivity(myFavouriteProductIntent);
        }

    }

    // 从收藏夹删除
    public void delFavList(){
        // Finds the product matching productId across all city groups (the last match wins), then
        // removes it from any group that contains it. The cached list is edited in place and put
        // back under the same key; when nothing is cached, the null that was read is stored again.
        List<HtFavoriteProduct> favProducts = new ArrayList<>();
        favProducts = (List<HtFavoriteProduct>)DataProvider.getInstance().get("favProductList");
        if(favProducts != null) {
            HTProduct delProduct = new HTProduct();
            for(HtFavoriteProduct favProduct: favProducts) {
                for(HTProduct product: favProduct.products) {
                    if(product.product_id.equals(activity.productId)) {
                        delProduct = product;
                    }
                }
            }
            for(HtFavoriteProduct favProduct: favProducts) {
                if(favProduct.products.contains(delProduct)) {
                    favProduct.products.remove(delProduct);
                }
                // A group left with no products has its city_name cleared.
                if(favProduct.products==null||favProduct.products.size()==0){
                    favProduct.city_name = null;
                }
            }
        }
        DataProvider.getInstance().put("favProductList", favProducts);
    }

    // 添加到收藏夹，内存中同步更新
    public void addFavList(){
        // Looks up productId in DataProvider's productPool and adds that product to each cached
        // group whose city_code equals the product's, copying its city_name to the group. If the
        // product is not in the pool, or no list is cached, nothing is added.
        List<HtFavoriteProduct> favProducts = new ArrayList<>();
        favProducts = (List<HtFavoriteProduct>)DataProvider.getInstance().get("favProductList");
        if(favProducts != null) {
            HTProduct addProduct = new HTProduct();
            for(HtFavoriteProduct favProduct: favProducts) {
                if(favProduct.city_code.equals(activity.productDetail.city_code)) {
                    addProduct = DataProvider.getInstance().productPool.get(activity.productId);
                    if(addProduct != null) {
                        favProduct.products.add(addProduct);
                        favProduct.city_name = addProduct.city_name;
                    }
                }
            }
        }
        DataProvider.getInstance().put("favProductList", favProducts);
    }
}
