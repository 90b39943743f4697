/*
 * Shows the user's favorite products and merchants in one RecyclerView, with a mode for deleting
 * checked entries. updateList takes the favorites grouped by city and flattens each kind with
 * turnList or turnMerchant, so a city-name String precedes that city's items. It then builds the
 * adapter. The two buttons switch the adapter between the flattened lists and record the choice in
 * productOrMerchant (1 products, 2 merchants). delete reads the positions checked in the adapter,
 * removes those items from the group lists and stores the groups through DataProvider. It posts
 * the removed ids to the server and shows the rebuilt list. A scroll listener slides the button
 * bar favRl with the list.
 */
package cc.privarel.travel.view.common.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.adapter.ProductListAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtFavoriteMerchant;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLProvider;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的产品-收藏-可删除
 */
public class ProductListCanDelFragment extends BaseFragment{

    /**
     * Merchant favorites grouped by city, as last passed to updateList; delMerchant edits these
     * groups in place.
     */
    public List<HtFavoriteMerchant> favMerchants;
    public List<HtFavoriteProduct> favProducts;
    public ListView listView;
    private RecyclerView productRecycler;
    public ProductListAdapter adapter;
    private List<Integer> checkPositionList;
    public Button leftBtn;
    public Button rightBtn;
    //1：产品，2：商户
    private int productOrMerchant;
    //存储的总类型
    public ArrayList<Object> list;                 //获取到得list
    /**
     * The list the adapter is constructed with.
     */
    public ArrayList<Object> datas;                //默认显示的list
    /**
     * Flattened product list that the adapter's checked positions index into; it must match what
     * the adapter shows.
     */
    public ArrayList<Object> productData;          //产品类型
    /**
     * Flattened merchant list, indexed by the adapter's merchant check positions.
     */
    public ArrayList<Object> merchantData;         //商户

