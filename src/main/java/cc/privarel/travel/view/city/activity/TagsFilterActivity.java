/*
 * Shows a filter-and-sort screen for a product group, with up to three panes (areas, tags, sort
 * order) that share one RecyclerView. Clicking a pane highlights it white and swaps that pane's
 * FilterNewAdapter into the list. onCreate reads the group and the current choices from the
 * launching intent, and init builds the lists and adapters. changeArea, changeTag and changeSort
 * update the current choice, its label and the remembered row. The query button returns the
 * choices as the activity result and saves the row positions in DataProvider, where init reads
 * them back the next time the screen opens.
 */
package cc.privarel.travel.view.city.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.FilterNewAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTAreaTag;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ViewHelper;

import java.util.ArrayList;

/**
 * 筛选功能
 */
public class TagsFilterActivity extends BaseActivity {
    /**
     * These labels are list rows and also the case keys in changeSort, so editing one text changes
     * both the shown row and the matching.
     */
    public static final String SORT_BY_REDACT = "玩途推荐";
    public static final String SORT_BY_COMMENT = "好评推荐";
    public static final String SORT_BY_LOCATION = "离我最近";
    public static final String SORT_BY_PRICE = "价格最低";
    /**
     * Each value marks an adapter's list kind and is a possible value of the "selectWhat" extra,
     * which picks the pane shown first.
     */
    public static final int AREA = 1001;
    public static final int TAG = 1002;
    public static final int SORT = 1003;

    private TextView query_btn;
    private LinearLayout areas_filter_ll, tags_filter_ll, sort_filter_ll;
    private TextView areas_filter_tv;
    private TextView tags_filter_tv;
    private TextView sort_filter_tv;
    private RecyclerView filter_rv;

    public FilterNewAdapter areaAdapter;
    public FilterNewAdapter tagAdapter;
    public FilterNewAdapter sortAdapter;

    //点击过筛选以后记住三个选项的position
    public int area_filter_position = -1;
    /**
     * A value of -1 means no remembered row and is passed as such to the adapters; all three
     * values are written to DataProvider when the query button is pressed.
     */
    public int tag_filter_position = -1;
    public int sort_filter_position = -1;

    /**
     * May be the list that changeArea stored under "tagList" in DataProvider, so its contents can
     * outlive this activity instance.
     */
    private ArrayList<Object> tagList;

    private HTProductGroup group;
    private int selectWhat;
    public HTAreaTag areaChoice = null;
    public HTTag tagChoice = null;
    /**
     * Codes: 1 comment, 2 location, 3 price, 4 recommended. onCreate replaces this initial value
     * with the intent extra.
     */
    public int sortMode = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
        setContentView(R.layout.activity_tags_filter);
        // The launching intent must carry extras, because getExtras() returns null otherwise. A
        // missing "sortMode" reads as 0, which matches no case in init, so the sort label keeps
        // its layout text.
        group = (HTProductGroup) getIntent().getExtras().getSerializable("group");
        selectWhat = getIntent().getExtras().getInt("selectWhat");
        areaChoice = (HTAreaTag) getIntent().getExtras().getSerializable("areaChoice");
        tagChoice = (HTTag) getIntent().getExtras().getSerializable("tagChoice");
        sortMode = getIntent().getExtras().getInt("sortMode");
        //初始化视图
        ViewHelper.changeTitle("筛选排序", TagsFilterActivity.this, getResources().getColor(R.color.white), R.mipmap.back_white_new);
        areas_filter_ll = (LinearLayout) findViewById(R.id.areas_ll);
        tags_filter_ll = (LinearLayout) findViewById(R.id.tags_ll);
        sort_filter_ll = (LinearLayout) findViewById(R.id.sort_ll);

        areas_filter_tv = (TextView) findViewById(R.id.areas_tv);
        tags_filter_tv = (TextView) findViewById(R.id.tags_tv);
        sort_filter_tv = (TextView) findViewById(R.id.sort_tv);

        query_btn = (TextView) findViewById(R.id.query_btn);

