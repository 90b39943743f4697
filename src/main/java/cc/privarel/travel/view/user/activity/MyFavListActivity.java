/*
 * onCreate sets up a recycler with FullyLinearLayoutManager and a back control that closes the
 * activity. RecyclerViewAdapter renders one full row per HTProduct: sold and comment counts,
 * price, cover image, a flash-shipping badge, and a star bar sized from the average service score.
 * A tap on a row opens the product detail and logs the tap to two analytics trackers.
 * ProductListAdapter renders a mixed list of String group titles and HTProduct rows, showing only
 * the titles and the product names.
 */
package cc.privarel.travel.view.user.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.FullyLinearLayoutManager;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.ScoreStarBMP;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class MyFavListActivity extends BaseActivity {

    private RecyclerView recycler;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_my_fav_list);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager( new FullyLinearLayoutManager(this) );

        // The back control only finishes the activity.
        RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.activity_btn_return);

        backBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                finish();
            }
        });
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.RecyclerViewHolder> {

        /**
         * Held by reference; getItemCount treats null as an empty list.
         */
        ArrayList<HTProduct> productList;

        public RecyclerViewAdapter(ArrayList<HTProduct> mproductList) {
            productList = mproductList;
        }

        @Override
        public void onBindViewHolder(final RecyclerViewHolder viewHolder, int position) {
            // Every field reached below, including comment_stat and show_prices, is dereferenced
            // without null checks, so each product needs them filled in.
            final HTProduct product = productList.get(position);
            viewHolder.tvProductName.setText(product.name);
            // Counts are shown in parentheses, e.g. a sale_num of 12 gives "(12)"; a price of 99
            // gives "￥ 99".
            viewHolder.tvSoldCount.setText("(" + product.sale_num + ")");
            viewHolder.tvCommentsCount.setText("(" + product.comment_stat.total + ")");
            viewHolder.tvProductPrice.setText("￥ " +product.show_prices.price);
            // The cover is requested at 75 by 75 dp, converted to pixels for the current screen
            // density.
            viewHolder.imageView.loadImage(product.cover_image, LocalDisplay.dp2px(75),LocalDisplay.dp2px(75));

            // Visibility is set in both branches because a holder may be bound again and would
            // otherwise keep the badge state of its previous binding.
            if (!product.isFlashShipping()){
                viewHolder.layout.setVisibility(View.GONE);
            }else {
                viewHolder.layout.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.imgScoreStars.getLayoutParams();
            // The score arrives as a string, and parseFloat throws on null or non-numeric text.
            // The star image is 13 dp wide per point, e.g. a score of 4.5 gives 58.5 dp before
            // conversion to pixels.
            float score = Float.parseFloat(product.comment_stat.avg_privarel_service_level);
            float width = score * 13;
            params.width = LocalDisplay.dp2px(width);
            // A bitmap is drawn only for a positive score; at zero the computed width is already
            // zero.
            if(score > 0){
                viewHolder.imgScoreStars.setImageBitmap(ScoreStarBMP.INSTANCE.getBitmap(score));
            }

            // The listener captures this row's product, so every bind installs a fresh listener
            // for the item now shown.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation starts first. The same id-and-name string from
                    // StringUtil.arg2String is then sent to both trackers under the
                    // from_favorite_user key.
                    IntentHelper.goProductDetail(product.product_id, product.type);

                    umengEvent.put( "from_favorite_user",  StringUtil.arg2String(product.product_id, product.name) );
                    UmengEvent.postUmengEvent( UmengEvent.PRODUCT, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track( UmengEvent.PRODUCT, "from_favorite_user",  StringUtil.arg2String(product.product_id, product.name));
                }
            });

        }

        @Override
        public int getItemViewType(final int position) {
            // Returning the position gives every row its own view type. Position 0 gets the header
            // layout below and the other positions the plain product layout, and a holder is
            // reused only for the position it was created for.
            return position;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerViewHolder holder;
            if (viewType == 0){
                // Inflated with no parent, so the XML root's layout attributes are ignored and the
                // layout manager supplies default layout params.
                View view = View.inflate(parent.getContext(), R.layout.product_item_with_header_view, null);
                holder = new RecyclerViewHolder(view);
            }else {
                View view = View.inflate(parent.getContext(), R.layout.product_item_view, null);
                holder = new RecyclerViewHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return productList == null ? 0 : productList.size();
        }


        /**
         * Finds each view once when the row is created, so binding does not search the hierarchy
         * again.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            public TextView tvProductName;
            public TextView tvSoldCount;
            public TextView tvCommentsCount;
            public TextView tvProductPrice;
            public HTImageView imageView;
            public LinearLayout layout;
            public ImageView imgScoreStars;
            public View view;

            RecyclerViewHolder(View mview) {
                super(mview);

                view = mview;
                tvProductName = (TextView)view.findViewById(R.id.favorite_item_product_name);
                tvSoldCount = (TextView)view.findViewById(R.id.favorite_item_product_sold_count);
                tvCommentsCount = (TextView)view.findViewById(R.id.favorite_item_product_comments_count);
                tvProductPrice = (TextView)view.findViewById(R.id.favorite_item_product_price);
                imageView = (HTImageView)view.findViewById(R.id.favorite_item_product_cover);
                layout = (LinearLayout)view.findViewById(R.id.product_item_flash_shipping);
                imgScoreStars = (ImageView)view.findViewById(R.id.favorite_item_score_stars);
            }
        }
    }

    /**
     * Flat-list adapter in which String entries are group titles and HTProduct entries are product
     * rows; view type 0 or 1 follows each entry's class.
     */
    public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<Object> list;
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        /**
         * These fields live on the adapter and are overwritten by every holder creation and bind,
         * so they reflect only the latest row.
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

            // The holder class decides the cast. This stays correct only while getItemViewType and
            // onCreateViewHolder agree on 0 for titles.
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
         * @return 0 for a group title, 1 for a product
         */
        @Override
        public int getItemViewType(final int position) {
            if( list.get( position ) instanceof String ){
                return 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows.
            return list == null ? 0 : list.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            // Type 0 inflates the group title layout and any other type the product layout;
            // attachToRoot is false because the RecyclerView adds rows itself.
            return viewType == 0 ? new TitleViewHolder(mLayoutInflater.inflate(R.layout.product_list_group_item_view, parent, false)) : new ProductViewHolder(mLayoutInflater.inflate(R.layout.product_item_view, parent, false));
        }

        public class TitleViewHolder extends RecyclerView.ViewHolder{

            TitleViewHolder(View mView){
                super(mView);
                // Stores into the adapter's shared titleName; binding looks the view up again from
                // itemView.
                titleName = (TextView)mView.findViewById(R.id.product_list_group_description);
            }
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder
        {


            ProductViewHolder( View mView )
            {
                super( mView );

                // Collects the product row's views into the adapter's shared fields.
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
}
