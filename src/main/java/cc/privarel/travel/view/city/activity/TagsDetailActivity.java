/*
 * Shows one scrolling list of products and merchants, either for a product group passed in the
 * intent (goWhere "group") or for the favourites lists passed as extras. In group mode, onCreate
 * loads the group's products and merchants from DataProvider and sets their editorial order. It
 * fills distances when the user is in the shown city and wires three filter buttons that open
 * TagsFilterActivity. The filter screen returns area, tag and sort choices to onActivityResult;
 * changeList then filters the full lists into the "Choose" lists, publishes them for the map
 * screens, and one of the sort methods refills adapterList in place for the shared
 * ProductListAdapter. A scroll listener slides the filter bar off screen as the list scrolls down
 * and brings it back as it scrolls up. In favourites mode the filter bar is hidden and two buttons
 * swap the adapter between products and merchants.
 */
package cc.privarel.travel.view.city.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.ProductListAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTAreaTag;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HTProductLocation;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DensityUtil;
import cc.privarel.travel.util.ViewHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 主题组， 产品列表， 和我的心愿单
 */

public class TagsDetailActivity extends BaseActivity {

    /**
     * Filter bar moved by setY in the scroll listener and reset to initY after a list change.
     */
    private RelativeLayout filtrate;
    public RelativeLayout totalRl;

    public RelativeLayout sort;
    public RelativeLayout noLocation;
    public RelativeLayout notInService;

    private RelativeLayout miniLayout;
    public HTProductGroup group;
    public Context context;
    public ProductListAdapter adapterProduct;
    private RelativeLayout loading;
    /**
     * Read from the extras in myFav; when true no adapter, scroll view or list is built in
     * onCreate.
     */
    private boolean isEmptyFavourite = false;
    /**
     * Full unfiltered products, from DataProvider by id in group mode or from the extras in
     * favourites mode; changeList filters from this list and never changes it.
     */
    private ArrayList<HTProduct> productList;
    private ArrayList<HtMerchant> merchantList;
    private ArrayList<Object> areaList;
    private ArrayList<Object> tagList;

    private RecyclerView recycler;

    /**
     * Filtered subsets rebuilt by changeList and handed to the sort methods, which reorder them in
     * place.
     */
    private ArrayList<HTProduct> productListChoose = new ArrayList<HTProduct>();
    private ArrayList<HtMerchant> merchantListChoose = new ArrayList<HtMerchant>();

    private LinearLayout areas_filter_ll;
    private LinearLayout tags_filter_ll;

    private TextView areas_filter_tv;
    private TextView tags_filter_tv;

    private LinearLayout sort_filter_ll;
    private TextView sort_filter_tv;

    /**
     * A null choice means no filtering on that dimension; both are sent to the filter screen on
     * each filter click.
     */
    public HTAreaTag areaChoice = null;
    public HTTag tagChoice = null;
    private ImageView backBtn;
    private LinearLayout empty_favourite_block;
    private TextView startExplore;
    private Bundle dataBundle;

    /**
     * Shared with ProductListAdapter, which receives it at construction; the sort methods clear
     * and refill this same list and then call notifyDataSetChanged, so the adapter sees the new
     * order without a new list.
     */
    private ArrayList<Object> adapterList;
    /**
     * Current target Y of the filter bar, changed by each scroll delta and clamped in onScrolled.
     */
    private int ty = 0;
    /**
     * -99 marks "not measured yet"; the first scroll measures it from the filter bar's Y.
     */
    private int initY = -99;

    private Double myLat;
    public Button leftBtn;
    public Button rightBtn;

    /**
     * Output buffer for Location.distanceBetween, which writes the distance in metres to index 0;
     * each loop reads it right after the call.
     */
    private float[] result = new float[5];

    /**
     * Set after a list change or a tab switch so the next onScrolled snaps the filter bar back to
     * initY instead of moving it by dy.
     */
    private boolean clickBtn = false;

    private boolean show_alias_name = false;

    public RelativeLayout favRl;

    public String goWhere;

    private LinearLayout filter_ll;

    private ImageView product_list_map_iv;

    /**
     * Header height in px given to the adapter; static, so the value set by the latest onCreate is
     * shared by every instance.
     */
    private static int initHeaderH;

