/*
 * Renders a mixed list in which String entries become section headers and every other entry is
 * cast to an HtArticle card. The vertical flag picks the card layout and image height, and in
 * vertical mode delView switches on a selection mode where each card's checkbox records its
 * position in checkPositionlist. Outside selection mode a tap records an analytics event with both
 * Umeng and Mixpanel and opens the article detail screen with the article id. After changing mList
 * directly, callers must send the notify calls themselves; removeAt does this for single removals.
 */
package cc.privarel.travel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HtArticle;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public LayoutInflater mLayoutInflater;
    /**
     * Shared with the caller; entries must be Strings or HtArticle objects, or the cast during
     * binding fails.
     */
    public ArrayList<Object> mList;
    public Context mContext;
    public boolean isVertical;
    public boolean delView;
    /**
     * Holds the adapter positions of checked cards in vertical selection mode.
     */
    public List <Integer> checkPositionlist;
    /**
     * One map reused for every tap; each tap sets its key and then posts the whole map.
     */
    protected Map<String,String> umengEvent;

    public ArticleAdapter(Context context, ArrayList<Object> list, boolean isVertical) {
        mContext = context;
        this.isVertical = isVertical;
        mList = list;
        mLayoutInflater = LayoutInflater.from(context);
        checkPositionlist= new ArrayList<Integer>();
        umengEvent = new HashMap<String,String>();
    }



    /**
     * Notifies the removal, then a range change from that position, so later rows rebind and their
     * listeners capture their new positions.
     */
    public void removeAt(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mList.size());
    }

    @Override
    public int getItemCount() {
        return mList==null? 0: mList.size();
    }

    /**
     * Type 0 is a String header and 1 is anything else; onCreateViewHolder and onBindViewHolder
     * branch on the same split.
     */
    @Override
    public int getItemViewType(int position) {
        if(mList.get(position) instanceof String){
            return 0;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0){
            return new TitleViewHolder(mLayoutInflater.inflate(R.layout.discount_list_group_item_view, parent, false));
        }
        // Both orientations share ArticleViewHolder; only the inflated layout differs.
        if(isVertical){
            return new ArticleViewHolder(mLayoutInflater.inflate(R.layout.article_list_item_ver_view, parent, false));
        }else{
            return new ArticleViewHolder(mLayoutInflater.inflate(R.layout.article_list_item_view, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof TitleViewHolder){
            TitleViewHolder viewHolder = (TitleViewHolder)holder;
            String title = (String) mList.get(position);
            viewHolder.titleName.setText(title);
        }else if(holder instanceof ArticleViewHolder){
            final HtArticle article =(HtArticle)mList.get(position);

            final ArticleViewHolder viewHolder = (ArticleViewHolder)holder;

            viewHolder.typeText.setText(article.getType());
            // Color.parseColor throws IllegalArgumentException if the type color is not a color
            // string it accepts.
            viewHolder.typeText.setTextColor(Color.parseColor(article.getTypeColor()));
            // Vertical cards request a 335 by 195 design-dp image, horizontal ones 335 by 125.
            if(isVertical){

                viewHolder.titleImage.loadImage(article.head_image_url, LocalDisplay.designedDP2px(335), LocalDisplay.designedDP2px(195));
            }else{
                viewHolder.titleImage.loadImage(article.head_image_url, LocalDisplay.designedDP2px(335), LocalDisplay.designedDP2px(125));
            }
            viewHolder.info.setText(article.brief);
            viewHolder.title.setText(article.title);

            // The tag stores the bound position, and the checked state is restored from
            // checkPositionlist before onchecked attaches the listener for this position.
            if(isVertical) {
                viewHolder.cb.setTag(new Integer(position));
                if(checkPositionlist!=null) {
                    viewHolder.cb.setChecked(checkPositionlist.contains(new Integer(position)));
                }else{
                    viewHolder.cb.setChecked(false);
                }
                onchecked(viewHolder, position);

                // Only the last row shows the trailing block view; with 5 items, only position 4
                // does.
                if (isVertical) {
                    if (position == getItemCount() - 1) {
                        viewHolder.block.setVisibility(View.VISIBLE);
                    } else
                        viewHolder.block.setVisibility(View.GONE);
                }

                // In selection mode a tap toggles the checkbox, which fires the listener that
                // updates checkPositionlist, instead of opening the article.
                if (delView) {
                    viewHolder.cb.setVisibility(View.VISIBLE);
                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (viewHolder.cb.isChecked()) {
                                viewHolder.cb.setChecked(false);
                            } else {
                                viewHolder.cb.setChecked(true);
                            }
                        }
                    });
                } else {
                    // Outside selection mode the checkbox is hidden, and a tap records a DISCOUNT
                    // event before opening the article.
                    viewHolder.cb.setVisibility(View.GONE);
                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (isVertical) {
                                umengEvent.put("from_article_list", StringUtil.arg2String(article.article_id,article.title));
                                MixpanelHelper.getInstance(mContext).track(UmengEvent.DISCOUNT,"from_article_list",StringUtil.arg2String(article.article_id,article.title));
                            } else {
                                umengEvent.put("from_city", StringUtil.arg2String(article.article_id, article.title));
                                MixpanelHelper.getInstance(mContext).track(UmengEvent.DISCOUNT,"from_city",StringUtil.arg2String(article.article_id,article.title));
                            }
                            UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);
                            Intent intent = new Intent(mContext, ArticleDetailActivity.class);
                            intent.putExtra("article_id", article.article_id);
                            // NEW_TASK lets the launch work even when mContext is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    });
                }
            } else {
                // Horizontal cards have no checkbox handling and record an ARTICLE event instead
                // of DISCOUNT.
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isVertical) {
                            umengEvent.put("from_article_list", StringUtil.arg2String(article.article_id,article.title));
                            MixpanelHelper.getInstance(mContext).track(UmengEvent.ARTICLE,"from_article_list",StringUtil.arg2String(article.article_id,article.title));
                        } else {
                            umengEvent.put("from_city", StringUtil.arg2String(article.article_id, article.title));
                            MixpanelHelper.getInstance(mContext).track(UmengEvent.ARTICLE,"from_city",StringUtil.arg2String(article.article_id,article.title));
                        }
                        UmengEvent.postUmengEvent(UmengEvent.ARTICLE, umengEvent);
                        Intent intent = new Intent(mContext, ArticleDetailActivity.class);
                        intent.putExtra("article_id", article.article_id);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                });
            }

        }
    }

    /**
     * Adds or removes this position when the box changes; checking the tag against the list first
     * keeps duplicates out and skips removing absent positions.
     */
    private void onchecked(final ArticleViewHolder viewHolder, final int position) {
        viewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked){
                        if (!checkPositionlist.contains(viewHolder.cb.getTag())){
                        checkPositionlist.add(new Integer(position));
                    }
                }else{
                    if(checkPositionlist.contains(viewHolder.cb.getTag())) {
                        checkPositionlist.remove(new Integer(position));
                    }
                }
            }});
    }

    /**
     * Caches the card's views; block and del_box are looked up in both layouts, but binding only
     * touches them in vertical mode.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder{
        public  View view;
        public TextView typeText;
        public HTImageView titleImage;
        public TextView info;
        public TextView title;
        public View block;
        public CheckBox cb;

        ArticleViewHolder(View mview) {
            super(mview);
            view = mview;
            typeText = (TextView)view.findViewById(R.id.type_word);
            titleImage = (HTImageView)view.findViewById(R.id.article_title_img);
            info = (TextView)view.findViewById(R.id.article_info);
            title = (TextView)view.findViewById(R.id.article_title);
            block=view.findViewById(R.id.block);
            cb=(CheckBox) view.findViewById(R.id.del_box);
        }
    }

    /**
     * Header row that shows a section title string.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder{
        public TextView titleName;

        TitleViewHolder(View mView) {
            super(mView);
            titleName = (TextView)mView.findViewById(R.id.product_list_group_description);
        }
    }

}
