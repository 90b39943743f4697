/*
 * Loads the signed-in user's favourite products from the server and shows them as one scrolling
 * list in which each city name is followed by its products. onCreate wires the back button,
 * prepares the recycler and the empty-list fragment, starts loadData, and places a ReloadFragment
 * in the failure slot. loadData flattens the city groups into a mixed list of String titles and
 * HTProduct rows. It then either shows the empty-list fragment or hands the list to a new
 * ProductListAdapter. A failed request shows the reload fragment, whose reload calls loadData
 * again.
 */
package cc.privarel.travel.view.user.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.city.fragment.EmptyFavoriteListFragment;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.ProductListCanDelFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFavActivity extends BaseActivity {

    /**
     * Both fragments are created once in onCreate; the empty-list one is attached only when a load
     * returns no groups at all.
     */
    ProductListCanDelFragment productListFragment;
    EmptyFavoriteListFragment emptyFavoriteListFragment;

    private RecyclerView productRecycler;
    private LoadFailedFragment loadFailedFragment;
    /**
     * Replaced by a fresh adapter on every successful non-empty load, so it wraps the most recent
     * response.
     */
    public ProductListAdapter listAdapter;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fav);

        // The back control just closes the activity; no result is set.
        RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.activity_btn_return);
        backBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                finish();
            }
        });

        productListFragment = new ProductListCanDelFragment();
        emptyFavoriteListFragment = new EmptyFavoriteListFragment();
        // The activity is given to the fragment as its context before the fragment is ever
        // attached, since loadData may show it.
        emptyFavoriteListFragment.context = this;

        productRecycler = (RecyclerView) findViewById(R.id.product_recycler_list);
        // A layout manager must be set before the adapter can lay out rows; this one stacks them
        // vertically.
        productRecycler.setLayoutManager(new LinearLayoutManager(this));

        loadData();

        // The failure fragment is placed in its container up front and made visible only through
        // showMe when a request fails.
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
    }

    /**
     * Requests the favourites of the current account and rebuilds the list from the response;
     * called from onCreate and again from ReloadFragment.reload. Each call builds new lists, so a
     * reload replaces the rows rather than appending to them.
     */
    private void loadData()
    {
        // Requires someone to be signed in, because currentAccount is dereferenced without a
        // check.
        String sUserID = AccountManager.getInstance().currentAccount.getUserId();

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put( "customer_id", sUserID );

        // The user id is sent as the customer_id query parameter of the favourites URL.
        String url = URLProvider.createUrl(URLProvider.customerFavoriteURL, parameters);
        HTLog.d("load user favorite %s", url);
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Flattening example: data [{city A, products p1,p2}, {city B, products p3}]
                // becomes ["A", p1, p2, "B", p3], five rows whose view types come out as
                // 0,1,1,0,1.
                ArrayList<Object> productList = new ArrayList<Object>();
                List<HtFavoriteProduct> fa = JSON.parseArray(response.optString("data"), HtFavoriteProduct.class);
                ArrayList<Map<String, Object>> newProductGroups = new ArrayList<Map<String, Object>>();
                for (HtFavoriteProduct favoriteProduct: fa)
                {
                    Map<String, Object> newProductGroup = new HashMap<String, Object>();
                    newProductGroup.put("group_description", favoriteProduct.city_name);
                    newProductGroup.put("products", favoriteProduct.products);
                    newProductGroups.add(newProductGroup);

                    productList.add( favoriteProduct.city_name );
                    productList.addAll( favoriteProduct.products );
                }

                FragmentManager fm = getSupportFragmentManager();

                // A city with no products still adds its title, so this branch is taken only when
                // the response holds no groups at all.
                if (productList.size() == 0) {
                    fm.beginTransaction().replace(R.id.all_product_fragment, emptyFavoriteListFragment).commit();
                    // Runs the commit immediately, so any views the fragment adds are already in
                    // the hierarchy when the next line looks up empty_favourite_block.
                    fm.executePendingTransactions();
                    findViewById(R.id.empty_favourite_block).setVisibility(View.GONE);
                } else {
                    // The adapter keeps a reference to this list itself, not a copy.
                    listAdapter = new ProductListAdapter(MyFavActivity.this, productList);
                    productRecycler.setAdapter(listAdapter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request error shows the failure view together with its reload action.
                loadFailedFragment.showMe();
            }
        });
    }

    // Flat list of city names (group titles) followed by their products
    public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Mixed list: String entries are group titles, and every other entry is cast to HTProduct
         * when it is bound.
         */
        ArrayList<Object> list;
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        /**
         * These view fields belong to the adapter rather than to a holder, so each holder creation
         * or bind overwrites them and they point at the last row touched.
         */
        public TextView tvProductName;
        public TextView tvSoldCount;
        public TextView tvCommentsCount;
        public TextView tvProductPrice;
        public HTImageView imageView;
        public LinearLayout layout;
        public TextView titleName;
        public ImageView imgScoreStars;
        public ProductListAdapter(Context context, ArrayList<Object> mproductList) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            list = mproductList;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder view, int position) {

            // Branching on the holder class keeps binding in step with getItemViewType. Title
            // holders get the String, and product holders get only the product name.
            if (view instanceof TitleViewHolder) {
                String title = (String)list.get(position);
                titleName = (TextView)view.itemView.findViewById(R.id.product_list_group_description);
                titleName.setText(title);
            }else {
                final HTProduct product = (HTProduct)list.get(position);
                tvProductName = (TextView)view.itemView.findViewById(R.id.favorite_item_product_name);
                tvProductName.setText(product.name);
            }
        }

        /**
         * @return 0 for a group title (city name), 1 for a product
         */
        @Override
        public int getItemViewType(final int position) {
            // Any String entry counts as a title, matching how loadData inserts the city names.
            if( list.get( position ) instanceof String ){
                return 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows instead of failing.
            return list == null ? 0 : list.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            // Inflating against parent with attachToRoot false gives the row the parent's layout
            // params and leaves attaching the row to the RecyclerView.
            return viewType == 0 ? new TitleViewHolder(mLayoutInflater.inflate(R.layout.product_list_group_item_view, parent, false)) : new ProductViewHolder(mLayoutInflater.inflate(R.layout.product_item_view, parent, false));
        }

        public class TitleViewHolder extends RecyclerView.ViewHolder{

            TitleViewHolder(View mView){
                super(mView);
                // Writes the shared adapter field, not a holder field; onBindViewHolder looks the
                // view up again from itemView.
                titleName = (TextView)mView.findViewById(R.id.product_list_group_description);
            }
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder
        {


            ProductViewHolder( View mView )
            {
                super( mView );

                // Looks up the product row's views and stores them in the adapter's shared fields.
                tvProductName = (TextView)mView.findViewById(R.id.favorite_item_product_name);
                tvSoldCount = (TextView)mView.findViewById(R.id.favorite_item_product_sold_count);
                tvCommentsCount = (TextView)mView.findViewById(R.id.favorite_item_product_comments_count);
                tvProductPrice = (TextView)mView.findViewById(R.id.favorite_item_product_price);
                imageView = (HTImageView)mView.findViewById(R.id.favorite_item_product_cover);
                layout = (LinearLayout)mView.findViewById(R.id.product_item_flash_shipping);

                imgScoreStars = (ImageView)mView.findViewById(R.id.favorite_item_score_stars);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgScoreStars.getLayoutParams();
            }
        }
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            ((MyFavActivity) getActivity()).loadData();
        }
    }
}