    private Double myLng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_activity_tags_detail);

        ViewHelper.changeTitle("返回", this, getResources().getColor(R.color.white), R.mipmap.back_white_new);

        loading = (RelativeLayout) findViewById(R.id.float_loading);
        // The loading overlay stays up while the lists are built synchronously below and is hidden
        // once the adapter is set.
        loading.setVisibility(View.VISIBLE);

        dataBundle = this.getIntent().getExtras();
        // Any goWhere value other than "group" takes the favourites branch.
        goWhere = dataBundle.getString("goWhere");

        show_alias_name = dataBundle.getBoolean("show_alias_name", false);

        empty_favourite_block = (LinearLayout) this.findViewById(R.id.empty_fav);
        recycler = (RecyclerView) this.findViewById(R.id.recycler);
        recycler.setItemAnimator(new DefaultItemAnimator());
        favRl = (RelativeLayout) findViewById(R.id.fav_button);
        leftBtn = (Button) findViewById(R.id.left_btn);
        rightBtn = (Button) findViewById(R.id.right_btn);

        recycler.setLayoutManager(new LinearLayoutManager(this));
        product_list_map_iv = (ImageView) findViewById(R.id.product_list_map_iv);

        backBtn = (ImageView) findViewById(R.id.product_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        miniLayout = (RelativeLayout) findViewById(R.id.booking_title);

        miniTitle = (TextView) findViewById(R.id.title_word);

        filtrate = (RelativeLayout) findViewById(R.id.tag_filtrate);
        totalRl = (RelativeLayout) findViewById(R.id.total_rl);

        noLocation = (RelativeLayout) findViewById(R.id.no_location);
        notInService = (RelativeLayout) findViewById(R.id.not_in_service);

        filter_ll = (LinearLayout) findViewById(R.id.filter);

        areas_filter_ll = (LinearLayout) findViewById(R.id.areas_filter_ll);
        tags_filter_ll = (LinearLayout) findViewById(R.id.tags_filter_ll);
        sort_filter_ll = (LinearLayout) findViewById(R.id.sort_filter_ll);

        areas_filter_tv = (TextView) findViewById(R.id.areas_filter_tv);
        tags_filter_tv = (TextView) findViewById(R.id.tags_filter_tv);
        sort_filter_tv = (TextView) findViewById(R.id.sort_filter_tv);

        if (goWhere.equals("group")) {// grouptag

            filter_ll.setVisibility(View.VISIBLE);
            favRl.setVisibility(View.GONE);
            totalRl.setBackgroundColor(getResources().getColor(R.color.ht_green));
            miniLayout.setBackgroundColor(getResources().getColor(R.color.ht_order_green));

            group = (HTProductGroup) dataBundle.getSerializable("group");

            // Places the two location notices at their starting offset and runs the short slide-in
            // animation before any data is shown.
            sort();
            productList = DataProvider.getInstance().getProducts(group.product_ids);
            merchantList = DataProvider.getInstance().getMerchants(group.merchant_ids);
            if (productList != null && productList.size() > 0) {
                int productListSize = productList.size();
                // The loop starts at index 1, so only the first item keeps its loaded redactSort
                // and the rest get 1. If the first item's value is lower, say 0, sorting by
                // redactSort puts it first, and the others keep their loaded order because
                // Collections.sort is stable.
                for (int i = 1; i < productListSize; i++) {
                    productList.get(i).redactSort = 1;
                }
            }
            if (merchantList != null && merchantList.size() > 0) {
                int merchantListSize = merchantList.size();
                for (int i = 1; i < merchantListSize; i++) {
                    merchantList.get(i).redactSort = 1;
                }
            }

            // 设置商户与我的距离。;
            String location_city_code = (String) DataProvider.getInstance().get("locationCityCode");
            HTDestination tag_city = (HTDestination) DataProvider.getInstance().get("city");
            // Distances are filled only when the shown city's code equals the located city's code
            // and the location is in service; otherwise the merchants keep their loaded distance
            // fields.
            if (tag_city.code.equals(location_city_code) && DataProvider.inServiceLocation) {
                setMerchantDistanceFromMe(merchantList);
            }
            //显示地图
            if ("1".equals(group.show_map) && tag_city.code.equals(location_city_code) && DataProvider.inServiceLocation) {
                product_list_map_iv.setVisibility(View.VISIBLE);
                product_list_map_iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        if ("10".equals(group.type)) {
                            intent = new Intent(TagsDetailActivity.this, MerchantsMapActivity.class);
                        } else {
                            intent = new Intent(TagsDetailActivity.this, ProductListMapActivity.class);
                        }
                        startActivity(intent);
                    }
                });
            }
            // 放在data provider，方便地图获取
            DataProvider.getInstance().put("map_product_list", productList);
            DataProvider.getInstance().put("map_merchant_list", merchantList);
            // Before any filter is chosen, the filtered lists hold every item.
            productListChoose.addAll(productList);
            merchantListChoose.addAll(merchantList);

            miniTitle.setText(group.name);
            if (group.name == null || group.name.length() == 0) {
                miniTitle.setText("返回");
            }
            areaList = new ArrayList<>();
            tagList = new ArrayList<>();
            // One intent is shared by all three filter buttons; each click overwrites its extras
            // with the current choices and sort mode, so the filter screen opens on the latest
            // state. All three use request code 0, and onActivityResult does not check the request
            // code.
            final Intent productFilterIntent = new Intent(TagsDetailActivity.this, TagsFilterActivity.class);
            productFilterIntent.putExtra("group", group);
            // The list mixes a leading text label with area objects, hence the Object element
            // type; the area button is hidden when the group owns no areas.
            if (group.owned_areas != null && group.owned_areas.size() > 0) {
                areaList.add("全部地区");
                areaList.addAll(group.owned_areas);
                DataProvider.getInstance().put("map_product_list_title_area", "全部地区");
                areas_filter_ll.setVisibility(View.VISIBLE);
                areas_filter_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        productFilterIntent.putExtra("selectWhat", TagsFilterActivity.AREA);
                        productFilterIntent.putExtra("areaChoice", areaChoice);
                        productFilterIntent.putExtra("tagChoice", tagChoice);
                        productFilterIntent.putExtra("sortMode", sortMode);
                        startActivityForResult(productFilterIntent, 0);
                    }
                });
                areas_filter_tv.setText("全部地区");
            } else {
                areas_filter_ll.setVisibility(View.GONE);
                areas_filter_tv.setVisibility(View.GONE);
            }

            if (group.owned_tags != null && group.owned_tags.size() > 0) {
                tagList.add("全部分类");
                tagList.addAll(group.owned_tags);
                DataProvider.getInstance().put("map_product_list_title_tag", "全部分类");
                tags_filter_ll.setVisibility(View.VISIBLE);
                tags_filter_tv.setText("全部分类");
                tags_filter_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        productFilterIntent.putExtra("selectWhat", TagsFilterActivity.TAG);
                        productFilterIntent.putExtra("areaChoice", areaChoice);
                        productFilterIntent.putExtra("tagChoice", tagChoice);
                        productFilterIntent.putExtra("sortMode", sortMode);
                        startActivityForResult(productFilterIntent, 0);
                    }
                });
            } else {
                tags_filter_ll.setVisibility(View.GONE);
                tags_filter_tv.setVisibility(View.GONE);
            }

            sort_filter_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    productFilterIntent.putExtra("selectWhat", TagsFilterActivity.SORT);
                    productFilterIntent.putExtra("areaChoice", areaChoice);
                    productFilterIntent.putExtra("tagChoice", tagChoice);
                    productFilterIntent.putExtra("sortMode", sortMode);
                    startActivityForResult(productFilterIntent, 0);
                }
            });
            // Default sort label, matching the initial sortMode of 4.
            sort_filter_tv.setText("玩途推荐");

        } else { //myfav

            myFav();

        }

        if (!isEmptyFavourite) {
            os = (ObservableScrollView) findViewById(R.id.os);
            adapterList = new ArrayList<>();
            // Products come first, then merchants in group mode, in one mixed list for the adapter.
            adapterList.addAll(productList);
            if (goWhere.equals("group")) {
                adapterList.addAll(merchantList);
            }

            if (goWhere.equals("group")) {
                // Header height is 83 dp in group mode, which has the filter bar, and 55 dp
                // otherwise; the location notices add 110 dp to it later.
                initHeaderH = DensityUtil.dip2px(getApplicationContext(), 83);
            } else {
                initHeaderH = DensityUtil.dip2px(getApplicationContext(), 55);
            }
            adapterProduct = new ProductListAdapter(this, adapterList, initHeaderH, this, 0, show_alias_name);
            recycler.setAdapter(adapterProduct);
            recycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        loading.setVisibility(View.GONE);
        // This listener takes the place of the one set just above, so only this one handles
        // scrolling. With initY 100 and a bar 50 px tall, starting at ty 100: scrolling down by 30
        // gives 70, a further 200 gives -130, clamped to -50 (fully hidden); scrolling up by 500
        // gives 450, clamped back to 100.
        recycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // When the title padding dimension is non-zero, initY is measured from the bar,
                // and re-measured while it reads 0 or the -99 sentinel; otherwise the bar rests at
                // 0.
                if (getResources().getDimension(R.dimen.trans_title_padding_top) != 0) {
                    if (initY == -99 || initY == 0) {
                        initY = (int) filtrate.getY();
                    }
                } else {
                    initY = 0;
                }
                if (clickBtn) {
                    filtrate.setY(initY);
                    clickBtn = false;
                } else {
                    int tagH = filtrate.getHeight();

                    ty -= dy;

                    ty = Math.min(ty, initY);
                    ty = Math.max(ty, -tagH);

                    filtrate.setY(ty);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When a drag starts, ty is synced with the bar's real Y, because a snap after a
                // list change may have moved the bar with setY.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ty = (int) filtrate.getY();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK applies changes; a missing sortMode falls back to 4, and a missing area
        // or tag choice resets that filter and its label to "all".
        if (resultCode == RESULT_OK) {
            /**
             * 1：评论，2：距离，3：价格，4：综合（编辑排序得到的）
             */
            sortMode = data.getIntExtra("sortMode", 4);
            if (data.getSerializableExtra("areaChoice") != null) {
                areaChoice = (HTAreaTag) data.getSerializableExtra("areaChoice");
                areas_filter_tv.setText(areaChoice.cn_name);
            } else {
                areaChoice = null;
                areas_filter_tv.setText("全部地区");
            }
            if (data.getSerializableExtra("tagChoice") != null) {
                tagChoice = (HTTag) data.getSerializableExtra("tagChoice");
                tags_filter_tv.setText(tagChoice.name);
            } else {
                tagChoice = null;
                tags_filter_tv.setText("全部分类");
            }

            changeList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets only the area filter and keeps the current tag choice.
     */
    public void changeArea(HTAreaTag area) {
        areaChoice = area;
        changeList();
    }

    /**
     * Sets only the tag filter and keeps the current area choice.
     */
    public void changeTag(HTTag tag) {
        tagChoice = tag;
        changeList();
    }

    /**
     * Rebuilds both filtered lists from the full lists. Both choices set means the item needs a
     * matching tag and the chosen area; one choice filters on that alone; none keeps everything.
     * Each matching entry in in_tags adds the item once, so an item that lists the chosen tag
     * twice is added twice.
     */
    public void changeList() {
        productListChoose.clear();
        merchantListChoose.clear();
        for (HTProduct product : productList) {
            if (areaChoice != null && tagChoice != null) {
                if (product.area != null && product.in_tags != null) {
                    for (HTTag tag_product : product.in_tags) {
                        if (tag_product.tag_id == tagChoice.tag_id) {
                            if (product.area != null && product.area.area_id == areaChoice.area_id) {
                                productListChoose.add(product);
                            }
                        }
                    }
                }
            } else if (areaChoice != null) {
                if (product.area != null && product.area.area_id == areaChoice.area_id) {
                    productListChoose.add(product);
                }
            } else if (tagChoice != null) {
                if (product.in_tags != null) {
                    for (HTTag tag_product : product.in_tags) {
                        if (tag_product.tag_id == tagChoice.tag_id) {
                            productListChoose.add(product);
                        }
                    }
                }
            } else {
                productListChoose.add(product);
            }
        }
        for (HtMerchant merchant : merchantList) {
            if (areaChoice != null && tagChoice != null) {
                if (merchant.area != null && merchant.in_tags != null) {
                    for (HTTag tag_product : merchant.in_tags) {
                        if (tag_product.tag_id == tagChoice.tag_id) {
                            if (merchant.area != null && merchant.area.area_id == areaChoice.area_id) {
                                merchantListChoose.add(merchant);
                            }
                        }
                    }
                }
            } else if (areaChoice != null) {
                if (merchant.area != null && merchant.area.area_id == areaChoice.area_id) {
                    merchantListChoose.add(merchant);
                }
            } else if (tagChoice != null) {
                if (merchant.in_tags != null) {
                    for (HTTag tag_product : merchant.in_tags) {
                        if (tag_product.tag_id == tagChoice.tag_id) {
                            merchantListChoose.add(merchant);
                        }
                    }
                }
            } else {
                merchantListChoose.add(merchant);
            }
        }
        // 放在data provider，方便地图获取
        DataProvider.getInstance().put("map_product_list", productListChoose);
        DataProvider.getInstance().put("map_merchant_list", merchantListChoose);
        // The bar is put back only once initY has been measured above zero.
        if (initY > 0) {
            filtrate.setY(initY);
        }
        // sortMode values 1 to 4 pick a sort that refills adapterList with merchants first, then
        // products; any other value leaves adapterList unchanged.
        switch (sortMode) {
            case 1:
                sortComment(merchantListChoose, productListChoose);
                break;
            case 2:
                sortLocation(merchantListChoose, productListChoose);
                break;
            case 3:
                sortPrice(merchantListChoose, productListChoose);
                break;
            case 4:
                sortRedact(merchantListChoose, productListChoose);
                break;
        }

        adapterProduct.changeList(adapterList);
        // Makes the next scroll event snap the bar to initY.
        clickBtn = true;
    }

    /**
     * A negative 15 design-dp offset; the notices start this far up and the animation brings them
     * to 0.
     */
    private static final int sortT = -LocalDisplay.designedDP2px(15.0F);
    /**
     * Stops showPanel from starting a second animation until the running one ends.
     */
    private boolean inAnimation = false;
    private TextView miniTitle;
    /**
     * True while a location notice has enlarged the adapter header; initSort uses it to restore
     * initHeaderH.
     */
    private boolean showNo = false;

    void sort() {
        noLocation.setTranslationY(sortT);
        notInService.setTranslationY(sortT);
        showPanel();

    }

    /**
     * Runs at the start of each sort method: it undoes any header growth from a previous notice
     * and hides both notices, so a new sort starts from the plain header.
     */
    void initSort() {
        if (showNo) {
            showNo = false;
            adapterProduct.headerH = initHeaderH;
            adapterProduct.notifyDataSetChanged();
        }

        notInService.setVisibility(View.GONE);
        noLocation.setVisibility(View.GONE);
    }

    /**
     * Runs a 30 ms animation from 0 to 1. Each frame moves the notices from sortT to 0 and the
     * recycler from 0 down to -sortT; at value 0.5, for example, the notices sit at sortT/2 and
     * the recycler at -sortT/2.
     */
    void showPanel() {
        if (!inAnimation) {
            inAnimation = true;
            final ValueAnimator rlHidden = ValueAnimator.ofFloat(0, 1);
            rlHidden.setDuration(30).start();
            rlHidden.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            rlHidden.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    noLocation.setTranslationY(sortT * (1 - value));
                    notInService.setTranslationY(sortT * (1 - value));
                    recycler.setTranslationY(-sortT * value);

                }
            });
        }
    }

    /**
     * 4 is the editorial order and matches the label set in onCreate.
     */
    private int sortMode = 4;

    /**
     * Hides the filter bar and selects the left (products) tab. With an empty favourites list,
     * only the empty block and its link, which closes the screen, are shown, and no lists are
     * loaded.
     */
    void myFav() {
        filtrate.setVisibility(View.GONE);
        leftBtn.setSelected(true);
        totalRl.setBackgroundColor(getResources().getColor(R.color.ht_fav_back));

        isEmptyFavourite = dataBundle.getBoolean("isEmptyFavourite");
        miniLayout.setBackgroundColor(getResources().getColor(R.color.ht_fav_back));

        miniTitle.setText("我的心愿单");


        if (isEmptyFavourite) {
            favRl.setVisibility(View.GONE);
            empty_favourite_block.setVisibility(View.VISIBLE);
            startExplore = (TextView) findViewById(R.id.start_explore);
            startExplore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            productList = (ArrayList<HTProduct>) dataBundle.getSerializable("ProductList");
            merchantList = (ArrayList<HtMerchant>) dataBundle.getSerializable("MerchantList");

        }
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftBtn.setSelected(true);
                rightBtn.setSelected(false);
                clickBtn = true;
                // adapterProduct and adapterList stay null when the favourites list is empty, so
                // the tabs then only change their selected state.
                if (adapterProduct != null && adapterList != null) {
                    adapterList.clear();
                    adapterList.addAll(productList);
                    adapterProduct.changeList(adapterList);
                }
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftBtn.setSelected(false);
                rightBtn.setSelected(true);
                if (adapterProduct != null && adapterList != null) {
                    adapterList.clear();
                    adapterList.addAll(merchantList);
                    adapterProduct.changeList(adapterList);
                }

                clickBtn = true;
            }
        });
    }

    /**
     * Assigned in onCreate only when the favourites list is not empty.
     */
    public ObservableScrollView os;


    /**
     * Most comments first, then higher privarel_rate on a tie. comment_num and privarel_rate are
     * numeric strings parsed on each compare.
     */
    public ArrayList<HtMerchant> sortMerchantByComment(ArrayList<HtMerchant> merchantList) {
        Collections.sort(merchantList, new Comparator<HtMerchant>() {
            @Override
            public int compare(HtMerchant lhs, HtMerchant rhs) {
                float inTag = Float.parseFloat(lhs.comment_num) - Float.parseFloat(rhs.comment_num);
                if (inTag == 0) {
                    inTag = Float.parseFloat(lhs.privarel_rate) - Float.parseFloat(rhs.privarel_rate);
                }
                // With counts of 10 and 5, the difference is 5 and returns -1, so the higher count
                // comes first. Both strings must parse as numbers, since Float.parseFloat throws
                // otherwise.
                return inTag > 0 ? -1 : 1;
            }
        });
        return merchantList;
    }

    /**
     * Lowest average_cost first; average_cost must be a numeric string.
     */
    public ArrayList<HtMerchant> sortMerchantByPrice(ArrayList<HtMerchant> merchantList) {
        Collections.sort(merchantList, new Comparator<HtMerchant>() {

            @Override
            public int compare(HtMerchant lhs, HtMerchant rhs) {
                return Float.compare(Float.parseFloat(lhs.average_cost), Float.parseFloat(rhs.average_cost));
            }
        });
        return merchantList;
    }

    /**
     * Reads the user's position as numeric strings under "my_lat" and "my_lng" and expects each
     * coordinate as "lat,lng". Merchants with no coordinate get Float.MAX_VALUE and sort last; the
     * rest sort nearest first. For example, a merchant 300 m away goes before one 1200 m away.
     */
    public ArrayList<HtMerchant> sortMerchantByDistance(ArrayList<HtMerchant> merchantList) {

        myLat = Double.parseDouble((String) DataProvider.getInstance().get("my_lat"));
        myLng = Double.parseDouble((String) DataProvider.getInstance().get("my_lng"));
        if (merchantList != null) {
            for (HtMerchant merchant : merchantList) {
                if (merchant.coordinate != null && merchant.coordinate.length() > 0) {
                    String[] merchantsLatLng = merchant.coordinate.split(",");
                    Double lat = Double.parseDouble(merchantsLatLng[0]);
                    Double lng = Double.parseDouble(merchantsLatLng[1]);
                    Location.distanceBetween(myLat, myLng, lat, lng, result);
                    merchant.distanceBetweenMe = result[0];
                } else {
                    merchant.distanceBetweenMe = Float.MAX_VALUE;
                }
            }
        }
        Collections.sort(merchantList, new Comparator<HtMerchant>() {
            @Override
            public int compare(HtMerchant lhs, HtMerchant rhs) {
                return Double.compare(lhs.distanceBetweenMe, rhs.distanceBetweenMe);
            }
        });

        return merchantList;
    }

    /**
     * Ascending redactSort, using the values set in onCreate, so the first loaded merchant can
     * lead and the rest keep their order.
     */
    public ArrayList<HtMerchant> sortMerchantByRedact(ArrayList<HtMerchant> merchantList) {
        Collections.sort(merchantList, new Comparator<HtMerchant>() {
            @Override
            public int compare(HtMerchant lhs, HtMerchant rhs) {
                int inTag = lhs.redactSort - rhs.redactSort;
                return inTag;
            }
        });
        return merchantList;
    }

    /**
     * Same rule as the merchant comment sort, using comment_stat.total and then the average
     * service level; comment_stat must not be null on any product.
     */
    public ArrayList<HTProduct> sortProductByComment(ArrayList<HTProduct> productList) {
        Collections.sort(productList, new Comparator<HTProduct>() {
            @Override
            public int compare(HTProduct lhs, HTProduct rhs) {

                float inTag = Float.parseFloat(lhs.comment_stat.total) - Float.parseFloat(rhs.comment_stat.total);
                if (inTag == 0) {
                    inTag = Float.parseFloat(lhs.comment_stat.avg_privarel_service_level) - Float.parseFloat(rhs.comment_stat.avg_privarel_service_level);
                }
                return inTag > 0 ? -1 : 1;

            }
        });
        return productList;
    }

    /**
     * Lowest show_prices.price first; show_prices must be set and price must be numeric.
     */
    public List<HTProduct> sortProductByPrice(List<HTProduct> productList) {
        Collections.sort(productList, new Comparator<HTProduct>() {

            @Override
            public int compare(HTProduct lhs, HTProduct rhs) {
                return Float.compare(Float.parseFloat(lhs.show_prices.price), Float.parseFloat(rhs.show_prices.price));
            }
        });
        return productList;
    }

    /**
     * Only the first product location counts. A product with no locations gets a placeholder
     * location at Float.MAX_VALUE added to it, so the comparator can read get(0) for every product
     * and such products sort last.
     */
    public ArrayList<HTProduct> sortProductByDistance(ArrayList<HTProduct> productList) {
        myLat = Double.parseDouble((String) DataProvider.getInstance().get("my_lat"));
        myLng = Double.parseDouble((String) DataProvider.getInstance().get("my_lng"));
        if (productList != null) {
            for (HTProduct product : productList) {
                if (product.product_location != null && product.product_location.size() > 0) {
                    HTProductLocation productLocation = product.product_location.get(0);
                    if (productLocation.latlng != null && productLocation.latlng.length() > 0) {
                        String[] productsLatLng = productLocation.latlng.split(",");
                        Double lat = Double.parseDouble(productsLatLng[0]);
                        Double lng = Double.parseDouble(productsLatLng[1]);
                        Location.distanceBetween(myLat, myLng, lat, lng, result);
                        productLocation.distanceBetweenMe = result[0];
                    } else {
                        productLocation.distanceBetweenMe = Float.MAX_VALUE;
                    }
                } else {
                    product.product_location = new ArrayList<>();
                    HTProductLocation productLocation = new HTProductLocation();
                    productLocation.distanceBetweenMe = Float.MAX_VALUE;
                    product.product_location.add(productLocation);
                }

            }
        }

        Collections.sort(productList, new Comparator<HTProduct>() {
            @Override
            public int compare(HTProduct lhs, HTProduct rhs) {
                return Float.compare(lhs.product_location.get(0).distanceBetweenMe, rhs.product_location.get(0).distanceBetweenMe);
            }
        });
        return productList;
    }

    /**
     * Ascending redactSort, matching the editorial order set up in onCreate.
     */
    public ArrayList<HTProduct> sortProductByRedact(ArrayList<HTProduct> productList) {
        Collections.sort(productList, new Comparator<HTProduct>() {
            @Override
            public int compare(HTProduct lhs, HTProduct rhs) {
                int inTag = lhs.redactSort - rhs.redactSort;
                return inTag;
            }
        });

        return productList;
    }


    /**
     * Sets sortMode to 4, fills adapterList with merchants before products, and sets the default
     * sort label.
     */
    private void sortRedact(ArrayList<HtMerchant> merchantList, ArrayList<HTProduct> productList) {
        initSort();

        sortMode = 4;
        adapterList.clear();
        adapterList.addAll(sortMerchantByRedact(merchantList));
        adapterList.addAll(sortProductByRedact(productList));
        adapterProduct.notifyDataSetChanged();
        sort_filter_tv.setText("玩途推荐");
    }

    /**
     * Most-reviewed first for both lists, merchants placed before products.
     */
    void sortComment(ArrayList<HtMerchant> merchantList, ArrayList<HTProduct> productList) {
        initSort();

        sortMode = 1;
        adapterList.clear();
        adapterList.addAll(sortMerchantByComment(merchantList));
        adapterList.addAll(sortProductByComment(productList));
        adapterProduct.notifyDataSetChanged();

        sort_filter_tv.setText("好评推荐");
    }

    /**
     * First fills adapterList unsorted. The distance sort runs only when location service is
     * available, the location is in service, and the shown city matches the located city.
     * Otherwise a notice is shown and the header grows by 110 dp. Because initSort resets the
     * header when a notice was already showing, choosing distance again does not add another 110
     * dp. On the notice paths sortMode keeps its previous value, and that value goes to the filter
     * screen next time.
     */
    void sortLocation(ArrayList<HtMerchant> merchantList, ArrayList<HTProduct> productList) {
        initSort();

        adapterList.clear();
        adapterList.addAll(merchantList);
        adapterList.addAll(productList);
        if (!DataProvider.LOCATION_STATUS.equals("noLocationService")) {
            if (DataProvider.inServiceLocation) {
                HTDestination locationDestination = (HTDestination) DataProvider.getInstance().get("locationCity");
                HTDestination tag_city = (HTDestination) DataProvider.getInstance().get("city");
                if (tag_city.code.equals(locationDestination.code)) {

                    sortMode = 2;
                    initSort();

                    adapterList.clear();
                    adapterList.addAll(sortMerchantByDistance(merchantList));
                    adapterList.addAll(sortProductByDistance(productList));

                } else {

                    showNo = true;
                    notInService.setVisibility(View.VISIBLE);
                    adapterProduct.headerH += DensityUtil.dip2px(getApplicationContext(), 110);
                }

            } else {
                showNo = true;
                notInService.setVisibility(View.VISIBLE);
                adapterProduct.headerH += DensityUtil.dip2px(getApplicationContext(), 110);

            }

        } else {
            showNo = true;
            noLocation.setVisibility(View.VISIBLE);
            adapterProduct.headerH = initHeaderH + DensityUtil.dip2px(getApplicationContext(), 110);

        }
        adapterProduct.notifyDataSetChanged();
        // The label reads "nearest first" even when a notice is shown and the list is left
        // unsorted.
        sort_filter_tv.setText("离我最近");
    }

    /**
     * Cheapest first for both lists, merchants placed before products.
     */
    void sortPrice(ArrayList<HtMerchant> merchantList, ArrayList<HTProduct> productList) {
        initSort();

        sortMode = 3;
        adapterList.clear();
        adapterList.addAll(sortMerchantByPrice(merchantList));
        adapterList.addAll(sortProductByPrice(productList));
        adapterProduct.notifyDataSetChanged();
        sort_filter_tv.setText("价格最低");
    }

    /**
     * Fills the same distances as the merchant distance sort without reordering, and also sets
     * showDistanceBetweenMe: true for merchants with a coordinate and false for those without.
     */
    public void setMerchantDistanceFromMe(ArrayList<HtMerchant> merchantList) {
        myLat = Double.parseDouble((String) DataProvider.getInstance().get("my_lat"));
        myLng = Double.parseDouble((String) DataProvider.getInstance().get("my_lng"));
        if (merchantList != null) {
            for (HtMerchant merchant : merchantList) {
                if (merchant.coordinate != null && merchant.coordinate.length() > 0) {
                    String[] merchantsLatLng = merchant.coordinate.split(",");
                    Double lat = Double.parseDouble(merchantsLatLng[0]);
                    Double lng = Double.parseDouble(merchantsLatLng[1]);
                    Location.distanceBetween(myLat, myLng, lat, lng, result);
                    merchant.distanceBetweenMe = result[0];
                    merchant.showDistanceBetweenMe = true;
                } else {
                    merchant.distanceBetweenMe = Float.MAX_VALUE;
                    merchant.showDistanceBetweenMe = false;
                }
            }
        }
    }

    @Override
    public void finish() {
        // Clears the filter screen's saved positions and tag list so that the next visit starts
        // with no filter selected and with its own group's tags.
        DataProvider.getInstance().clear("area_filter_position");
        DataProvider.getInstance().clear("tag_filter_position");
        DataProvider.getInstance().clear("sort_filter_position");
        DataProvider.getInstance().clear("tagList");
        // Both the back button and the empty-list link call finish(), so either route clears these
        // keys before the activity closes.
        super.finish();
    }
}
