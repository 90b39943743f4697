/*
 * Shows a single-choice list of filter options (plain strings, area tags or tags) and reports the
 * tapped option to the owning TagsFilterActivity. tagChecked is the selected position: binding
 * colors that row green and shows its check icon, while every other row is gray with the icon
 * hidden. On a tap, the adapter restyles the row views it has collected directly instead of
 * rebinding. It then calls changeArea, changeTag or changeSort on the activity according to mType.
 */
package cc.privarel.travel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTAreaTag;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.view.city.activity.TagsFilterActivity;

import java.util.ArrayList;
import java.util.List;

public class FilterNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public LayoutInflater mLayoutInflater;
    public TagsFilterActivity mActivity;
    public ArrayList mList;
    public int mType;
    /**
     * Each bind adds the holder's views unless already present, so these lists grow by at most one
     * entry per holder. A tap uses them to clear the highlight on every collected row at once.
     */
    public List<ImageView> imageViewListList;
    public List<TextView> textViewList;
    /**
     * Starts at 0, so the first option is selected unless lastFilterPosition names another. A
     * value of -1 means nothing was remembered and keeps 0; for example, 3 highlights row 3.
     */
    public int tagChecked;
    public FilterNewAdapter(TagsFilterActivity activity, ArrayList<Object> list, int type, int lastFilterPosition) {
        mList = list;
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
        mType = type;
        textViewList = new ArrayList<>();
        imageViewListList = new ArrayList<>();
        tagChecked = 0;
        if (lastFilterPosition != -1) {
            tagChecked = lastFilterPosition;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The list has one row layout, so viewType is ignored.
            return new ProductFilterViewHolder(mLayoutInflater.inflate(R.layout.filter_activity_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ProductFilterViewHolder viewHolder = (ProductFilterViewHolder) holder;
        if (!textViewList.contains(viewHolder.filterTv)) {
            textViewList.add(viewHolder.filterTv);
        }
        if (!imageViewListList.contains(viewHolder.select_iv)){
            imageViewListList.add(viewHolder.select_iv);
        }
        final Object o = mList.get(position);
        // An entry of any other class leaves the text view as it was.
        if (o instanceof String) {
            String filter = (String) o;
            viewHolder.filterTv.setText(filter);
        } else if (o instanceof HTAreaTag) {
            HTAreaTag areaTag = (HTAreaTag) o;
            viewHolder.filterTv.setText(areaTag.cn_name);
        } else if (o instanceof HTTag){
            HTTag  tag = (HTTag) o;
            viewHolder.filterTv.setText(tag.name);
        }

        if (position == tagChecked) {
            viewHolder.filterTv.setTextColor(mActivity.getResources().getColor(R.color.ht_green));
            viewHolder.select_iv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.filterTv.setTextColor(mActivity.getResources().getColor(R.color.ht_dark_gray));
            viewHolder.select_iv.setVisibility(View.INVISIBLE);
        }

        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows bound later read tagChecked, while rows already on screen are restyled by
                // the two loops below without a notify call.
                tagChecked = position;
                for (TextView filter_tv : textViewList){
                    filter_tv.setTextColor(mActivity.getResources().getColor(R.color.ht_dark_gray));
                }
                viewHolder.filterTv.setTextColor(mActivity.getResources().getColor(R.color.ht_green));
                for (ImageView select_iv : imageViewListList){
                    select_iv.setVisibility(View.INVISIBLE);
                }
                viewHolder.select_iv.setVisibility(View.VISIBLE);
                // For AREA and TAG, an entry that is not the matching tag class, such as a String,
                // is passed on as null along with its position. SORT casts the entry to String.
                // Any other mType value makes no callback.
                switch (mType){
                    case TagsFilterActivity.AREA:
                        if (o instanceof  HTAreaTag){
                            HTAreaTag areaTag = (HTAreaTag) o;
                            mActivity.changeArea(areaTag, position);
                        } else {
                            mActivity.changeArea(null, position);
                        }

                        break;
                    case TagsFilterActivity.TAG:
                        if (o instanceof  HTTag){
                            HTTag tag = (HTTag) o;
                            mActivity.changeTag(tag, position);
                        } else {
                            mActivity.changeTag(null, position);
                        }

                        break;
                    case TagsFilterActivity.SORT:
                        String sort = (String) o;
                        mActivity.changeSort(sort, position);
                        break;

                }
            }
        });
    }

    @Override
    public int getItemCount() {

        // A null list is treated as empty.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Looks up the label and the check icon once when the holder is created.
     */
    public class ProductFilterViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView filterTv;
        public ImageView select_iv;
        public ProductFilterViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            filterTv = (TextView) itemView.findViewById(R.id.filter_tv);
            select_iv = (ImageView) itemView.findViewById(R.id.select_iv);
        }
    }

}
