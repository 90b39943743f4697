/*
 * Renders a hotel group page as one RecyclerView. Position 0 is always a header with the group
 * cover, description, expert card and stay filter. HTProduct entries become hotel cards, and any
 * other entry becomes a blank spacer row. The header reads the activity's filtrate, creates it on
 * first use, and sends it to the filter screen for a result. Hotel cards pass the same filtrate to
 * the hotel screen through the DataProvider store, keyed by product id.
 */
package cc.privarel.travel.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTGtaFiltrate;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.common.activity.GtaFiltrateActivity;
import cc.privarel.travel.view.common.activity.HotelGroupListActivity;
import cc.privarel.travel.view.product.activity.GtaHotelActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.Calendar;
import java.util.List;

public class GtaHotelGroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public LayoutInflater mLayoutInflater;
    public HTProductGroup mProductGroupDetail;
    public HotelGroupListActivity mActivity;
    public List<Object> mList;

    public GtaHotelGroupListAdapter(HotelGroupListActivity activity, List<Object> list, HTProductGroup productGroup) {
        mLayoutInflater = LayoutInflater.from(activity);
        mProductGroupDetail = productGroup;
        mActivity = activity;
        mList = list;
    }

    /**
     * getItemViewType and onCreateViewHolder both use these ordinals, giving GROUP_TITLE=0,
     * HOTEL_ITEM=1 and BLANK=2.
     */
    public enum TYPE {
        GROUP_TITLE,
        HOTEL_ITEM,
        BLANK
    }

    @Override
    public int getItemViewType(int position) {
        int index = 0;
        Object obj = mList.get(position);
        // Position 0 is the header whatever object is stored there, so the entry at index 0 is
        // never drawn as a hotel.
        if (position == 0) {
            index = TYPE.GROUP_TITLE.ordinal();
        } else if (obj instanceof HTProduct) {
            index = TYPE.HOTEL_ITEM.ordinal();
        } else {
            index = TYPE.BLANK.ordinal();
        }
        return index;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE.GROUP_TITLE.ordinal()) {
            return new GroupTitleHolder(mLayoutInflater.inflate(R.layout.gta_hotel_group_list_title_layout, parent, false));
        } else if (viewType == TYPE.HOTEL_ITEM.ordinal()) {
            return new HotelItemHolder(mLayoutInflater.inflate(R.layout.gta_hotel_group_list_hotel_item_layout, parent, false));
        } else {
            return new BlanckViewHolder(mLayoutInflater.inflate(R.layout.gta_hotel_group_list_blank_item_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on the holder class, and blank spacer rows get no binding at all.
        if (holder instanceof GroupTitleHolder) {
            GroupTitleHolder groupTitleHolder = (GroupTitleHolder) holder;
            groupTitleHolder.back_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.finish();
                }
            });
            // The cover is loaded at full screen width and 220dp high, and the expert avatar as a
            // 44dp square below.
            groupTitleHolder.group_image_iv.loadImage(mProductGroupDetail.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(220));
            // A size of 1 means the header entry is the only one and there are no hotels, so the
            // no-hotel notice is shown. With a header and one hotel (size 2) the notice is hidden.
            if (mList.size() == 1) {
                groupTitleHolder.no_hotel_rl.setVisibility(View.VISIBLE);
            } else {
                groupTitleHolder.no_hotel_rl.setVisibility(View.GONE);
            }
            groupTitleHolder.brief_tv.setText(mProductGroupDetail.description);
            groupTitleHolder.expert_avatar.loadImage(mProductGroupDetail.expert.avatar, LocalDisplay.dp2px(44), LocalDisplay.dp2px(44));
            groupTitleHolder.expert_brief.setText(mProductGroupDetail.expert.brief);
            groupTitleHolder.expert_name.setText(mProductGroupDetail.expert.name);

            // Dates and guest counts are filled in only when the activity holds a filtrate, and
            // otherwise the layout's own text stays. The child count is the number of child ages,
            // with a null list counting as 0.
            if (mActivity.filtrate != null && StringUtil.isNotEmpty(mActivity.filtrate.check_in_date.toString())) {
                groupTitleHolder.checkInDate.setText(DateHelper.dateToString(mActivity.filtrate.check_in_date));
                groupTitleHolder.checkOutDate.setText(DateHelper.dateToString(mActivity.filtrate.check_out_date));

                groupTitleHolder.adult.setText(String.format("成人%d人", mActivity.filtrate.adults));
                groupTitleHolder.child.setText(String.format("儿童%d人",
                        mActivity.filtrate.childAges == null ? 0 : mActivity.filtrate.childAges.size()));
            }
            groupTitleHolder.check_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On the first tap with no filtrate, a default one is built: check-in one
                    // month from now, check-out from DateHelper.dateChangeBackDate with offset 2,
                    // two adults, and this group's id.
                    if (mActivity.filtrate == null) {
                        mActivity.filtrate = new HTGtaFiltrate();
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, 1);
                        mActivity.filtrate.check_in_date = calendar.getTime();
                        mActivity.filtrate.check_out_date = DateHelper.dateChangeBackDate(calendar.getTime(), 2);
                        mActivity.filtrate.group_id = mProductGroupDetail.group_id;
                        mActivity.filtrate.adults = 2;
                    }
                    Intent changeCheckIn = new Intent(mActivity, GtaFiltrateActivity.class);
                    changeCheckIn.putExtra("filtrate", mActivity.filtrate);
                    changeCheckIn.putExtra("for_what", "hotel");
                    // The request code FLAG_HOTEL_SEARCH identifies this request when the filter
                    // screen returns its result to the activity.
                    mActivity.startActivityForResult(changeCheckIn, DataProvider.FLAG_HOTEL_SEARCH);
                }
            });
        } else if (holder instanceof HotelItemHolder) {
            HotelItemHolder hotelItemHolder = (HotelItemHolder) holder;
            // Only HTProduct entries past position 0 get a HotelItemHolder, according to
            // getItemViewType.
            final HTProduct product = (HTProduct) mList.get(position);
            hotelItemHolder.hotel_image_iv.loadImage(product.cover_image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(182));
            hotelItemHolder.hotel_name_tv.setText(product.name);
            // INVISIBLE keeps the pin icon's space, so the row layout does not shift when a hotel
            // has no area name.
            if (product.area != null && StringUtil.isNotEmpty(product.area.cn_name)) {
                hotelItemHolder.hotel_area_tv.setText(product.area.cn_name);
                hotelItemHolder.hotel_list_area_iv.setVisibility(View.VISIBLE);
            } else {
                hotelItemHolder.hotel_list_area_iv.setVisibility(View.INVISIBLE);
            }
            hotelItemHolder.hotel_price_tv.setText("￥" + product.show_prices.price);
            // Only the last row shows blank_view, which adds space at the end of the list. With 5
            // entries, position 4 shows it. The view is hidden otherwise because holders are
            // recycled.
            if (position == mList.size() - 1) {
                hotelItemHolder.blank_view.setVisibility(View.VISIBLE);
            } else {
                hotelItemHolder.blank_view.setVisibility(View.GONE);
            }
            hotelItemHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goGtaHotel = new Intent(mActivity, GtaHotelActivity.class);
                    goGtaHotel.putExtra("product_id", product.product_id);
                    // The filtrate goes through the DataProvider store rather than the intent,
                    // under a key such as "filtrate42" for product id 42. It is null if the header
                    // filter was never opened.
                    DataProvider.getInstance().put("filtrate" + product.product_id, mActivity.filtrate);
                    // FLAG_ACTIVITY_NEW_TASK is added before startActivity.
                    goGtaHotel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(goGtaHotel);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the header entry at index 0.
        return mList.size();
    }

    /**
     * Looks up the header's views once, when the holder is created.
     */
    public class GroupTitleHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView back_img;
        public HTImageView group_image_iv;
        public RelativeLayout no_hotel_rl;
        public TextView brief_tv;
        public HTImageView expert_avatar;
        public TextView expert_name;
        public TextView expert_brief;
        public RelativeLayout checkInChoose;
        public RelativeLayout checkOutChoose;
        public RelativeLayout check_rl;
        public TextView checkInDate;
        public TextView checkOutDate;
        public TextView adult;
        public TextView child;
        public LinearLayout choosePassenger;
        public LinearLayout checkLl;
        public TextView changeFilter;

        GroupTitleHolder(View itemView) {
            super(itemView);
            view = itemView;
            back_img = (ImageView) view.findViewById(R.id.back_img);
            group_image_iv = (HTImageView) view.findViewById(R.id.group_image_iv);
            no_hotel_rl = (RelativeLayout) view.findViewById(R.id.no_hotel_rl);
            brief_tv = (TextView) view.findViewById(R.id.brief_tv);
            expert_name = (TextView) view.findViewById(R.id.expert_name);
            expert_brief = (TextView) view.findViewById(R.id.expert_brief);
            expert_avatar = (HTImageView) view.findViewById(R.id.expert_avatar);
            checkInChoose = (RelativeLayout) view.findViewById(R.id.check_in);
            checkOutChoose = (RelativeLayout) view.findViewById(R.id.check_out);
            check_rl = (RelativeLayout) view.findViewById(R.id.check_rl);
            checkInDate = (TextView) view.findViewById(R.id.check_in_date);
            checkOutDate = (TextView) view.findViewById(R.id.check_out_date);
            adult = (TextView) view.findViewById(R.id.adult);
            child = (TextView) view.findViewById(R.id.child);
            choosePassenger = (LinearLayout) view.findViewById(R.id.passenger);
            checkLl = (LinearLayout) view.findViewById(R.id.check_ll);
            changeFilter = (TextView) view.findViewById(R.id.change_filter);

        }

    }

    /**
     * Looks up the hotel card's views once, and onBindViewHolder resets each of them per hotel.
     */
    public class HotelItemHolder extends RecyclerView.ViewHolder {
        public TextView hotel_name_tv;
        public TextView hotel_area_tv;
        public TextView hotel_price_tv;
        public HTImageView hotel_image_iv;
        public ImageView hotel_list_area_iv;
        public View view;
        public View blank_view;

        HotelItemHolder(View itemView) {
            super(itemView);
            view = itemView;
            hotel_name_tv = (TextView) view.findViewById(R.id.hotel_name_tv);
            hotel_area_tv = (TextView) view.findViewById(R.id.hotel_area_tv);
            hotel_price_tv = (TextView) view.findViewById(R.id.hotel_price_tv);
            hotel_image_iv = (HTImageView) view.findViewById(R.id.hotel_image_iv);
            hotel_list_area_iv = (ImageView) view.findViewById(R.id.hotel_list_area_iv);
            blank_view = view.findViewById(R.id.blank_view);
        }
    }

    /**
     * A spacer row with no content to bind.
     */
    public class BlanckViewHolder extends RecyclerView.ViewHolder {

        public View view;

        public BlanckViewHolder(View itemView) {
            super(itemView);
            view = itemView;

        }
    }
}
