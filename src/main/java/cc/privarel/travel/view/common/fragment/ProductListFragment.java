/*
 * Shows products in a ListView, either flat or split into groups headed by description rows.
 * updateList loads plain products, and updateListGroup loads one description followed by products,
 * which sets onlyOneGroup. updateListGroupped loads several groups from maps. Each copies into a
 * list the fragment keeps and passes it to dataChanged, which replaces the adapter's contents. The
 * update methods need onCreateView to have run, since listAdapter is created there. The inner
 * adapter draws a product row or a group header per item and reuses convertView only when it is
 * the matching kind.
 */
package cc.privarel.travel.view.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.ScoreStarBMP;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductListFragment extends BaseFragment {

    public ListView listView;
    public RecyclerView recycler;

    private ProductListAdapter listAdapter;
    private ArrayList<Object> productList;
    /**
     * Holds description Strings interleaved with the products of each group.
     */
    private ArrayList<Object> productListWithGroupInfo;
    private boolean isGrouped;
    /**
     * True only after updateListGroup; switches group rows to the new_title style.
     */
    private boolean onlyOneGroup;

    /**
     * Used as the analytics key when a product is tapped.
     */
    public String fromWhere = "simple";

    /**
     * Must be set before onCreateView to be added to the list.
     */
    public View mHeaderView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isGrouped = false;

        productList = new ArrayList<Object>();
        productListWithGroupInfo = new ArrayList<Object>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.common_fragment_product_list, container, false);

        listView = (ListView) view.findViewById(R.id.favoriteListView);
        // The header is added only when one is set and the list has none yet.
        if(listView.getHeaderViewsCount() == 0 && mHeaderView != null){
            listView.addHeaderView(mHeaderView);
        }

        if(isGrouped == false) {
            listAdapter = new ProductListAdapter(getActivity(), R.layout.product_item_view, new ArrayList<Object>(), listView);
        } else {
            listAdapter = new ProductListAdapter(getActivity(), R.layout.product_item_view, new ArrayList<Object>(), listView);
        }
        listView.setAdapter(listAdapter);

        return view;
    }

    public void updateList(ArrayList<HTProduct> newProductList) {
        isGrouped = false;
        productList.clear();
        // Copies the items, so later changes to the caller's list do not reach productList.
        productList.addAll(newProductList);

        dataChanged(productList);
    }

    public void updateListGroup(String descriptoin, ArrayList<HTProduct> products) {
        isGrouped = true;
        onlyOneGroup = true;
        productListWithGroupInfo.clear();

        productListWithGroupInfo.add(descriptoin);
        productListWithGroupInfo.addAll(products);

        dataChanged(productListWithGroupInfo);
    }

    public void updateListGroupped(ArrayList<Map<String, Object>> newProductGroups) {
        isGrouped = true;
        onlyOneGroup = false;
        productListWithGroupInfo.clear();

        for(Map<String, Object> newProductGroup : newProductGroups) {
            // Each map needs a "group_description" entry, shown through toString, and a "products"
            // entry whose elements must be HTProduct or the loop's cast throws.
            productListWithGroupInfo.add(newProductGroup.get("group_description"));
            for(HTProduct htProduct : (ArrayList<HTProduct>)newProductGroup.get("products")) {
                productListWithGroupInfo.add(htProduct);
            }
        }

        dataChanged(productListWithGroupInfo);
    }

    private void dataChanged(ArrayList<Object> newData) {
        // Replaces the adapter's contents wholesale, so an earlier grouped or flat load is
        // discarded.
        listAdapter.clear();
        listAdapter.addAll(newData);
        listAdapter.notifyDataSetChanged();
    }

    class ProductListAdapter extends ArrayAdapter<Object> {

        private int mLayoutResourceId;

        /**
         * resource is the product row layout; group rows always use product_list_group_item_view.
         */
        public ProductListAdapter(Context context, int resource, List<Object> objects, ListView _listview) {
            super(context, resource, objects);
            mLayoutResourceId = resource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Object obj = getItem(position);

            // Any item that is not an HTProduct is drawn as a group header.
            if( obj instanceof HTProduct) {

                // check the convertView is product item  or group item
                if( convertView == null || (convertView.findViewById(R.id.lead_line) != null)) {
                    LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
                    convertView = inflater.inflate(mLayoutResourceId, parent, false);
                }

                HTProduct product = (HTProduct)obj;

                updateProductItemView(convertView, product);

            } else {

                // check the convertView is product item  or group item
                if( convertView == null || (convertView.findViewById(R.id.lead_line) == null)) {
                    convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.product_list_group_item_view, parent, false);
                }

                // In single-group mode the lead line and plain description are hidden and the
                // new_title block shows the text instead.
                if(onlyOneGroup) {
                    ImageView imgv = (ImageView) convertView.findViewById(R.id.lead_line);
                    imgv.setVisibility(View.GONE);
                    RelativeLayout newTitle = (RelativeLayout) convertView.findViewById(R.id.new_title);
                    TextView tv = (TextView) convertView.findViewById(R.id.product_list_group_description);
                    tv.setVisibility(View.GONE);
                    newTitle.setVisibility(View.VISIBLE);
                    TextView tv2 = (TextView) convertView.findViewById(R.id.new_title_tv);
                    tv2.setText(obj.toString());
                }
                TextView tv = (TextView) convertView.findViewById(R.id.product_list_group_description);
                tv.setText(obj.toString());
            }


            return convertView;
        }

        private void updateProductItemView(View convertView, final HTProduct product)
        {
            // The product id is kept as the content description and read back in the click log.
            convertView.setContentDescription(product.product_id);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    HTLog.d("clicked", "product_id" + view.getContentDescription());

                    umengEvent.put(fromWhere, StringUtil.arg2String(product.city_code, product.product_id, product.name));
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);

                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, fromWhere, StringUtil.arg2String(product.city_code, product.product_id, product.name));

                    // Opens the detail page through IntentHelper using the product's id and type.
                    IntentHelper.goProductDetail(product.product_id,product.type);
                }
            });

            TextView tvProductName = (TextView) convertView.findViewById(R.id.favorite_item_product_name);
            tvProductName.setText(product.name);

            TextView tvSoldCount = (TextView) convertView.findViewById(R.id.favorite_item_product_sold_count);
            // Counts are wrapped in parentheses, so 12 sales shows as "(12)".
            tvSoldCount.setText("(" + product.sale_num + ")");

            TextView tvCommentsCount = (TextView) convertView.findViewById(R.id.favorite_item_product_comments_count);
            tvCommentsCount.setText("(" + product.comment_stat.total + ")");

            TextView tvProductPrice = (TextView) convertView.findViewById(R.id.favorite_item_product_price);
            tvProductPrice.setText("￥ "+product.show_prices.price);

            HTImageView imageView = (HTImageView) convertView.findViewById(R.id.favorite_item_product_cover);
            imageView.loadImage(product.cover_image,
                    LocalDisplay.dp2px(75), LocalDisplay.dp2px(75));

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.product_item_flash_shipping);
            // The flash shipping badge appears only for products where isFlashShipping() is true.
            if(!product.isFlashShipping()){
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
            ImageView imgScoreStars = (ImageView)convertView.findViewById(R.id.favorite_item_score_stars);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imgScoreStars.getLayoutParams();
            // Throws if avg_privarel_service_level is not numeric. The stars are cropped by width at
            // 13dp per point, e.g. 4.5 gives 58.5dp.
            float score = Float.parseFloat(product.comment_stat.avg_privarel_service_level);
            float width = score * 13;
            layoutParams.width = LocalDisplay.dp2px(width);
            // A score of 0 gives width 0dp and leaves the star bitmap unset.
            if(score > 0)
                imgScoreStars.setImageBitmap(ScoreStarBMP.INSTANCE.getBitmap(score));
        }
    }
}
