/*
 * Lists city tags, each shown as an icon and a name. Tapping a tag opens TagsDetailActivity for a
 * product group built from that tag, then asks the owning LocationFragment to hide its tags.
 */
package cc.privarel.travel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCityTag;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public class HomeTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context mContext;
    public LayoutInflater mLayoutInflater;
    public LocationFragment locationFragment;
    public List<HTCityTag> tagList;

    public HomeTagAdapter(Context context, List<HTCityTag> messageList, LocationFragment locationFragment) {
        mContext = context;

        mLayoutInflater = LayoutInflater.from(context);
        this.locationFragment = locationFragment;
        this.tagList = messageList;
    }

    @Override
    public int getItemViewType(int position) {

        // There is a single view type, so every item uses the tag layout.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(mLayoutInflater.inflate(R.layout.home_tag_viewholder, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HTCityTag tag = tagList.get(position);

            TagViewHolder viewHolder = (TagViewHolder) holder;
            ((TagViewHolder) holder).tagTv.setText(tag.name);
            // The icon is loaded at 40 by 40 design dp.
            viewHolder.image.loadImage(tag.image_url, LocalDisplay.designedDP2px(40), LocalDisplay.designedDP2px(40));

        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The group copies the tag's name, product ids and search flag; show_map is set to
                // the string "false".
                HTProductGroup group = new HTProductGroup();
                group.name = tag.name;
                group.product_ids = tag.product_ids;
                group.show_search = tag.show_search;
                group.show_map = "false";

                Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                productGroupIntent.putExtra("goWhere", "group");
                // The group is passed both as an intent extra, which requires HTProductGroup to be
                // Serializable or Parcelable, and through the DataProvider singleton under
                // "productGroupDetail".
                productGroupIntent.putExtra("group", group);
                DataProvider.getInstance().put("productGroupDetail", group);
                // mContext need not be an Activity, and starting an activity from a non-Activity
                // context requires NEW_TASK.
                productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(productGroupIntent);
                // Called after startActivity, so the fragment hides its tags once the new screen
                // has been launched.
                locationFragment.hiddenAllTag();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null tag list counts as empty.
        return tagList == null ? 0 : tagList.size();
    }
    public class TagViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public HTImageView image;
        public TextView tagTv;
        TagViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            image = (HTImageView) view.findViewById(R.id.tag_image);
            tagTv = (TextView) view.findViewById(R.id.tag_text);

        }
    }
}