        filter_rv = (RecyclerView) findViewById(R.id.filter_rv);
        filter_rv.setItemAnimator(new DefaultItemAnimator());
        filter_rv.setLayoutManager(new LinearLayoutManager(TagsFilterActivity.this));
        // Runs only after every view is found, since it sets their labels and listeners.
        init();
    }

    private void init() {
        //地区
        final ArrayList<Object> areaList = new ArrayList<>();
        // The area pane appears only when the group has areas. Row 0 is the "全部地区" string, so the
        // first owned area sits at position 1.
        if (group.owned_areas != null && group.owned_areas.size() > 0) {
            areaList.add("全部地区");
            areaList.addAll(group.owned_areas);
            // The stored Integer comes from an earlier query press and is unboxed by the cast.
            if (DataProvider.getInstance().get("area_filter_position") != null) {
                int position = area_filter_position = (int) DataProvider.getInstance().get("area_filter_position");
                areaAdapter = new FilterNewAdapter(TagsFilterActivity.this, areaList, AREA, position);
            } else {
                areaAdapter = new FilterNewAdapter(TagsFilterActivity.this, areaList, AREA, -1);
            }
            areas_filter_ll.setVisibility(View.VISIBLE);
            // The label follows the choice passed in the intent, not the remembered position.
            if (areaChoice == null) {
                areas_filter_tv.setText("全部地区");
            } else {
                areas_filter_tv.setText(areaChoice.cn_name);
            }
            areas_filter_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    areas_filter_ll.setBackgroundColor(Color.WHITE);
                    tags_filter_ll.setBackgroundColor(getResources().getColor(R.color.ht_product_filter_item));
                    sort_filter_ll.setBackgroundColor(getResources().getColor(R.color.ht_product_filter_item));
                    filter_rv.setAdapter(areaAdapter);
                }
            });
        } else {
            areas_filter_ll.setVisibility(View.GONE);
        }
        //标签
        if (group.owned_tags != null && group.owned_tags.size() > 0) {
            // A stored list is reused as is. Only when none is stored is it rebuilt from the
            // group's tags, with "全部分类" as row 0.
            tagList = (ArrayList<Object>) DataProvider.getInstance().get("tagList");
            if (tagList == null) {
                tagList = new ArrayList<>();
                tagList.add("全部分类");
                tagList.addAll(group.owned_tags);
            }
            if (DataProvider.getInstance().get("tag_filter_position") != null) {
                int position = tag_filter_position = (int) DataProvider.getInstance().get("tag_filter_position");
                tagAdapter = new FilterNewAdapter(TagsFilterActivity.this, tagList, TAG, position);
            } else {
                tagAdapter = new FilterNewAdapter(TagsFilterActivity.this, tagList, TAG, -1);
            }
            tags_filter_ll.setVisibility(View.VISIBLE);
            if (tagChoice == null) {
                tags_filter_tv.setText("全部分类");
            } else {
                tags_filter_tv.setText(tagChoice.name);
            }
            tags_filter_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tags_filter_ll.setBackgroundColor(Color.WHITE);
                    areas_filter_ll.setBackgroundColor(getResources().getColor(R.color.ht_product_filter_item));
                    sort_filter_ll.setBackgroundColor(getResources().getColor(R.color.ht_product_filter_item));
                    filter_rv.setAdapter(tagAdapter);
                }
            });
        } else {
            tags_filter_ll.setVisibility(View.GONE);
        }
        //排序
        switch (sortMode) {
            case 4:
                sort_filter_tv.setText(SORT_BY_REDACT);
                break;
            case 1:
                sort_filter_tv.setText(SORT_BY_COMMENT);
                break;
            case 2:
                sort_filter_tv.setText(SORT_BY_LOCATION);
                break;
            case 3:
                sort_filter_tv.setText(SORT_BY_PRICE);
                break;
        }
        // The listener reads sortAdapter when it is clicked, so assigning that field further down
        // still works.
        sort_filter_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sort_filter_ll.setBackgroundColor(Color.WHITE);
                areas_filter_ll.setBackgroundColor(getResources().getColor(R.color.ht_product_filter_item));
                tags_filter_ll.setBackgroundColor(getResources().getColor(R.color.ht_product_filter_item));
                filter_rv.setAdapter(sortAdapter);
            }
        });
        // The sort pane is always shown. Its row order is fixed as recommended, comment, location,
        // price.
        ArrayList<Object> sortList = new ArrayList<>();
        sortList.add(SORT_BY_REDACT);
        sortList.add(SORT_BY_COMMENT);
        sortList.add(SORT_BY_LOCATION);
        sortList.add(SORT_BY_PRICE);
        if (DataProvider.getInstance().get("sort_filter_position") != null) {
            int position = sort_filter_position = (int) DataProvider.getInstance().get("sort_filter_position");
            sortAdapter = new FilterNewAdapter(TagsFilterActivity.this, sortList, SORT, position);
        } else {
            sortAdapter = new FilterNewAdapter(TagsFilterActivity.this, sortList, SORT, -1);
        }
        // Highlights the pane named by selectWhat and shows its list. Any other value leaves no
        // pane white and sets no adapter.
        switch (selectWhat) {
            case AREA:
                areas_filter_ll.setBackgroundColor(Color.WHITE);
                filter_rv.setAdapter(areaAdapter);
                break;
            case TAG:
                tags_filter_ll.setBackgroundColor(Color.WHITE);
                filter_rv.setAdapter(tagAdapter);
                break;
            case SORT:
                sort_filter_ll.setBackgroundColor(Color.WHITE);
                filter_rv.setAdapter(sortAdapter);
                break;
        }
        //查询
        query_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null area or tag choice means the "all" row is in effect, and the null is sent
                // as is.
                Intent intent = new Intent();
                intent.putExtra("areaChoice", areaChoice);
                intent.putExtra("tagChoice", tagChoice);
                intent.putExtra("sortMode", sortMode);
                // Stored so init preselects the same rows next time. An untouched pane stores
                // whatever position init loaded, or -1.
                DataProvider.getInstance().put("area_filter_position", area_filter_position);
                DataProvider.getInstance().put("tag_filter_position", tag_filter_position);
                DataProvider.getInstance().put("sort_filter_position", sort_filter_position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    @Override
    public void finish() {
        super.finish();
        // Plays the same animation pair as onCreate when the screen closes.
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
    }


    /**
     * Narrows the tag pane to the tags the chosen area has, or restores the group's full tag list
     * when area is null. Either way the tag choice resets to "全部分类".
     */
    public void changeArea(HTAreaTag area,int position) {
        if (tagList == null) {
            tagList = new ArrayList<>();
        }
        if (area != null) {
            areaChoice = new HTAreaTag();
            areaChoice = area;
            ArrayList<Object> addTag = new ArrayList<>();
            addTag.add("全部分类");
            // Keeps tagList's order but adds the area's own HTTag objects, matched by tag_id.
            // Example: tagList ["全部分类", t3, t5, t9] with area tags having ids 9 and 5 gives
            // ["全部分类", t5, t9]. If tagList is empty, only "全部分类" remains.
            for (Object o : tagList) {
                if (o instanceof HTTag) {
                    HTTag tag = (HTTag) o;
                    for (HTTag tagIn : areaChoice.tags) {
                        if (tagIn.tag_id == tag.tag_id) {
                            addTag.add(tagIn);
                            break;
                        }
                    }
                }
            }
            tagAdapter = new FilterNewAdapter(TagsFilterActivity.this, addTag, TAG, -1);
            areas_filter_tv.setText(area.cn_name);
            DataProvider.getInstance().put("map_product_list_title_area", area.cn_name);
        } else {
            areaChoice = null;
            // Rebuilds tagList in place from the group. If the group has no tags, the list stays
            // empty.
            tagList.clear();
            if (group.owned_tags != null && group.owned_tags.size() > 0) {
                tagList.add("全部分类");
                tagList.addAll(group.owned_tags);
            }
            tagAdapter = new FilterNewAdapter(TagsFilterActivity.this, tagList, TAG, -1);
            areas_filter_tv.setText("全部地区");
            DataProvider.getInstance().put("map_product_list_title_area", "全部地区");
        }
        // The new tag list may not contain the old choice, so the choice is cleared. tagChecked is
        // set to 0, and row 0 is "全部分类" in both lists built above.
        tagChoice = null;
        tagAdapter.tagChecked = 0;
        tags_filter_tv.setText("全部分类");
        DataProvider.getInstance().put("map_product_list_title_tag", "全部分类");
        // Stores tagList, not the narrowed addTag list, so init reads this list back on the next
        // open.
        DataProvider.getInstance().put("tagList", tagList);

        // The stored tag position is reset to row 0, matching the cleared tag choice.
        tag_filter_position = 0;
        area_filter_position = position;
    }


    /**
     * Records the tagged row, or "全部分类" when tag is null. It also saves the label under
     * "map_product_list_title_tag" for other screens reading DataProvider.
     */
    public void changeTag(HTTag tag,int position) {
        if (tag != null) {
            tagChoice = new HTTag();
            tagChoice = tag;
            tags_filter_tv.setText(tag.name);
            DataProvider.getInstance().put("map_product_list_title_tag", tag.name);

        } else {
            tagChoice = null;
            tags_filter_tv.setText("全部分类");
            DataProvider.getInstance().put("map_product_list_title_tag", "全部分类");
        }

        tag_filter_position = position;
    }

    /**
     * Maps the label to a sort code that differs from the row index. Example: the recommended row
     * 0 gives sortMode 4, and price row 3 gives 3. An unknown string leaves sortMode unchanged but
     * still sets the label and position.
     */
    public void changeSort(String sort, int position) {
        switch (sort) {
            case SORT_BY_COMMENT:
                sortMode = 1;
                break;
            case SORT_BY_LOCATION:
                sortMode = 2;
                break;
            case SORT_BY_PRICE:
                sortMode = 3;
                break;
            case SORT_BY_REDACT:
                sortMode = 4;
                break;
        }

        sort_filter_tv.setText(sort);
        sort_filter_position = position;
    }


}
