/*
 * Shows destination groups in a three-column grid. onCreate sets the title, reads the group list
 * from DataProvider under "destination_groups", and gives the grid a DestinationAdapter. The
 * adapter binds each group's cover, brief, price and name and opens the group's destination list
 * on tap through IntentHelper. It also adds extra top spacing to the first row and extra bottom
 * spacing to the last row.
 */
package cc.privarel.travel.view.home.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDestinationGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.ViewHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public class DestinationGroupActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public List<HTDestinationGroup> htDestinationGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_group);

        ViewHelper.changeTitle("自由行丨目的地", this, this.getResources().getColor(R.color.white), R.mipmap.back_white_new);

        htDestinationGroups = (List<HTDestinationGroup>) DataProvider.getInstance().get("destination_groups");
        // finish() does not end onCreate, so the grid is still set up; getItemCount's null check
        // then keeps the adapter at zero items.
        if (htDestinationGroups == null)
            finish();

        recyclerView = (RecyclerView) findViewById(R.id.destination_rv);
        // The span count of 3 is the same 3 used by the first-row and last-row spacing arithmetic
        // in onBindViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new DestinationAdapter());
    }

    private class DestinationAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            // Inflating against parent with attachToRoot false applies the RecyclerView's layout
            // params without attaching the view too early.
            View view = layoutInflater.inflate(R.layout.destination_group_item, parent, false);
            return new DestinationGroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DestinationGroupViewHolder viewHolder = (DestinationGroupViewHolder) holder;
            final HTDestinationGroup htDestinationGroup = htDestinationGroups.get(position);
            // Width is the height times 22/13, divided first: height 130 gives 130 / 13 = 10,
            // times 22 = 220. A view that has not been laid out yet reports height 0, giving 0 for
            // both sizes.
            viewHolder.destination_item_iv.loadImage(htDestinationGroup.cover_image_url, viewHolder.view.getHeight() / 13 * 22, viewHolder.view.getHeight());

            viewHolder.destination_item_brief.setText(htDestinationGroup.brief);
            // The description field shows the group's destination_price.
            viewHolder.destination_item_description.setText(htDestinationGroup.destination_price);
            viewHolder.destination_item_name.setText(htDestinationGroup.name);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        IntentHelper.goDestionList(htDestinationGroup);
                }
            });

            //设置顶部空位
            if (position < 3) {
                // Positions 0 to 2 make up the first grid row, which gets 10 design dp of top
                // space; the width of 0 leaves the spacer with no horizontal size.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LocalDisplay.designedDP2px(10));
                viewHolder.head_view.setLayoutParams(params);
            } else {
                // Holders are reused across positions, so a non-first row must reset any top space
                // left from an earlier binding.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                viewHolder.head_view.setLayoutParams(params);
            }

            //设置底部空位
            if (position >= (htDestinationGroups.size() - 1) / 3 * 3) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LocalDisplay.designedDP2px(30));
                viewHolder.bottom_view.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LocalDisplay.designedDP2px(10));
                viewHolder.bottom_view.setLayoutParams(params);
            }
        }

        @Override
        public int getItemCount() {
            // Guards against a null list, since onCreate still attaches the adapter after calling
            // finish() on missing data.
            return htDestinationGroups == null ? 0 : htDestinationGroups.size();
        }
    }

    /**
     * Looks up the item's child views once when the view is inflated, so each bind reuses them.
     */
    public class DestinationGroupViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public HTImageView destination_item_iv;
        public TextView destination_item_name;
        public TextView destination_item_brief;
        public TextView destination_item_description;
        public View head_view;
        public View bottom_view;

        public DestinationGroupViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            destination_item_iv = (HTImageView) view.findViewById(R.id.destination_item_iv);
            destination_item_name = (TextView) view.findViewById(R.id.destination_item_name);
            destination_item_brief = (TextView) view.findViewById(R.id.destination_item_brief);
            destination_item_description = (TextView) view.findViewById(R.id.destination_item_description);
            head_view = view.findViewById(R.id.head_view);
            bottom_view = view.findViewById(R.id.bottom_view);
        }
    }
}
