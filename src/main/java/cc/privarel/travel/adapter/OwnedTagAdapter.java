/*
 * Shows a row of selectable chips for a list of HTTag entries and plain String entries, with one
 * selection stored in tagChecked as a tag_id, where 0 means the String entry. Each bind styles its
 * chip from tagChecked, and the look depends on the exact class of mActivity: green on tag_boder
 * for TagsDetailActivity, white on tag_boder_normal for CityGroupDetailActivity. A click first
 * calls changeTag on the activity, with the HTTag or with null. It then resets every TextView in
 * holderList, highlights its own chip and stores the new tagChecked. Callers can swap the list
 * through changeTag and move the selection through changeTagSelect. Both of these keep tagChecked
 * in the adapter, so the next bind agrees with them.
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
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.view.city.activity.CityGroupDetailActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OwnedTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context mContext;
    public ArrayList<Object> mList;
    /**
     * Points at the list given to the constructor; changeTag reassigns only mList, so initList
     * keeps referring to that first list.
     */
    public ArrayList<Object> initList;
    public List<Integer> checkPositionlist;
    public LayoutInflater mLayoutInflater;
    protected Map<String, String> umengEvent;
    public Activity mActivity;
    /**
     * tag_id of the selected HTTag, or 0 when the String entry is selected; a real tag with id 0
     * would draw selected alongside it.
     */
    public int tagChecked;
    /**
     * Title views of bound holders, each held once, swept by click handlers and changeTagSelect to
     * clear the old highlight.
     */
    public List<TextView> holderList;


    public OwnedTagAdapter(Context mContext, ArrayList<Object> item,  Activity c){
        this.mContext = mContext;
        this.mList = item;
        this.initList = item;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionlist = new ArrayList<>();

        umengEvent = new HashMap<>();
        mActivity = c;
        holderList = new ArrayList<>();
        tagChecked=0;
    }

    /**
     * Replaces the list reference without copying it and leaves tagChecked unchanged, so an entry
     * in the new list with the same tag_id binds as selected.
     */
    public void changeTag(ArrayList<Object> item){
        this.mList = item;
        this.notifyDataSetChanged();
    }

    /**
     * The argument is stored as tagChecked, which bind compares against tag_id, so callers must
     * pass a tag_id (0 for none), not an index. On CityGroupDetailActivity all chips are then
     * rebound, so the chip matching this id is highlighted.
     */
    public void changeTagSelect(int position){
        tagChecked = position;
        // Under TagsDetailActivity only the field changes; chips already on screen keep their
        // current look until they are bound again.
        if(mActivity.getClass()==CityGroupDetailActivity.class){
            for (TextView tv:holderList) {
                tv.setBackgroundResource(R.drawable.tag_boder);
                tv.setTextColor(mContext.getResources().getColor(R.color.ht_black));
            }
            // Without setIsRecyclable(false) here, views in holderList can be reused for other
            // positions. The bulk resets may then reach chips showing different items.
            notifyDataSetChanged();
        }
    }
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

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same type, so onCreateViewHolder ignores viewType.
        return ITEM_TYPE.TAG.ordinal();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // A different layout from the area adapter's, but the holder still reads its title from
        // R.id.tag.
        View v = mLayoutInflater.inflate(R.layout.adapter_tag_item, parent, false);
        RecyclerView.ViewHolder mViewHolder = new TagViewHolder(v);
        return mViewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof TagViewHolder) {
         final TagViewHolder viewHolder = (TagViewHolder) holder;

            // The contains check keeps a TextView from being listed twice when its holder is bound
            // again.
            if(!holderList.contains(viewHolder.titleName))
               holderList.add(viewHolder.titleName);
         // Anything other than HTTag is cast to String in the else branch, so other entry types
         // throw ClassCastException there.
         if(this.mList.get(position) instanceof HTTag){
             final HTTag tag = (HTTag) this.mList.get(position);
            if (mActivity.getClass() == TagsDetailActivity.class){
                if(tag.tag_id == tagChecked){
                    viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                    viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.ht_green));
                }else{
                    viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                    viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.white));
                }
            }else if(mActivity.getClass()==CityGroupDetailActivity.class){
                // The looks here are the reverse of TagsDetailActivity's: tag_boder_normal with
                // white text is the selected look.
                if(tag.tag_id == tagChecked){
                    viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                    viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.white));
                }else{
                    viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                    viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                }

            }
             viewHolder.titleName.setText(tag.name);

             // The order matters: the activity is told first, then all listed chips are reset,
             // then this chip is highlighted. Reversing the last two steps would clear the new
             // highlight.
             viewHolder.titleName.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     if(mActivity.getClass() == TagsDetailActivity.class){
                         TagsDetailActivity activity= (TagsDetailActivity) mActivity;
                         activity.changeTag(tag);
                         for (TextView tv:holderList) {
                             tv.setBackgroundResource(R.drawable.tag_boder_normal);
                             tv.setTextColor(mContext.getResources().getColor(R.color.white));
                         }
                         viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                         viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_green));
                         // Saving the id lets later binds, and a later changeTagSelect, agree with
                         // this click.
                         tagChecked=tag.tag_id;
                     }else if(mActivity.getClass() == CityGroupDetailActivity.class){
                         CityGroupDetailActivity activity=(CityGroupDetailActivity)mActivity ;
                         activity.changeTag(tag);
                         for (TextView tv:holderList) {
                             tv.setBackgroundResource(R.drawable.tag_boder);
                             tv.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                         }
                         viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                         viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_white));
                         tagChecked=tag.tag_id;
                     }
                 }
             });
         }else{
             // The String entry selects no tag; its chip is selected whenever tagChecked is 0.
             final String title = (String)this.mList.get(position);
             if (mActivity.getClass() == TagsDetailActivity.class){
                 if(tagChecked==0){
                     viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                     viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.ht_green));
                 }else{
                     viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                     viewHolder.titleName.setTextColor(this.mContext.getResources().getColor(R.color.white));
                 }

             }else if(mActivity.getClass()==CityGroupDetailActivity.class){
                 // Unlike the area adapter, only tagChecked is checked, because this adapter has
                 // no city choice.
                 if(tagChecked==0){
                     viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                     viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.white));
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
                         // null is passed in place of an HTTag to clear the tag choice in the
                         // activity.
                         activity.changeTag(null);
                         for (TextView tv:holderList) {
                             tv.setBackgroundResource(R.drawable.tag_boder_normal);
                             tv.setTextColor(mContext.getResources().getColor(R.color.white));
                         }
                         viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder);
                         viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_green));
                         // Resetting to 0 makes this String chip the one that binds as selected.
                         tagChecked=0;
                     }else if(mActivity.getClass() == CityGroupDetailActivity.class){
                         CityGroupDetailActivity activity=(CityGroupDetailActivity)mActivity ;
                         activity.changeTag(null);
                         for (TextView tv:holderList) {
                             tv.setBackgroundResource(R.drawable.tag_boder);
                             tv.setTextColor(mContext.getResources().getColor(R.color.ht_black));
                         }
                         viewHolder.titleName.setBackgroundResource(R.drawable.tag_boder_normal);
                         viewHolder.titleName.setTextColor(mContext.getResources().getColor(R.color.ht_white));
                         tagChecked=0;

                     }
                 }
             });
         }
            }
    }

    public class TagViewHolder extends RecyclerView.ViewHolder{

     public TextView titleName;
        /**
         * These holders stay recyclable, so holderList grows with the number of holders the
         * RecyclerView creates, not with the item count.
         */
        TagViewHolder(View mView){
            super(mView);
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
