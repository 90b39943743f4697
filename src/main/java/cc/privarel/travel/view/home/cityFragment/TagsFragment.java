/*
 * Shows a city's top product groups, a wishlist entry and an optional discount-coupon entry, all
 * built from the city info cached under "cityInfo" in DataProvider. onCreateView binds the views
 * and then calls upData. upData fills the list with groups whose on_top is 1, picks the wishlist
 * icon by login state and wires the click handlers. Tapping the wishlist fetches the user's
 * favourites for the city and opens TagsDetailActivity with them. Tapping a group or the discount
 * entry logs analytics events and opens the matching screen. When no city info is cached, upData
 * leaves the views untouched.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTFavorite;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtFavoriteMerchant;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ListViewHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.activity.DiscountGroupActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TagsFragment extends BaseFragment {

    private ListView listView;

    /**
     * Reassigned from DataProvider on each upData call; the click handlers read this field when
     * clicked, not when created, so a later upData changes the city they use.
     */
    public HTCityInfo cityInfo;
    private RelativeLayout myFav;
    public ImageView favImg;

    public TextView myFavText;

    private RelativeLayout discountTag;

    public TextView discountTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_tags, null);
        listView = (ListView) view.findViewById(R.id.city_product_tag_list);
        myFav = (RelativeLayout) view.findViewById(R.id.my_fav);
        favImg = (ImageView) view.findViewById(R.id.fav_img);
        myFavText = (TextView) view.findViewById(R.id.my_fav_text);
        discountTag = (RelativeLayout) view.findViewById(R.id.discount_tag);
        discountTv = (TextView) view.findViewById(R.id.discount_tv);
        // Runs only after every findViewById above, because upData writes into myFavText, favImg
        // and discountTv and sets listeners on myFav and discountTag.
        upData();
        return view;
    }

    /**
     * Can be called again to show a newly cached city: it builds a fresh adapter and replaces
     * every click listener, so no row or handler from the previous city remains.
     */
    public void upData() {
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        if (cityInfo != null) {
            myFavText.setText("我的心愿单（" + cityInfo.city_info.cn_name + "）");
            //初始化listView
            ListViewDataAdapter<HTProductGroup> adapter = new ListViewDataAdapter<>();
            // TagViewHolder is an inner class, so the fragment is passed as its enclosing instance
            // for the adapter to construct it.
            adapter.setViewHolderClass(this, TagViewHolder.class);
            // Only groups flagged on_top == 1 are listed; for example, flags 1, 0, 1 give a
            // two-row list, and a city with none flagged gets an empty list.
            for (HTProductGroup group : cityInfo.groups) {
                if (group.on_top == 1) {
                    adapter.getDataList().add(group);
                }
            }
            listView.setAdapter(adapter);
            // Called after setAdapter so the helper works from the filled adapter.
            ListViewHelper.setListViewHeightBasedOnChildren(listView);
            //初始化我的心愿单图片
            if (AccountManager.getInstance().isLogined()) {
                favImg.setImageResource(R.mipmap.login_fav);
            } else {
                favImg.setImageResource(R.mipmap.unlogin);
            }

            // The discount entry appears only with at least one discount; a null or empty list
            // sets it GONE, so it takes no layout space.
            if(cityInfo.discounts!=null && cityInfo.discounts.size()>0){
                discountTag.setVisibility(View.VISIBLE);
                discountTv.setText(cityInfo.city_info.cn_name+"购物折扣券");
                discountTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            interDiscount();
                    }
                });
            }else {
                discountTag.setVisibility(View.GONE);
            }

            myFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled while handling the tap so repeated taps don't start several
                    // requests; the success callback, the error callback and the login branch each
                    // re-enable it.
                    myFav.setEnabled(false);
                    if (AccountManager.getInstance().isLogined()) {
                        // Built before the request and captured by the callbacks, which add the
                        // favourite lists once the response arrives.
                        final Intent myFavouriteProductIntent = new Intent(getContext(), TagsDetailActivity.class);
                        myFavouriteProductIntent.putExtra("goWhere", "favourite");
                        myFavouriteProductIntent.putExtra("favouriteCity", cityInfo.city_info);
                        String sUserID = AccountManager.getInstance().currentAccount.getUserId();
                        String sCityCode = cityInfo.city_info.city_code;
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("customer_id", sUserID);
                        parameters.put("city_code", sCityCode);
                        // The query carries customer_id and city_code, so only this user's
                        // favourites in this city are returned.
                        String url = URLProvider.createUrl(URLProvider.myFavoriteURL,parameters);
                        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Re-enabled before the isAdded check, so the button works again
                                // even when the response arrives after the fragment was detached.
                                myFav.setEnabled(true);
                                // A detached fragment cannot start an activity, so the response is
                                // dropped in that case.
                                if (!isAdded()) return;
                                // Each product entry and each merchant entry holds its own list;
                                // the loops below flatten them, e.g. product entries holding 3 and
                                // 2 products give one list of 5.
                                HTFavorite favorite = JSON.parseObject(response.optString("data").toString(), HTFavorite.class);
                                ArrayList<HTProduct> favouriteProductList = new ArrayList<>();
                                ArrayList<HtMerchant> favouriteMerchantList = new ArrayList<>();
                                for (HtFavoriteProduct favinfo : favorite.products) {
                                    favouriteProductList.addAll(favinfo.products);
                                }
                                for (HtFavoriteMerchant fav : favorite.merchants) {
                                    favouriteMerchantList.addAll(fav.merchants);
                                }
                                // The list is empty only with neither products nor merchants.
                                if (favouriteProductList.size() > 0 || favouriteMerchantList.size() > 0) {
                                    // When the flag is true, neither list is put in the intent.
                                    myFavouriteProductIntent.putExtra("ProductList", favouriteProductList);
                                    myFavouriteProductIntent.putExtra("MerchantList", favouriteMerchantList);
                                    myFavouriteProductIntent.putExtra("isEmptyFavourite", false);
                                } else {
                                    myFavouriteProductIntent.putExtra("isEmptyFavourite", true);
                                }
                                // Analytics are sent only on a successful response, just before
                                // the screen opens.
                                umengEvent.put("from_city", cityInfo.city_info.city_code);
                                UmengEvent.postUmengEvent(UmengEvent.FAVORITE, umengEvent);
                                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.FAVORITE, "from_carousel", cityInfo.city_info.city_code);
                                startActivity(myFavouriteProductIntent);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure nothing is opened; only the button is re-enabled.
                                myFav.setEnabled(true);
                            }
                        });
                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // A user who is not logged in gets the login screen, opened for a result
                        // with request code 501, instead of the request. The button is re-enabled
                        // at once because no request is pending.
                        startActivityForResult(intent, 501);
                        myFav.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * One row per top group, showing the group name and an icon chosen by tags_type; showData
     * rebinds both the text and the click target for the group at each position.
     */
    private class TagViewHolder extends ViewHolderBase<HTProductGroup> {
        private TextView title;
        private ImageView img;
        private ImageView circle;
        private View view;

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view = layoutInflater.inflate(R.layout.home_fragment_tag_view, null);
            title = (TextView) view.findViewById(R.id.text);
            img = (ImageView) view.findViewById(R.id.img);
            circle = (ImageView) view.findViewById(R.id.circle);
            // Every row shows the circle.
            circle.setVisibility(View.VISIBLE);
            return view;
        }

        @Override
        public void showData(int position, final HTProductGroup group) {
            title.setText(group.name);
            // tags_type 1 to 8 each select an icon; any other value leaves the image view as it
            // was.
            switch (group.tags_type) {
                case 1:
                    img.setImageResource(R.mipmap.cate);
                    break;
                case 2:
                    img.setImageResource(R.mipmap.ticket);
                    break;
                case 3:
                    img.setImageResource(R.mipmap.traffic);
                    break;
                case 4:
                    img.setImageResource(R.mipmap.oneday_tour);
                    break;
                case 5:
                    img.setImageResource(R.mipmap.home_gift);
                    break;
                case 6:
                    img.setImageResource(R.mipmap.show);
                    break;
                case 7:
                    img.setImageResource(R.mipmap.tag_try);
                    break;
                case 8:
                    img.setImageResource(R.mipmap.tag_protect);
                    break;
            }

            // Replaced on each showData call, so the listener always captures the group currently
            // bound to this row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.setClickable(false);
                    final Intent myFavouriteProductIntent = new Intent(getContext(), TagsDetailActivity.class);
                    // goWhere is "group" here and "favourite" in the wishlist path; it marks which
                    // of the two ways this fragment opened TagsDetailActivity.
                    myFavouriteProductIntent.putExtra("goWhere", "group");
                    myFavouriteProductIntent.putExtra("group", group);
                    // The analytics value joins city code, group id and group name through
                    // StringUtil.arg2String.
                    umengEvent.put("from_city", StringUtil.arg2String(cityInfo.city_info.city_code, group.group_id, group.name));
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCTSTOPGROUP, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTSTOPGROUP, "from_city", StringUtil.arg2String(cityInfo.city_info.city_code, group.group_id, group.name));
                    startActivity(myFavouriteProductIntent);
                    view.setClickable(true);
                }
            });
        }
    }

    /**
     * Logs the discount-list event keyed by city code and Chinese name, then opens
     * DiscountGroupActivity with an intent that carries no extras.
     */
    private void interDiscount(){
        discountTag.setClickable(false);
        final Intent myFavouriteProductIntent = new Intent(getContext(), DiscountGroupActivity.class);
        umengEvent.put("from_city_tag", StringUtil.arg2String(cityInfo.city_info.city_code, cityInfo.city_info.cn_name));
        UmengEvent.postUmengEvent(UmengEvent.DISCOUNTLIST, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.DISCOUNTLIST, "from_city_tag", StringUtil.arg2String(cityInfo.city_info.city_code, cityInfo.city_info.cn_name));
        startActivity(myFavouriteProductIntent);
        discountTag.setClickable(true);
    }
}
