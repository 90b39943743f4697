/*
 * Shows either a product group or the user's favourites list, depending on the "goWhere" intent
 * extra. In product mode it reads the group from the DataProvider singleton. It then builds one
 * mixed row list for a ProductListAdapter: the group header, an area or city filter row, a tag
 * filter row, then products and merchants. It also publishes those products and merchants under
 * the map list keys. changeArea, changeCity and changeTag record a filter choice and call
 * changeList, which rebuilds the rows and map lists from the unfiltered productList and
 * merchantList. In favourites mode it hosts either an empty-state fragment or a
 * ProductListFragment with an inflated header, and a scroll listener shows a header bar and slides
 * the filter row with the list.
 */
package cc.privarel.travel.view.city.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.OwnedAreaAdapter;
import cc.privarel.travel.adapter.OwnedTagAdapter;
import cc.privarel.travel.adapter.ProductListAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTAreaTag;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTGroupOwnedCity;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.city.fragment.EmptyFavoriteListFragment;
import cc.privarel.travel.view.common.fragment.ProductListFragment;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class CityGroupDetailActivity extends BaseActivity {

    /**
     * Group being shown, read from DataProvider under "productGroupDetail" in findID in both
     * modes. Its owned_areas, owned_cities and owned_tags feed the filter rows, and onCreate
     * replaces its products and merchants.
     */
    public HTProductGroup productGroupDetail;
    private Bundle dataBundle;
    private String goWhere;
    private ProductListFragment productListFragment;
    private TextView groupName;
    private TextView groupBrief;
    private HTImageView groupCover;
    private View groupHeader;
    private HTDestination favouriteCity;
    private ImageView favouriteBorder;
    private ArrayList<HTProduct> favouriteProductList;
    private EmptyFavoriteListFragment emptyFavoriteListFragment;
    private RelativeLayout nameBlock;
    private FrameLayout groupProducts;
    private TextView groupNameInBlock;
    private boolean isEmptyFavourite = false;
    public RecyclerView recycler;
    /**
     * True only when the group type is "2" and it has at least one owned city; passed to
     * ProductListAdapter as its last argument.
     */
    private boolean isLineProductGroup = false;
    public RecyclerView areas;
    public RecyclerView tags;
    public ProductListAdapter adapter;
    /**
     * Rows for ProductListAdapter, of mixed types. Index 0 is the HTProductGroup, then the area or
     * city list and the tag list as whole ArrayList rows when present, then HTProduct and
     * HtMerchant items. changeList replaces it with a new list each time.
     */
    public ArrayList<Object> adapterList;
    /**
     * Filtered products and merchants in row order, rebuilt by changeList and split into the two
     * map keys.
     */
    public ArrayList<Object> mapList;
    private OwnedAreaAdapter areaAdapter;
    private OwnedTagAdapter tagAdapter;
    /**
     * Holds a leading label string, then HTGroupOwnedCity items for type "2" groups or HTAreaTag
     * items otherwise. It stays empty when the group has none of these, and stays null in
     * favourites mode.
     */
    public ArrayList<Object> areaList;
    public ArrayList<Object> tagList;
    /**
     * Current filter choices, where null means no filter on that field; changeArea and changeCity
     * clear tagChoise through changeTag(null).
     */
    public HTAreaTag areaChoise = null;
    public HTGroupOwnedCity cityChoise = null;
    public HTTag tagChoise;
    /**
     * Tag row given to the adapter. In product mode onCreate makes it the same object as tagList,
     * so clearing or filling either one changes both.
     */
    public ArrayList<Object> addTag = new ArrayList<>();
    private LinearLayout filtrate;
    public RelativeLayout tagRl;
    public RelativeLayout areaRl;
    public View filtrateLine;
    public RelativeLayout newTitle;
    public TextView newTitleTv;
    /**
     * Running sum of vertical scroll deltas in pixels since the listener was attached; changeList
     * does not reset it.
     */
    public int scrollY;
    public RelativeLayout headerBar;
    public RelativeLayout productListMapRl;
    /**
     * Unfiltered sources for changeList. Filters read these rather than the current rows, so
     * widening a filter brings items back.
     */
    private ArrayList<HTProduct> productList;
    private ArrayList<HtMerchant> merchantList;
    private int tagNum;
    private String location_city_code;
    private HTDestination product_city;
    /**
     * True only when show_map is "1", DataProvider.inServiceLocation is set, and the stored city
     * code equals the location city code.
     */
    private boolean needMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_activity_city_group);
        setTheme(android.R.style.Theme_NoTitleBar);
        // getExtras() is used without a null check, so the starting intent must carry extras
        // including "goWhere".
        dataBundle = getIntent().getExtras();
        goWhere = dataBundle.getString("goWhere");
        // Created before findID because findID's favourites branch attaches the inflated header to
        // this fragment.
        productListFragment = new ProductListFragment();
        productList =new ArrayList<>();
        merchantList =new ArrayList<>();
        // adapterList must exist before findID, which adds the group as its first row in product
        // mode.
        adapterList = new ArrayList<>();
        ImageView product_back_iv = (ImageView) findViewById(R.id.product_back_btn);
        product_back_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (goWhere.equals("product")) {
            findID();
            recycler.setVisibility(View.VISIBLE);
            groupProducts.setVisibility(View.GONE);
            if (goWhere.equals("product")) {
                areas.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                tags.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                tagNum = 2;
                filtrate.setVisibility(View.VISIBLE);
                areaList = new ArrayList<>();
                tagList = new ArrayList<>();
                // Type "2" groups filter by owned cities and all other groups filter by owned
                // areas; a filter row is added only when its list is non-empty.
                if ("2".equals(productGroupDetail.type)){
                    if (productGroupDetail.owned_cities != null && productGroupDetail.owned_cities.size() > 0) {
                        // A label string sits at index 0 ahead of the real entries, so each city
                        // or area is one position later in the row.
                        areaList.add("全部城市");
                        areaList.addAll(productGroupDetail.owned_cities);
                        adapterList.add(areaList);
                        isLineProductGroup = true;
                    }
                }else{
                    if (productGroupDetail.owned_areas != null && productGroupDetail.owned_areas.size() > 0) {
                        areaList.add("全部地区");
                        areaList.addAll(productGroupDetail.owned_areas);
                        adapterList.add(areaList);
                    }
                    isLineProductGroup = false;
                }
                if (productGroupDetail.owned_tags != null && productGroupDetail.owned_tags.size() > 0) {
                    tagList.add("全部分类");
                    tagList.addAll(productGroupDetail.owned_tags);
                    adapterList.add(tagList);
                }
                // From here on addTag and tagList are one list, which changeArea and changeCity
                // rely on.
                addTag = tagList;
                filtrate.setVisibility(View.GONE);
                // Rows are added in the order header, filter rows, products, merchants; changeList
                // keeps the same order.
                adapterList.addAll(DataProvider.getInstance().getGroupProduct(productGroupDetail));
                adapterList.addAll(DataProvider.getInstance().getGroupMerchant(productGroupDetail));
                // The group's products and merchants are overwritten with the DataProvider
                // results. productList and merchantList copy them as the unfiltered base for
                // changeList.
                productGroupDetail.products=DataProvider.getInstance().getGroupProduct(productGroupDetail);
                productGroupDetail.merchants=DataProvider.getInstance().getGroupMerchant(productGroupDetail);
                productList.addAll(productGroupDetail.products);
                merchantList.addAll(productGroupDetail.merchants);
                // Example: show_map "1", in service location, and city code "X" on both sides
                // gives true; any one false condition gives false. product_city must be non-null
                // here.
                needMap="1".equals(productGroupDetail.show_map)&&DataProvider.inServiceLocation&&product_city.code.equals(location_city_code);
                adapter = new ProductListAdapter(this,adapterList,0, this, 0,needMap, isLineProductGroup);
                recycler.setAdapter(adapter);
                addScrollEvent();
                // The initial map lists hold every product and merchant; changeList later replaces
                // them with the filtered subsets.
                DataProvider.getInstance().put("map_product_list", productGroupDetail.products);
                DataProvider.getInstance().put("map_merchant_list", productGroupDetail.merchants);
                newTitleTv.setText(productGroupDetail.description);
            }

        } else {
            findID();
            // Favourites mode reads the city and its product list straight from the intent extras
            // instead of DataProvider.
            favouriteCity = (HTDestination) dataBundle.getSerializable("favouriteCity");

            isEmptyFavourite = dataBundle.getBoolean("isEmptyFavourite");
            // An empty favourites list swaps the empty-state fragment into the group_products
            // container and hides the title block.
            if (isEmptyFavourite) {
                emptyFavoriteListFragment = new EmptyFavoriteListFragment();
                nameBlock.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().replace(R.id.group_products, emptyFavoriteListFragment, "fragment").commit();
            } else {
                favouriteProductList = (ArrayList<HTProduct>) dataBundle.getSerializable("favouriteProductList");
                getSupportFragmentManager().beginTransaction().replace(R.id.group_products, productListFragment, "fragment").commit();
                // The list fragment has its views once this screen is shown.
                groupProducts.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cover is requested at full screen width and 265 design dp high.
                        groupCover.loadImage(favouriteCity.cover_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(265));
                        groupBrief.setText(favouriteCity.cn_name);
                        // The border line's width grows with the city name: a 4-character name
                        // gives (4 + 2) * 60 = 360 px wide and 1 px tall.
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((favouriteCity.cn_name.length() + 2) * 60, 1);
                        llp.topMargin = 36;
                        favouriteBorder.setLayoutParams(llp);
                        groupName.setText("我的心愿单");
                        groupNameInBlock.setText("我的心愿单");
                        productListFragment.updateListGroup("探索城市，发掘新奇，分享发现", favouriteProductList);
                        productListFragment.fromWhere = "from_favorite";
                        // The scroll listener is attached only here, after the header and list
                        // have been filled.
                        addScrollEvent();
                    }
                });
            }
        }
    }

    /**
     * Looks up the shared views and reads the group and location data from DataProvider. It needs
     * goWhere, adapterList and productListFragment set first. In product mode it also sets the
     * screen title and puts the group at index 0 of adapterList.
     */
    public void findID() {
        LayoutInflater lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nameBlock = (RelativeLayout) findViewById(R.id.booking_title);
        groupProducts = (FrameLayout) findViewById(R.id.group_products);
        groupNameInBlock = (TextView) findViewById(R.id.title_word);
        if (goWhere.equals("product")) {
            productGroupDetail = (HTProductGroup) DataProvider.getInstance().get("productGroupDetail");
            ViewHelper.changeTitle(productGroupDetail.name, this);
            groupNameInBlock.setText(productGroupDetail.name);
            adapterList.add(productGroupDetail);
        } else {
            // The header is inflated without a parent and handed to the fragment as mHeaderView,
            // which places it.
            groupHeader = lif.inflate(R.layout.compontents_my_favourite_prodoct_header, null);
            favouriteBorder = (ImageView) groupHeader.findViewById(R.id.city_favourite_border);
            groupCover = (HTImageView) groupHeader.findViewById(R.id.city_favourite_cover);
            groupBrief = (TextView) groupHeader.findViewById(R.id.city_favourite_brief);
            groupName = (TextView) groupHeader.findViewById(R.id.city_favourite_name);
            productListFragment.mHeaderView = groupHeader;
            productGroupDetail = (HTProductGroup) DataProvider.getInstance().get("productGroupDetail");
        }
        // Both values are read in either mode but used only by onCreate's product-mode needMap
        // test.
        location_city_code = (String) DataProvider.getInstance().get("locationCityCode");
        product_city =  (HTDestination) DataProvider.getInstance().get("city");
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        groupProducts = (FrameLayout) findViewById(R.id.group_products);
        areas = (RecyclerView) findViewById(R.id.owned_areas);
        tags = (RecyclerView) findViewById(R.id.owned_tags);
        filtrate = (LinearLayout) findViewById(R.id.tag_filtrate);
        newTitle = (RelativeLayout) findViewById(R.id.new_title);
        newTitleTv = (TextView) findViewById(R.id.new_title_tv);
        areaRl = (RelativeLayout) findViewById(R.id.area_rl);
        tagRl = (RelativeLayout) findViewById(R.id.tag_rl);
        filtrateLine= findViewById(R.id.filtrate_line);
        headerBar = (RelativeLayout) findViewById(R.id.header_bar);
        // The header bar starts hidden; the scroll listener shows it once the list has scrolled
        // far enough.
        headerBar.setVisibility(View.GONE);
    }

    /**
     * setOnScrollListener keeps a single listener, so calling this again replaces the earlier one
     * rather than adding a second.
     */
    public  void addScrollEvent() {
        recycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is negative when scrolling back up. With a density of 2, dp2px(260) is 520
                // px: scrolls of 300 then 250 give 550 and show the bar, and a scroll of -40
                // brings it to 510 and hides it.
                scrollY += dy;
                if(scrollY>(LocalDisplay.dp2px(260))){
                    headerBar.setVisibility(View.VISIBLE);
                    if(needMap){

                    }
                }else {
                    headerBar.setVisibility(View.GONE);
                }
                // The filter row moves up by the whole scroll distance, so at scrollY 550 it sits
                // 550 px above its laid-out position.
                filtrate.setTranslationY(-scrollY);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * A non-null area narrows the tag row to the group tags that this area also carries. A null
     * area clears both the area and city choices and restores every group tag. Either way the tag
     * choice is reset and the rows are rebuilt.
     */
    public void  changeArea(HTAreaTag area){

        if(area!=null){
            areaChoise=area;
            addTag.clear();
            addTag.add("全部分类");
            if (productGroupDetail.owned_tags != null)
            for (HTTag tag:productGroupDetail.owned_tags){
                // area.tags must be non-null. A tag id repeated there adds the matching group tag
                // more than once.
                for (HTTag tagArea:areaChoise.tags){
                    if(tag.tag_id==tagArea.tag_id){
                        addTag.add(tag);
                    }
                }
            }
            adapter.tagAdapter.changeTag(addTag);
            // Index 0 is the leading label, so the selection returns to the unfiltered choice.
            adapter.tagAdapter.changeTagSelect(0);
        }else {
            areaChoise=null;
            cityChoise=null;
            // Because tagList and addTag are one list, this clear and refill also restores addTag,
            // which is what changeTag receives. When the group has no tags, the row stays empty
            // and the adapter is not told.
            tagList.clear();
            if (productGroupDetail.owned_tags != null && productGroupDetail.owned_tags.size() > 0) {
                tagList.add("全部分类");
                tagList.addAll(productGroupDetail.owned_tags);
                adapter.tagAdapter.changeTag(addTag);
                adapter.tagAdapter.changeTagSelect(0);
            }
        }
        // changeTag(null) clears the tag choice and itself calls changeList; the next line
        // rebuilds again with the same state.
        changeTag(null);
        changeList();
    }

    /**
     * Same as changeArea, for line groups (type "2"), where the first filter row lists cities
     * instead of areas. It matches on cityChoise.tags, and changeList keeps only the items of the
     * chosen city.
     */
    public void changeCity(HTGroupOwnedCity city) {

        if (city != null) {
            cityChoise = city;
            addTag.clear();
            addTag.add("全部分类");
            if (productGroupDetail.owned_tags != null)
            for (HTTag tag : productGroupDetail.owned_tags) {
                for (HTTag tagArea : cityChoise.tags) {
                    if (tag.tag_id == tagArea.tag_id) {
                        addTag.add(tag);
                    }
                }
            }
            adapter.tagAdapter.changeTag(addTag);
            adapter.tagAdapter.changeTagSelect(0);
        } else {
            // Unlike changeArea, a null city leaves areaChoise unchanged.
            cityChoise = null;
            tagList.clear();
            if (productGroupDetail.owned_tags != null && productGroupDetail.owned_tags.size() > 0) {
                tagList.add("全部分类");
                tagList.addAll(productGroupDetail.owned_tags);
                adapter.tagAdapter.changeTag(addTag);
                adapter.tagAdapter.changeTagSelect(0);
            }
        }
        changeTag(null);
        changeList();

    }
        /**
         * Only records the choice and rebuilds the rows; the tag row's contents are left as they
         * are.
         */
        public void changeTag(HTTag tag){
            if(tag!=null){
                tagChoise=tag;
            }else {
                tagChoise=null;
            }
            changeList();
    }
    /**
     * Rebuilds the rows from the unfiltered lists and the current choices, passes them to
     * adapter.changeList and republishes the map lists. It needs the adapter created in onCreate's
     * product branch.
     */
    public void changeList() {

        adapterList = new ArrayList<>();
        mapList=new ArrayList<>();
        adapterList.clear();
        mapList.clear();
        // The header and filter rows are re-added first, so the filtered items keep the same
        // positions after them.
        adapterList.add(productGroupDetail);
        if (areaList != null && areaList.size() > 0) {
            adapterList.add(areaList);
        }
        if (addTag != null && addTag.size() > 0) {
            adapterList.add(addTag);
        }

        // Items outside a picked city are skipped. Then four cases: area and tag both picked,
        // area only, tag only, or neither (everything shown). An item with a null area or null
        // in_tags is dropped by any filter that needs that field.
        for (HTProduct product : productList) {
            // The city filter runs before the area and tag checks. An item whose city_code is null
            // never equals the chosen code, so it is skipped.
            if (cityChoise != null && !cityChoise.city_code.equals(product.city_code)) continue;
            if (areaChoise != null && tagChoise != null) {
                if (product.area != null&&product.in_tags!=null) {
                    // Example: with area_id 5 and tag_id 9 chosen, an item in area 5 tagged [9, 4]
                    // is added, one in area 5 tagged [4] is not, and one in area 7 is not. An item
                    // is added once per matching entry in in_tags.
                    for (HTTag tagProduct : product.in_tags) {
                        if (tagProduct.tag_id == tagChoise.tag_id&&product.area!=null&&product.area.area_id==areaChoise.area_id) {
                            adapterList.add(product);
                            mapList.add(product);
                        }
                    }
                }
            } else if (areaChoise != null) {
                if (product.area!=null&&product.area.area_id ==areaChoise.area_id) {
                    adapterList.add(product);
                    mapList.add(product);
                }
            } else if (tagChoise != null) {
                if(product.in_tags!=null)
                for (HTTag tagProduct : product.in_tags) {
                    if (tagProduct.tag_id == tagChoise.tag_id) {
                        adapterList.add(product);
                        mapList.add(product);
                    }
                }
            } else{
                adapterList.add(product);
                mapList.add(product);
            }
        }
        // Merchants pass the same four filter cases as products and are added after all products,
        // so they always follow them in the rows.
        for (HtMerchant merchant : merchantList) {
            if (cityChoise != null && !cityChoise.city_code.equals(merchant.city_code)) continue;
            if (areaChoise != null && tagChoise != null) {
                if (merchant.area != null&&merchant.in_tags!=null) {
                    for (HTTag tagProduct : merchant.in_tags) {
                        if (tagProduct.tag_id == tagChoise.tag_id&&merchant.area!=null&&merchant.area.area_id==areaChoise.area_id) {
                            adapterList.add(merchant);
                            mapList.add(merchant);
                        }
                    }
                }
            } else if (areaChoise != null) {
                if (merchant.area!=null&&merchant.area.area_id ==areaChoise.area_id) {
                    adapterList.add(merchant);
                    mapList.add(merchant);
                }
            } else if (tagChoise != null) {
                if(merchant.in_tags!=null)
                    for (HTTag tagProduct : merchant.in_tags) {
                        if (tagProduct.tag_id == tagChoise.tag_id) {
                            adapterList.add(merchant);
                            mapList.add(merchant);
                        }
                    }
            } else{
                adapterList.add(merchant);
                mapList.add(merchant);
            }
        }
        // The adapter receives the new list object, while this field keeps the same reference for
        // later calls.
        adapter.changeList(adapterList);
        // The mixed map list is split so each map key gets only its own kind, as in the initial
        // setup in onCreate.
        ArrayList<HTProduct> mapProducts = new ArrayList<>();
        ArrayList<HtMerchant> mapMerchants = new ArrayList<>();
        for (Object item : mapList) {
            if (item instanceof HTProduct) {
                mapProducts.add((HTProduct) item);
            } else if (item instanceof HtMerchant) {
                mapMerchants.add((HtMerchant) item);
            }
        }
        DataProvider.getInstance().put("map_product_list", mapProducts);
        DataProvider.getInstance().put("map_merchant_list", mapMerchants);
    }
}