    /**
     * -99 marks favRl's starting Y as not yet captured; it is read on the first scroll event,
     * after layout.
     */
    private int initY = -99;
    /**
     * Current Y of favRl, built up from scroll deltas.
     */
    private int ty = 0;
    public RelativeLayout favRl;                       //当前布局


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productData = new ArrayList<>();
        merchantData = new ArrayList<>();
        datas = new ArrayList<>();
        favProducts = new ArrayList<HtFavoriteProduct>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_fragment_product_list_del, container, false);
        productRecycler = (RecyclerView) view.findViewById(R.id.product_recycler_list);
        productRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        favRl = (RelativeLayout) view.findViewById(R.id.fav_button);
        favRl.setVisibility(View.VISIBLE);
        leftBtn = (Button) view.findViewById(R.id.left_btn);
        rightBtn = (Button) view.findViewById(R.id.right_btn);

        // Products are the default tab, matching productOrMerchant = 1 set below.
        leftBtn.setSelected(true);

        //产品type
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftBtn.setSelected(true);rightBtn.setSelected(false);
                productOrMerchant = 1;
                if (adapter != null) {
                    // Re-flattens favProducts on each click, so removals made by delList show up.
                    adapter.changeList(turnList(favProducts));
                }
            }
        });

        //商户type
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftBtn.setSelected(false);rightBtn.setSelected(true);
                productOrMerchant = 2;
                if (adapter != null) {
                    adapter.changeList(turnMerchant(favMerchants));
                }
            }
        });

        // ty moves against dy and is clamped between -height (bar fully hidden above) and initY.
        // With initY 0 and height 120, three scrolls of dy 50 give -50, -100, then -120. A scroll
        // of dy -200 gives 80, clamped back to 0.
        productRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (initY == -99){
                    initY = (int) favRl.getY();
                }
                int tagH = favRl.getHeight();
                ty -= dy;
                ty = Math.min(ty, initY);//高度最高点
                ty = Math.max(ty, -tagH);//高度最低点
                favRl.setY(ty);
            }
        });

        //默认的展示
        productOrMerchant = 1;
        return view;
    }

    /**
     * Adapter-改变删除
     * @param isChange
     */
    public void changeView(boolean isChange) {
        // Both check lists are cleared before toggling the mode, so positions checked earlier are
        // not reused.
        adapter.merchantCheckList.clear();
        adapter.checkPositionList.clear();
        adapter.changeDel(isChange);
    }

    /**
     * 获取到要删除的数据
     */
    public void delete() {
        // Both kinds are processed whatever tab is shown; each method does nothing but re-flatten
        // when its check list is empty. changeView must come after these reads because it clears
        // the check lists.
        productData = delList(adapter.checkPositionList);
        merchantData = delMerchant(adapter.merchantCheckList);
        changeView(false);
        //根据本地的type，选择list展示
        if (productOrMerchant == 1) {
            adapter.changeList(productData);
        } else {
            adapter.changeList(merchantData);
        }
    }

    /**
     * 本地数据加载
     * @param favProductsGet
     * @param favMerchantsGet
     */
    public void updateList(List<HtFavoriteProduct> favProductsGet,List<HtFavoriteMerchant> favMerchantsGet) {
        // clear() empties the previously held list; the field then points at the caller's list,
        // which later deletions change in place.
        favProducts.clear();
        this.favProducts = favProductsGet;
        favMerchants = favMerchantsGet;
        list = turnList(favProductsGet);
        datas.clear();
        // datas, list and productData all end up as the same flattened product list object.
        datas = list;
        productData = list;
        merchantData = turnMerchant(favMerchantsGet);
        // A new adapter replaces the old one on each call, dropping any checks made in it.
        ProductListAdapter productListAdapter = new ProductListAdapter(getContext(),datas,65,getActivity());
        adapter = productListAdapter;
        productRecycler.setAdapter(productListAdapter);
    }

    /**
     * 产品 - 获取刪除后的产品list
     * @param checkPositionlist
     * @return
     */
    public ArrayList<Object> delList(List<Integer> checkPositionlist) {
        ArrayList<String> delList = new ArrayList<String>();
        String del = "";
        //刪除收藏的产品
        if (checkPositionlist.size() > 0) {
            for (int position : checkPositionlist) {
                // String entries are city headers and are skipped; only HTProduct entries can be
                // deleted.
                if (productData.get(position) instanceof HTProduct) {
                    HTProduct delProduct = (HTProduct) productData.get(position);
                    // Every group is searched; contains and remove match by equals, and a product
                    // found in several groups is removed from each.
                    for (HtFavoriteProduct favP : favProducts) {
                        if (favP.products.contains(delProduct)) {
                            delList.add(delProduct.product_id);
                            favP.products.remove(delProduct);
                            // Ids are joined with a trailing comma, e.g. "12,34,", once per group
                            // the product is removed from.
                            del += delProduct.product_id + ",";
                        }
                        // An emptied group loses its city_name, so turnList no longer emits a
                        // header for it.
                        if (favP.products == null || favP.products.size() == 0) {
                            favP.city_name = null;
                        }
                    }
                }
            }
            //存储
            DataProvider.getInstance().put("favProductList", favProducts);
            //上传删除的记录
            HashMap<String, String> params = new HashMap<>();
            // Products are sent with type "1"; delMerchant sends "4" to the same URL.
            params.put("type", "1");
            params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            params.put("id", del);
            // The response is ignored, so the local removal stands whatever the server answers.
            VolleyRequestManager.getInstance().post(URLProvider.delFavoriteURLV2, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {


                }
            });
        }
        // Returns the groups re-flattened after removal.
        return turnList(favProducts);
    }

    /**
     * 商户 - 获取刪除后的商户list
     * @param checkPositionlist
     * @return
     */
    public ArrayList<Object> delMerchant(List<Integer> checkPositionlist) {
        ArrayList<String> delList = new ArrayList<String>();
        String del = "";
        //刪除收藏的商户
        if (checkPositionlist.size() > 0) {
            for (int position : checkPositionlist) {
                // Same steps as delList for merchants: city headers skipped, matches removed from
                // every group, and emptied groups lose their header.
                if (merchantData.get(position) instanceof HtMerchant) {
                    HtMerchant delMerchant = (HtMerchant) merchantData.get(position);
                    for (HtFavoriteMerchant favP : favMerchants) {
                        if (favP.merchants.contains(delMerchant)) {
                            delList.add(delMerchant.merchant_id);
                            favP.merchants.remove(delMerchant);
                            // Ids are joined with a trailing comma, once per group the merchant is
                            // removed from.
                            del += delMerchant.merchant_id + ",";
                        }
                        if (favP.merchants == null || favP.merchants.size() == 0) {
                            favP.city_name = null;
                        }
                    }
                }
            }

            //存储
            DataProvider.getInstance().put("favMerchant", favMerchants);
            //上传删除的记录
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "4");
            params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            params.put("id", del);
            VolleyRequestManager.getInstance().post(URLProvider.delFavoriteURLV2, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                }
            });
        }
        return turnMerchant(favMerchants);
    }


    /**
     * 把商户的列表改成紧凑显示在同一个，方便后期操作
     * @param merchant
     * @return
     */
    public ArrayList<Object> turnMerchant(List<HtFavoriteMerchant> merchant) {
        // Groups ("A", [m1, m2]) and (null, [m3]) flatten to ["A", m1, m2, m3]; a null city adds
        // no header.
        ArrayList<Object> list = new ArrayList<Object>();
        for (HtFavoriteMerchant favrite : merchant) {
            if (favrite.city_name != null) {
                list.add(favrite.city_name);
            }
            list.addAll(favrite.merchants);
        }
        return list;
    }

    /**
     * 把产品的列表改成紧凑显示在同一个，方便后期操作
     * @param product
     * @return
     */
    public ArrayList<Object> turnList(List<HtFavoriteProduct> product) {
        // Same flattening as turnMerchant: ("A", [p1]) and ("B", [p2, p3]) give ["A", p1, "B", p2,
        // p3].
        ArrayList<Object> list = new ArrayList<>();
        for (HtFavoriteProduct favrite : product) {
            if (favrite.city_name != null) {
                list.add(favrite.city_name);
            }
            list.addAll(favrite.products);
        }
        return list;
    }
}
