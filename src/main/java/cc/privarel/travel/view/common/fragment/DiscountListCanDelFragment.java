/*
 * Lists a user's favorite discounts grouped under city headers in one RecyclerView and lets the
 * user delete some of them. updateList takes the groups and flattens them with turnList into a
 * mixed list of header strings and HTDiscount rows, held in datas. It shows that list through the
 * browsing adapter, whose cards open the discount detail screen. changeView(true) swaps in the
 * delete-mode adapter, which resets the fragment's checkPositionlist and records checked positions
 * in it. delete then removes those discounts from the groups, posts their ids to the server and
 * shows the rebuilt list with the browsing adapter again.
 */
package cc.privarel.travel.view.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.models.HtFavoriteDiscount;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;

import com.android.volley.Response;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DiscountListCanDelFragment extends BaseFragment {
    private boolean isGrouped;

    private boolean onlyOneGroup;

    private RecyclerView productRecycler;
    public ListView listView;

    private ArrayList<Object> productList;

    private ArrayList<Object> productListWithGroupInfo;
    public String fromWhere = "simple";
    public MultipleItemApapter adapter;

    public MultipleItemApapterDel adapterDel;
    /**
     * Groups of favorite discounts, each with a city name and its discounts; delList edits these
     * groups in place and turnList rebuilds the shown list from them.
     */
    public List<HtFavoriteDiscount> favDiscount;
    /**
     * Flat list currently shown, with a city name String before each group's HTDiscount rows.
     * Positions in checkPositionlist are indexes into this list, so it has to stay the same list
     * between checking rows and calling delete.
     */
    public ArrayList<Object> datas;

    /**
     * Positions checked in delete mode. Each new MultipleItemApapterDel replaces it with an empty
     * list, and it is null until the first one is built, so delete depends on changeView(true)
     * having run.
     */
    private List<Integer> checkPositionlist;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting with empty lists lets changeView run before any data arrives and show an empty
        // list instead of working on null.
        isGrouped = false;
        productList = new ArrayList<>();
        productListWithGroupInfo = new ArrayList<>();
        datas = new ArrayList<>();
        favDiscount = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_fragment_product_list_del, container, false);
        productRecycler = (RecyclerView) view.findViewById(R.id.product_recycler_list);
        return view;
    }

    /**
     * Swaps adapters over the same datas list, with true meaning delete mode. It sets no layout
     * manager, so rows are laid out by the one updateList installed. Building the delete adapter
     * also clears every checked position.
     */
    public void changeView(boolean isdel) {
        if (!isdel) {
            adapter = new MultipleItemApapter(getContext(), datas);
            productRecycler.setAdapter(adapter);
        }else{
            adapterDel = new MultipleItemApapterDel(getContext(), datas);
            productRecycler.setAdapter(adapterDel);
        }
    }

    /**
     * Replaces both the groups and the flat list and always returns to the browsing adapter; this
     * is also where the RecyclerView gets its LinearLayoutManager.
     */
    public void updateList(List<HtFavoriteDiscount> favDiscountin) {
        this.favDiscount = favDiscountin;
        ArrayList<Object> data = turnList(favDiscount);
        datas.clear();
        datas = data;
        adapter = new MultipleItemApapter(getContext(), data);
        productRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        productRecycler.setAdapter(adapter);
    }

    /**
     * delList reads the checked positions against the current datas before the assignment replaces
     * it, so the indexes still point at the rows the user checked. The list is then shown in
     * browsing mode.
     */
    public void delete() {
        datas = delList(checkPositionlist);
        adapter = new MultipleItemApapter(getContext(), datas);
        productRecycler.setAdapter(adapter);
    }


    // 删除选中项并向后台发送删除请求
    public ArrayList<Object> delList(List<Integer> checkPositionlist) {
        // del joins the removed ids, each followed by a comma, so removing ids 12 and 34 sends
        // "12,34,".
        ArrayList<String> deList = new ArrayList<>();
        String del = "";
        // With no checked positions nothing is changed or sent, and the result is just the list
        // rebuilt from the unchanged groups.
        if (checkPositionlist.size() > 0) {
            for ( int p : checkPositionlist) {
                // Header rows are Strings and are passed over, so only discount rows can be
                // removed.
                if (this.datas.get(p) instanceof HTDiscount) {

                    HTDiscount hTDiscount = (HTDiscount) this.datas.get(p);
                    // Every group is searched; contains and remove go by HTDiscount equality, so
                    // the discount is taken out of each group holding an equal entry.
                    for (HtFavoriteDiscount fa: favDiscount ) {
                        if (fa.discounts.contains(hTDiscount)){
                            deList.add(hTDiscount.discount_id);
                            fa.discounts.remove(hTDiscount);
                            del += hTDiscount.discount_id + ",";
                        }
                        // A group left empty loses its city name, so turnList emits no header for
                        // it; the group itself stays in favDiscount.
                        if (fa.discounts == null || fa.discounts.size() == 0){
                            fa.city_name = null;
                        }
                    }
                }
            }
            // Stores the edited groups in DataProvider under the key favDiscountList before the
            // server call, so the local change does not wait on the response.
            DataProvider.getInstance().put("favDiscountList", favDiscount);
            HashMap<String, String> map = new HashMap<>();
            // Request fields are type 2, the current account's user id and the joined discount
            // ids.
            map.put("type", "2");
            map.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            map.put("id",del);
            // The response body is not read, so the rows are gone locally whatever the server
            // answers.
            VolleyRequestManager.getInstance().post(URLProvider.delFavoriteURLV2, map,  new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject jsonObject) {

                }
            } );

        }
        // Rebuilding from the groups, rather than removing indexes from datas one by one, means no
        // position shifts while the loop above is still using them.
        return turnList(favDiscount);
    }

    /**
     * Flattens the groups into the adapter list: each group's city name, when not null, followed
     * by its discounts. Groups A with d1, d2 and B with d3 give A, d1, d2, B, d3; a group whose
     * name delList set to null adds only its remaining discounts, if any.
     */
    public ArrayList<Object> turnList(List<HtFavoriteDiscount> favDiscount) {
        ArrayList<Object> data = new ArrayList<>();
        for (HtFavoriteDiscount fa : favDiscount
                ) {
            if (fa.city_name != null) {
                data.add(fa.city_name);
            }
            data.addAll(fa.discounts);
        }
        return data;
    }

    /**
     * Delete-mode adapter: header Strings become title rows and HTDiscount items become cards with
     * a checkbox. Checked positions are kept in the fragment's checkPositionlist rather than in
     * the adapter, which is what lets delete read them.
     */
    public class MultipleItemApapterDel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final Context mContext;
        public final LayoutInflater mLayoutInflater;
        public ArrayList<Object> mList;
        public MultipleItemApapterDel(Context context, ArrayList<Object> productList) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            // mList is the list object passed in, so the positions the adapter reports are
            // positions in the fragment's datas.
            mList = productList;
            // Every new delete adapter starts with no rows checked.
            checkPositionlist = new ArrayList<>();
        }
        @Override
        public int getItemCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // View type 0 inflates the city header layout, any other type the discount card
            // layout.
            return viewType == 0 ? new TitleViewHolder(mLayoutInflater.inflate(R.layout.discount_list_group_item_view, parent, false))
                    : new DiscountViewHolder(mLayoutInflater.inflate(R.layout.activity_discount_rough_new, parent, false));
        }
        @Override
        public int getItemViewType(int position) {

            // Strings are the city headers made by turnList; every other item is treated as an
            // HTDiscount.
            return mList.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TitleViewHolder) {
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                String title = (String) mList.get(position);
                titleViewHolder.titleName.setText(title);

            } else {
                final DiscountViewHolder viewHolder = (DiscountViewHolder) holder;
                final HTDiscount discount = (HTDiscount) mList.get(position);
                // from_date and to_date are read as yyyy-MM-dd and shown as yyyy.MM.dd, joined by
                // a hyphen.
                viewHolder.dateStart = viewHolder.sdf.parse(discount.from_date, new ParsePosition(0));
                viewHolder.dateEnd = viewHolder.sdf.parse(discount.to_date, new ParsePosition(0));
                viewHolder.date.setText(viewHolder.sdf2.format(viewHolder.dateStart) + "-" + viewHolder.sdf2.format(viewHolder.dateEnd));
                viewHolder.cnName.setText(discount.cn_name);
                viewHolder.info.setText(discount.discount_name);
                viewHolder.discount_logo.loadImage(discount.merchant_image_url);
                // Types 1 to 4 pick a border drawable; any other type keeps the background the
                // view already had, unless the expiry check below replaces it.
                switch (discount.type) {
                    case 1:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_1);
                        break;
                    case 2:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_2);
                        break;
                    case 3:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_3);
                        break;
                    case 4:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_4);
                        break;
                    default:
                        break;

                }
                // 设置CheckBox设置
                viewHolder.cb.setTag(new Integer(position));
                // 设置选中状态
                if (checkPositionlist != null) {
                    // Holders are recycled, so each bind sets the checkbox from checkPositionlist
                    // instead of leaving the state of the row the holder showed before.
                    if (checkPositionlist.contains(new Integer(position))) {
                        viewHolder.cb.setChecked(true);
                    } else {
                        viewHolder.cb.setChecked(false);
                    }
                } else {
                    viewHolder.cb.setChecked(false);

                }


                // The change listener is set again on every bind so that it records this binding's
                // position.
                onchecked(viewHolder, position);

                // A tap anywhere on the card toggles the checkbox, which fires the change listener
                // that updates checkPositionlist.
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (viewHolder.cb.isChecked()) {
                            viewHolder.cb.setChecked(false);
                        } else {
                            viewHolder.cb.setChecked(true);
                        }
                    }
                });


                switch (discount.type) {
                    case 1:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_1);
                        break;
                    case 2:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_2);
                        break;
                    case 3:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_3);
                        break;
                    case 4:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_4);
                        break;
                    default:
                        break;

                }

                // Both dates are formatted back to yyyy-MM-dd and compared as strings; the
                // zero-padded, year-first form sorts in date order and drops the time of day.
                Date currentDate = new Date(System.currentTimeMillis());
                Date dateEnd = viewHolder.sdf.parse(discount.to_date, new ParsePosition(0));
                // A discount counts as expired once the current date is after to_date, so it
                // stays valid through its last day.
                if (viewHolder.sdf.format(currentDate).compareTo(viewHolder.sdf.format(dateEnd)) > 0) {
                    // An expired card shows both overlay images and the plain border, replacing
                    // the type border set above; an unexpired card hides the overlays, again
                    // because holders are recycled.
                    viewHolder.block.setVisibility(View.VISIBLE);
                    viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder);
                    viewHolder.discountBlock.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.block.setVisibility(View.GONE);
                    viewHolder.discountBlock.setVisibility(View.GONE);
                }
            }
        }

        // 根据CheckBox的tag（所在位置）记录选中的位置
        private void onchecked(final DiscountViewHolder viewHolder, final int position) {

            // Adds the position when checked and removes it when unchecked; the contains test on
            // the tag keeps each position in the list at most once.
            viewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!checkPositionlist.contains(viewHolder.cb.getTag())) {
                            checkPositionlist.add(new Integer(position));
                        }
                    } else {
                        if (checkPositionlist.contains(viewHolder.cb.getTag())) {
                            // Boxing the position makes remove drop that value from the list
                            // rather than the element at that index.
                            checkPositionlist.remove(new Integer(position));
                        }
                    }
                }
            });
        }



        /**
         * Holds the text view that shows a city header.
         */
        public class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleName;

            TitleViewHolder(View mView) {
                super(mView);
                titleName = (TextView) mView.findViewById(R.id.product_list_group_description);

            }
        }

        /**
         * Card views for one discount in delete mode; sdf reads the server date format, sdf2
         * writes the shown range, and dateStart and dateEnd keep the last parsed dates.
         */
        public class DiscountViewHolder extends RecyclerView.ViewHolder {

            public TextView date;
            public TextView cnName;
            private Date dateStart;
            private Date dateEnd;
            public TextView enName;
            public TextView info;
            public TextView city;
            public TextView country;
            public HTImageView discount_logo;
            public ImageView block;
            public HTImageView discountBlock;
            public LinearLayout discountTopView;
            private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf2= new SimpleDateFormat("yyyy.MM.dd");
           public RelativeLayout delRl;
            public CheckBox cb;
            public View view;
            DiscountViewHolder(View mview) {
                super(mview);
                view = mview;

                date = (TextView) view.findViewById(R.id.date);
                cnName = (TextView) view.findViewById(R.id.cn_name);
                info = (TextView) view.findViewById(R.id.info);
               discount_logo = (HTImageView) view.findViewById(R.id.discount_logo);
                delRl = (RelativeLayout) view.findViewById(R.id.del_rl);
                // The area holding the checkbox is made visible here; the browsing adapter's
                // holder does not touch it.
                delRl.setVisibility(View.VISIBLE);
                cb = (CheckBox) view.findViewById(R.id.del_cb);
                block = (ImageView) view.findViewById(R.id.out_date);
                discountBlock = (HTImageView) view.findViewById(R.id.discount_block);
                discountTopView = (LinearLayout) view.findViewById(R.id.discount_top_view);


            }
        }
    }

    /**
     * Browsing adapter over the same mixed list: header Strings become title rows and discounts
     * become cards that open their detail screen when tapped.
     */
    public class MultipleItemApapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final Context mContext;
        public final LayoutInflater mLayoutInflater;
        public ArrayList<Object> mList;

        public MultipleItemApapter(Context context, ArrayList<Object> productList) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);

            mList = productList;


        }


        @Override
        public int getItemCount() {
            return mList == null ? 0 : mList.size();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 0:
                    holder = new TitleViewHolder(mLayoutInflater.inflate(R.layout.discount_list_group_item_view, parent, false));
                    break;
                case 1:
                    holder = new DiscountViewHolder(mLayoutInflater.inflate(R.layout.activity_discount_rough_new, parent, false));
                    break;
                default:
                    holder = new TitleViewHolder(mLayoutInflater.inflate(R.layout.activity_discount_rough_new, parent, false));
            }
            return holder;
        }
        @Override
        public int getItemViewType(int position) {

            // Header Strings give type 0 and discount items give type 1.
            return
                    mList.get(position) instanceof String ? 0 : position == getItemCount() ? 2 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TitleViewHolder) {
                TitleViewHolder viewHolder = (TitleViewHolder) holder;
                String title = (String) mList.get(position);
                viewHolder.titleName.setText(title);

            }
            else{
                DiscountViewHolder viewHolder = (DiscountViewHolder) holder;
                final HTDiscount discount= (HTDiscount)mList.get(position);
                viewHolder.dateStart = viewHolder.sdf.parse(discount.from_date,new ParsePosition(0));
                viewHolder.dateEnd = viewHolder.sdf.parse(discount.to_date,new ParsePosition(0));
                viewHolder.date.setText(viewHolder.sdf2.format(viewHolder.dateStart)+"-"+viewHolder.sdf2.format(viewHolder.dateEnd));
                viewHolder.cnName.setText(discount.cn_name);
                viewHolder.info.setText(discount.discount_name);
                viewHolder.discount_logo.loadImage(discount.merchant_image_url);


                // The detail screen is started from the application context, which is why
                // FLAG_ACTIVITY_NEW_TASK is added; it receives only the discount_id.
                viewHolder.view.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
                        intent.putExtra("discount_id", discount.discount_id);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The tap is logged to both analytics services, each with discount_id and
                        // cn_name joined by StringUtil.arg2String, before the detail screen opens.
                        umengEvent.put("from_discount_list", StringUtil.arg2String(discount.discount_id, discount.cn_name));
                        UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);

                        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.DISCOUNT, "from_discount_list", StringUtil.arg2String(discount.discount_id, discount.cn_name));

                        HiApplication.privarel.startActivity(intent);
                    }
                });
                switch (discount.type){
                    case 1:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_1);
                        break;
                    case 2:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_2);
                        break;
                    case 3:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_3);
                        break;
                    case 4:
                        viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder_4);
                        break;
                    default:
                        break;

                }

                // The "more" view is shown on the last row and hidden on the others, since
                // holders are recycled.
                if (position == this.getItemCount()-1){
                    viewHolder.more.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.more.setVisibility(View.GONE);
                }
                // Same expiry test as the delete adapter: the yyyy-MM-dd strings of today and
                // to_date are compared.
                Date currentDate = new Date(System.currentTimeMillis());
                Date dateEnd = viewHolder.sdf.parse(discount.to_date,new ParsePosition(0));
                if (viewHolder.sdf.format(currentDate).compareTo(viewHolder.sdf.format(dateEnd))>0){
                    viewHolder.block.setVisibility(View.VISIBLE);
                    viewHolder.discountTopView.setBackgroundResource(R.drawable.discount_rough_boder);
                    viewHolder.discountBlock.setVisibility(View.VISIBLE);

                }else {
                    viewHolder.block.setVisibility(View.GONE);
                    viewHolder.discountBlock.setVisibility(View.GONE);
                }
            }
        }




        public class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleName;

            TitleViewHolder(View mView) {
                super(mView);
                titleName = (TextView) mView.findViewById(R.id.product_list_group_description);

            }
        }

        /**
         * Card views for one discount in browsing mode, like the delete-mode holder but with the
         * more view instead of the checkbox area.
         */
        public class DiscountViewHolder extends RecyclerView.ViewHolder {

            public TextView date;
            public TextView cnName;
            private Date dateStart;
            private Date dateEnd;
            public TextView enName;
            public TextView info;
            public TextView city;
            public TextView country;
            public HTImageView discount_logo;
            public View more;
            public ImageView block;
            public HTImageView discountBlock;
            private LinearLayout discountTopView;
            private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf2= new SimpleDateFormat("yyyy.MM.dd");
            public View view;
            DiscountViewHolder(View mview) {
                super(mview);
                view = mview;

                date = (TextView) view.findViewById(R.id.date);
                cnName = (TextView) view.findViewById(R.id.cn_name);
                info = (TextView) view.findViewById(R.id.info);
                discount_logo = (HTImageView) view.findViewById(R.id.discount_logo);
                // more_text is shown only on the last row, as set in onBindViewHolder.
                more = view.findViewById(R.id.more_text);

                block = (ImageView) view.findViewById(R.id.out_date);
                discountTopView = (LinearLayout) view.findViewById(R.id.discount_top_view);
                discountBlock = (HTImageView) view.findViewById(R.id.discount_block);
            }
        }
    }

}
