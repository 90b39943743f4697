/*
 * Shows a row of selectable chips for a mixed list of HTAreaTag, HTGroupOwnedCity and plain String
 * entries, and keeps the area or city selection in step with the hosting activity. The selection
 * lives in two fields: tagChecked holds an area_id, with 0 standing for the String entry, and
 * cityChecked holds a city_code, with an empty string for none. Each bind styles its chip from
 * that state. Each click first tells the activity, then resets every TextView in holderList to the
 * unselected look, then highlights its own chip and updates the state. Both binds and clicks store
 * the shown name in DataProvider under "map_product_list_title_area". Which look counts as
 * selected depends on the exact class of mActivity: green text on tag_boder for
 * TagsDetailActivity, and white text on tag_boder_normal for CityGroupDetailActivity.
 */
package cc.privarel.travel.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTAreaTag;
import cc.privarel.travel.models.HTGroupOwnedCity;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.CityGroupDetailActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OwnedAreaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context mContext;
    public ArrayList<Object> mList;
    public List<Integer> checkPositionlist;
    public LayoutInflater mLayoutInflater;
    protected Map<String, String> umengEvent;
    public Activity mActivity;
    public List<TextView> tvList;
    /**
     * Title views of bound holders, each held once; click handlers sweep this list to clear the
     * previous highlight before drawing the new one.
     */
    public List<TextView> holderList;
    /**
     * area_id of the selected HTAreaTag; 0 marks the String entry as selected, so no real area may
     * use id 0 without both chips showing selected.
     */
    public int tagChecked;
    /**
     * city_code of the selected HTGroupOwnedCity, or empty when no city is chosen; starts as "" so
     * the isEmpty and equals checks in bind have a value to work on.
     */
    public String cityChecked="";

    public OwnedAreaAdapter(Context mContext, ArrayList<Object> item,  Activity c){
        this.mContext = mContext;
        this.mList = item;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionlist = new ArrayList<>();

        umengEvent = new HashMap<>();
        mActivity = c;
        tvList = new ArrayList<>();
        holderList = new ArrayList<>();
        tagChecked=0;

    }

    /**
     * A null mList yields 0 rather than throwing, so the adapter can be attached before any data
     * is set.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        if (mList == null) {
            size = 0;
        } else {
            size = this.mList.size();
        }
        return size;
    }

    /**
     * Every position uses the same type, so onCreateViewHolder ignores viewType and always
     * inflates the tag layout.
     */
    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE.TAG.ordinal();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater.inflate(R.layout.adapter_area_tag_item, parent, false);
        RecyclerView.ViewHolder mViewHolder = new TagViewHolder(v);
        return mViewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof TagViewHolder) {
         final TagViewHolder viewHolder = (TagViewHolder) holder;
            // The contains check keeps a holder's TextView from being added twice when the same
            // holder is bound again.
            if(!this.holderList.contains(viewHolder.titleName)){
                this.holderList.add(viewHolder.titleName);
            }
            // Dispatch on the entry's runtime type; anything that is neither HTAreaTag nor
            // HTGroupOwnedCity falls to the last branch and is cast to String, which throws
            // ClassCastException for any other type.
            if(this.mList.get(position) instanceof HTAreaTag){
                final HTAreaTag tag = (HTAreaTag) this.mList.get(position);
                viewHolder.titleName.setText(tag.cn_name);

                 // Exact class comparison, so a subclass of either activity matches neither branch
                 // and the chip keeps the layout's default style.
                 if(this.mActivity.getClass() == TagsDetailActivity.class){
                   if(tag.area_id == this.tagChecked){
                       viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                       viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.ht_green));
                       // Binding the selected chip also refreshes the stored title, so the value
                       // follows whatever selection was last drawn.
                       DataProvider.getInstance().put("map_product_list_title_area",tag.cn_name);
                   }else{
                       viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                       viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.white));
                   }
                 }else if (this.mActivity.getClass() == CityGroupDetailActivity.class){
                     // The looks here are the reverse of TagsDetailActivity's: tag_boder_normal
                     // with white text means selected. Example: tagChecked=7, cityChecked="" and
                     // area_id=7 gives the white selected chip.
                     if(tag.area_id == this.tagChecked && cityChecked.isEmpty()){
                         viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                         viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.white));
                         DataProvider.getInstance().put("map_product_list_title_area",tag.cn_name);
                     }else{
                         viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                         viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.ht_black));
                     }
                 }

                // The order matters: the activity is told first, then all chips are reset, then
                // this one is highlighted. Resetting last would wipe the new highlight, and
                // skipping the state update would let a later rebind draw the old selection.
                viewHolder.titleName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mActivity.getClass() == TagsDetailActivity.class){
                            TagsDetailActivity activity= (TagsDetailActivity) mActivity;
                            activity.changeArea(tag);
                            for (TextView tv:holderList) {
                                tv.setBackgroundResource(R.drawable.tag_boder_normal);
                                tv.setTextColor(mContext.getResources().getColor(R.color.white));
                            }
                            viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                            viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_green));
                            DataProvider.getInstance().put("map_product_list_title_area",tag.cn_name);
                            // Saving the id lets later binds, for example after scrolling, draw
                            // this chip as selected again.
                            tagChecked=tag.area_id;
                        }else if(mActivity.getClass() == CityGroupDetailActivity.class){
                            CityGroupDetailActivity activity = (CityGroupDetailActivity)mActivity ;
                            activity.changeArea(tag);
                            for (TextView tv:holderList) {
                                tv.setBackgroundResource(R.drawable.tag_boder);
                                tv.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                            }
                            viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                            viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_white));
                            DataProvider.getInstance().put("map_product_list_title_area",tag.cn_name);
                            tagChecked=tag.area_id;
                            // Picking an area drops any city choice, so on the next bind the city
                            // chips draw unselected and the area check at the
                            // CityGroupDetailActivity branch can pass.
                            cityChecked="";
                        }

                    }
                });
            }else if(this.mList.get(position) instanceof HTGroupOwnedCity){
                final HTGroupOwnedCity tag = (HTGroupOwnedCity)this.mList.get(position);
                viewHolder.titleName.setText(tag.cn_name);
                // The city chip is selected only when its code equals cityChecked; with
                // cityChecked still "" and a non-empty city_code it draws unselected.
                if(cityChecked.equals(tag.city_code)){
                    viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                    viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.white));
                    DataProvider.getInstance().put("map_product_list_title_area",tag.cn_name);

                }else{
                    viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                    viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                }
                viewHolder.titleName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This cast is not guarded by a class check, so HTGroupOwnedCity entries
                        // must only be supplied while the host is CityGroupDetailActivity; under
                        // any other host the click throws ClassCastException.
                        CityGroupDetailActivity activity = (CityGroupDetailActivity) mActivity;
                        activity.changeCity(tag);
                        for (TextView tv:holderList) {
                            tv.setBackgroundResource(R.drawable.tag_boder);
                            tv.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                        }
                        viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                        viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_white));
                        DataProvider.getInstance().put("map_product_list_title_area",tag.cn_name);//选择城市点击时需要改变此值
                        // City selection is tracked apart from tagChecked; while a city is
                        // chosen, no area chip is drawn as selected.
                        cityChecked = tag.city_code;
                    }
                });
            }else{
                 // The String entry selects no area; its chip is styled from tagChecked being 0
                 // instead of from a tag.
                 final String title = (String)this.mList.get(position);

                if (mActivity.getClass() == TagsDetailActivity.class){
                    if(tagChecked == 0){
                        viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                        viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.ht_green));
                        DataProvider.getInstance().put("map_product_list_title_area",title);
                    }else{
                        viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                        viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.white));
                    }
                }else if(mActivity.getClass()==CityGroupDetailActivity.class){
                    // On CityGroupDetailActivity the String chip is selected only when neither an
                    // area nor a city is chosen.
                    if(tagChecked==0 && cityChecked.isEmpty()){
                        viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                        viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.white));
                        DataProvider.getInstance().put("map_product_list_title_area",title);
                    }else{
                        viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                        viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                    }

                }
                viewHolder.titleName.setText(title);

                viewHolder.titleName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mActivity.getClass() == TagsDetailActivity.class){
                            TagsDetailActivity activity= (TagsDetailActivity) mActivity;
                            // null is passed in place of a tag to clear the area choice in the
                            // activity.
                            activity.changeArea(null);
                            for (TextView tv:holderList) {
                                tv.setBackgroundResource(R.drawable.tag_boder_normal);
                                tv.setTextColor(mContext.getResources().getColor(R.color.ht_white));
                            }
                            viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                            viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_order_green));
                            DataProvider.getInstance().put("map_product_list_title_area",title);
                            // Resetting to 0 makes the String chip the selected one on later
                            // binds; under CityGroupDetailActivity the city choice is cleared too.
                            tagChecked=0;
                        }else if(mActivity.getClass() == CityGroupDetailActivity.class){
                            CityGroupDetailActivity activity=(CityGroupDetailActivity)mActivity ;
                            activity.changeArea(null);
                            for (TextView tv:holderList) {
                                tv.setBackgroundResource(R.drawable.tag_boder);
                                tv.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                            }
                            viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                            viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_white));
                            DataProvider.getInstance().put("map_product_list_title_area",title);
                            tagChecked=0;
                            cityChecked="";

                        }
                    }
                });
            }
            }
    }

    public class TagViewHolder extends RecyclerView.ViewHolder{

     public TextView titleName;
        TagViewHolder(View mView){
            super(mView);

            // Holders are kept out of the recycled pool, so each TextView in holderList keeps
            // showing the item it was first bound to when the click handlers reset them in bulk.
            setIsRecyclable(false);
            titleName = (TextView)mView.findViewById(R.id.tag);
        }
    }

    /**
     * A single constant, so getItemViewType always returns ordinal 0.
     */
    public enum ITEM_TYPE{
     TAG
 }
}
