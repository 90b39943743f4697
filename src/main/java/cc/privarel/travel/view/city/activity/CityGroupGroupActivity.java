/*
 * Lists the product groups stored under one parent group in a vertical RecyclerView. onCreate
 * reads the group id and title from the intent, fetches the list stored in the shared DataProvider
 * under the id plus the suffix cityGroupGroup, and hands it to an inner adapter. Each row shows a
 * cover image, name and brief. A tap opens TagsDetailActivity for that group, passing the group
 * both as an intent extra and through DataProvider.
 */
package cc.privarel.travel.view.city.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

public class CityGroupGroupActivity extends BaseActivity {

    /**
     * Untyped list of HTProductGroup items; it is null when nothing is stored under the key, and
     * the adapter then shows zero rows.
     */
    private List groupList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_group_group);

        String groupId = getIntent().getStringExtra("groupId");
        String groupName = getIntent().getStringExtra("groupName");

        // The key is the id followed by the suffix, so id 12 looks up 12cityGroupGroup; the list
        // has to be stored there before this activity starts.
        groupList = (ArrayList) DataProvider.getInstance().get(groupId + "cityGroupGroup");

        ViewHelper.changeTitle(groupName, this, getResources().getColor(R.color.white), R.mipmap.back_white_new);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.group_recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        GroupAdapter hotGroupAdapter = new GroupAdapter();
        recyclerView.setAdapter(hotGroupAdapter);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public HTImageView group_cover_iv;
        public TextView group_name_tv;
        public TextView group_name_tv2;
        public View bottom_view;

        public GroupViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            group_cover_iv = (HTImageView) view.findViewById(R.id.group_cover_iv);
            group_name_tv = (TextView) view.findViewById(R.id.group_name_tv);
            group_name_tv2 = (TextView) view.findViewById(R.id.group_name_tv2);
            bottom_view = view.findViewById(R.id.bottom_view);
        }
    }

    /**
     * As an inner class it reads the activity's groupList directly. It has one view type, which
     * lets onBindViewHolder cast every holder to GroupViewHolder.
     */
    public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(CityGroupGroupActivity.this).inflate(R.layout.city_product_group_group_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            GroupViewHolder viewHolder = (GroupViewHolder)holder;

            final HTProductGroup productGroup = (HTProductGroup) groupList.get(position);

            if (StringUtil.isNotEmpty(productGroup.cover_image_url)) {
                // The image is requested at screen width minus 20 designed dp wide by 190 designed
                // dp high, and rows without a cover URL request nothing.
                viewHolder.group_cover_iv.loadImage(productGroup.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.designedDP2px(20) ,
                        LocalDisplay.designedDP2px(190));
            }

            // An empty name or brief hides its text view, and both branches set visibility, so a
            // recycled row never keeps the state of an earlier item.
            if (StringUtil.isNotEmpty(productGroup.name)){
                viewHolder.group_name_tv.setText(productGroup.name);
                viewHolder.group_name_tv.setVisibility(View.VISIBLE);
            }else{
                viewHolder.group_name_tv.setVisibility(View.GONE);
            }

            if(StringUtil.isNotEmpty(productGroup.brief)){
                viewHolder.group_name_tv2.setText(productGroup.brief);
                viewHolder.group_name_tv2.setVisibility(View.VISIBLE);
            }else{
                viewHolder.group_name_tv2.setVisibility(View.GONE);
            }

            // Only the last row shows the bottom view: with 5 groups, position 4 shows it and
            // positions 0 to 3 hide it.
            if(position == groupList.size()-1){
                viewHolder.bottom_view.setVisibility(View.VISIBLE);
            } else{
                viewHolder.bottom_view.setVisibility(View.GONE);
            }

            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);

                    productGroupIntent.putExtra("goWhere","group");
                    productGroupIntent.putExtra("group", productGroup);
                    // The group is also stored in DataProvider under productGroupDetail, alongside
                    // the extra, with goWhere set to group.
                    DataProvider.getInstance().put("productGroupDetail",productGroup);

                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(productGroupIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return groupList == null ? 0 : groupList.size();
        }
    }
}
