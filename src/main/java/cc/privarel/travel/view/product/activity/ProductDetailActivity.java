/*
 * Builds a travel product's detail page from three or four parallel requests: detail, sale data
 * and activity info always, plus the user's favorites when logged in. Each successful response
 * decrements requestCount and calls initView, which builds the page only once the count reaches
 * zero. The build step adds content fragments, wires the buy and chat buttons, and runs a
 * timed-sale countdown with stock polling when activity info exists. It also adds booking
 * sub-fragments whose validation decides whether buying is allowed. Scrolling toggles a floating
 * mini header and resizes spacer views so the booking area can be scrolled up under that header.
 * Any failed load shows a reload fragment that restarts the whole sequence.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTActivityInfo;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTProductDetail;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.models.HTSpecialGroup;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.models.HtProductStock;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.product.fragment.BookingDepartureFragment;
import cc.privarel.travel.view.product.fragment.BookingPaxFragment;
import cc.privarel.travel.view.product.fragment.BookingSpecialFragment;
import cc.privarel.travel.view.product.fragment.BookingTourDateFragment;
import cc.privarel.travel.view.product.fragment.ProductBookingSubFragment;
import cc.privarel.travel.view.product.fragment.ProductCarSpecialFragment;
import cc.privarel.travel.view.product.fragment.ProductCommentsFragment;
import cc.privarel.travel.view.product.fragment.ProductHighLightFragment;
import cc.privarel.travel.view.product.fragment.ProductHotelItemFragment;
import cc.privarel.travel.view.product.fragment.ProductImageViewPagerFragment;
import cc.privarel.travel.view.product.fragment.ProductMenuFragment;
import cc.privarel.travel.view.product.fragment.ProductOtherProductFragment;
import cc.privarel.travel.view.product.fragment.ProductSomeThingToBuyYouNeedKnowFragment;
import cc.privarel.travel.view.product.fragment.ProductSpecialFragment;
import cc.privarel.travel.view.product.fragment.ProductTagsFragment;
import cc.privarel.travel.view.product.fragment.ProductTitlePriceWithMerchantFragment;
import cc.privarel.travel.view.product.fragment.ProductTrafficItemFragment;
import cc.privarel.travel.view.product.fragment.ProductsMarkDownFragment;
import cc.privarel.travel.view.product.fragment.ProductsServerIncludeTopFragment;
import cc.privarel.travel.view.user.activity.CallUsActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ProductDetailActivity extends BaseActivity {


    /**
     * Set from the holder when the detail response arrives; initView and everything it calls
     * dereference it, so they must not run before that response.
     */
    public HTProductDetail productDetail;
    /**
     * Collects the parsed detail, sale data and activity info; saveProductAllData also stores it
     * in DataProvider under productId.
     */
    public HTProductDataHolder productDataHolder;
    /**
     * Read from the "product_id" intent extra and appended to every request URL.
     */
    public String productId;

    /**
     * Taken from the layout in onCreate; hidden while booking sub-fragments exist and shown again
     * once they all validate.
     */
    private BookingPaxFragment bookingPaxFragment;

    private LoadingFragment loadingFragment;
    private LoadFailedFragment loadFailedFragment;
    /**
     * Booking choices in display order: tour date, one per special group, then departure. Stays
     * null until initBookingFragments runs, which happens only for available products.
     */
    private ArrayList<ProductBookingSubFragment> bookingFragments;
    /**
     * Text toasted when buying is tapped while canBooking is false; set to the first failing
     * sub-fragment's message, or "" when all pass.
     */
    private String errorMsg;
    /**
     * True right away when there are no booking choices; otherwise only updateBuyButton changes
     * it.
     */
    private boolean canBooking;
    /**
     * One-shot flag, raised when booking sub-fragments are added; the first scroll or buy tap
     * hides the pax view and clears it.
     */
    private boolean shouldHidePaxFragment;

    /**
     * Becomes true when the favorites response lists this product's id.
     */
    public Boolean enshrine = false;

    /**
     * True for detail types "15" and "17"; only then is the flight introduction rendered in
     * loadDetail.
     */
    public boolean isHotelAir = false;
    private RelativeLayout comboRl;
    private LinearLayout callUs;

    private TextView buy_btn;
    private TextView needHelp;

    private LinearLayout trafficLl;

    private LinearLayout hotelLl;

    private View miniView;
    private TextView titleWord;

    private ObservableScrollView scrollView;

    /**
     * mini tag in top status.
     */
    private LinearLayout nameAndPriceLlMini;
    private TextView productNameTvMini;
    private TextView priceTvMini;
    private TextView origPriceTvMini;
    private View header_shadow;


    //在活动期间的购买、开始、结束三种不同的状态
    private RelativeLayout beforeActivityBuy;
    private LinearLayout inActivityLl;
    private TextView beforeDay;
    private TextView beforeHour;
    private TextView beforeMinute;
    private TextView beforeSecond;

    private TextView beforeEndHour;
    private TextView beforeEndMinute;
    private TextView beforeEndSecond;

    private TextView pendHour;
    private TextView pendMinute;
    private TextView pendSecond;
    private TextView pending;

    private ImageView clock;

    private RelativeLayout endActivityRl;

    //活动期间下单按钮
    private LinearLayout inActivityBtn;
    private TextView remainNum;
    private TextView totalNum;

    //卖光了
    private LinearLayout saleOutLl;
    private TextView saleOutTotalNum;
    //普通商品的购买按钮
    private RelativeLayout normalBuy;


    /**
     * True when the stock request returned activity info; it switches the normal buy bar for the
     * activity bars.
     */
    private boolean isActivity;
    private HTActivityInfo activityInfo;
    /**
     * Both counts come from the latest stock poll; a current count of zero switches the page to
     * the sold-out display.
     */
    private int currentStockNum;
    private int allStockNum;
    /**
     * Number of loads still outstanding. The page builds only when it reaches zero or below, and a
     * failed load never decrements it.
     */
    private int requestCount;
    /**
     * True before the sale starts and after it ends. Scrolling and buy taps then size orderBlock
     * to orderRl's height, and it collapses to 0 during the sale.
     */
    private boolean shouldBlock;

    private RelativeLayout orderRl;
    private View orderBlock;

    private LinearLayout trafficInfoLl;
    private TextView trafficIntroductionTitle;
    /**
     * Main-thread handler that carries the 30-second stock re-poll (timerRun).
     */
    private Handler handler = new Handler();
    /**
     * Digital-number font applied to the countdown digits.
     */
    private Typeface type;

    private TextView loadMoreHotel;

    private RelativeLayout chat;
    /**
     * Length in seconds of the countdown currently running.
     */
    private Long startInterval;
    /**
     * The running countdown, whether before start or before end; onDestroy cancels it.
     */
    private CountDownTimer activityTimer;
    private int bookingAreaHeight;

    public HtProductStock productStock;
    /**
     * addBlockHeight runs its sizing only while this is false.
     */
    private boolean addH = false;
    /**
     * Lazily set to 260dp on first use by showHideFloatBar.
     */
    private int headerHeight;

    /**
     * Shows the loading view and prepares the failure fragment before any request starts, so every
     * load callback has both views ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts unblocked; initActivity sets it once the activity state is known.
        shouldBlock = false;
        setContentView(R.layout.product_detail_activity);
        setTheme(android.R.style.Theme_NoTitleBar);


        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        // Stays visible until initView finishes building the page.
        loadingFragment.showMe();
        productDataHolder = new HTProductDataHolder();


        type = Typeface.createFromAsset(getAssets(), "fonts/digital_numbers.ttf");

        // The named ReloadFragment fills the failure slot, so its reload can call back into
        // initData.
        loadFailedFragment = new ReloadFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        bookingPaxFragment = (BookingPaxFragment) getSupportFragmentManager().findFragmentById(R.id.product_booking_pax_fragment);

        // Starts the network loads; the rest of the UI is built later from their callbacks.
        initData();
    }

    /**
     * Resets the outstanding-request counter and fires every load. ReloadFragment also calls it,
     * so each retry starts from a full count.
     */
    private void initData() {
        productId = (String) getIntent().getSerializableExtra("product_id");
        HTLog.e("product", productId);
        // The counter is set before any request goes out because each success callback decrements
        // it. Logged-in users get a fourth load for favorites.
        requestCount = 3;
        if (AccountManager.getInstance().isLogined()) {
            requestCount = 4;
            loadFavorite();
        }

        loadProductDetailData();
        loadProductSaleData();
        loadProductStock();
    }

    /**
     * Fetches the product detail. On success it parses the "data" object into the holder and
     * copies the result into productDetail before the countdown step.
     */
    private void loadProductDetailData() {
        VolleyRequestManager.getInstance().get(false, URLProvider.productDataURL + productId,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        productDataHolder.updateProductDetailWithJson(response.optJSONObject("data"));
                        productDetail = productDataHolder.productDetail;
                        // Decrement then try to build; only the response that brings the counter
                        // to zero or below gets past initView's guard.
                        synchronized (this) {
                            requestCount--;
                        }
                        initView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No decrement on error, so the page never builds from this round; only a
                        // reload can start a new count.
                        loadFailedFragment.showMe();
                    }
                });
    }

    /**
     * Posts the user id to the favorites endpoint and scans each returned group's products for
     * this productId.
     */
    private void loadFavorite() {
        String sUserID = AccountManager.getInstance().currentAccount.getUserId();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("customer_id", sUserID);
        VolleyRequestManager.getInstance().post(URLProvider.customerFavoriteURL, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<HtFavoriteProduct> fa = com.alibaba.fastjson.JSON.parseArray(response.optString("data"), HtFavoriteProduct.class);
                        for (HtFavoriteProduct favProduct : fa) {
                            if (null != favProduct.products && favProduct.products.size() > 0) {
                                for (HTProduct product : favProduct.products) {
                                    // The break leaves only the inner loop; later groups are still
                                    // scanned, which just sets the same flag again.
                                    if (productId.equals(product.product_id)) {
                                        enshrine = true;
                                        break;
                                    }
                                }
                            }
                        }
                        synchronized (this) {
                            requestCount--;
                        }
                        initView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loadFailedFragment.showMe();
                    }
                });
    }

    /**
     * Requests the activity stock endpoint only to read activity_info; the stock numbers
     * themselves are handled by loadActivityStock.
     */
    private void loadProductStock() {
        VolleyRequestManager.getInstance().get(false, URLProvider.activityStock + productId,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        org.json.JSONObject data = response.optJSONObject("data");
                        // Activity info is parsed only when the key is present and its string form
                        // is non-empty. Otherwise the holder's existing value is kept, and for a
                        // normal product that value decides isActivity.
                        if (data.has("activity_info") && data.optString("activity_info").length() > 0)
                            productDataHolder.updateProductActivityInfoWithJson(data.optJSONObject("activity_info"));

                        activityInfo = productDataHolder.activityInfo;
                        synchronized (this) {
                            requestCount--;
                        }
                        initView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loadFailedFragment.showMe();
                    }
                });
    }

    /**
     * Unlike the other loaders, it hands the whole response to the holder rather than its "data"
     * object.
     */
    private void loadProductSaleData() {
        VolleyRequestManager.getInstance().get(false, URLProvider.productSaleDataURL + productId,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        productDataHolder.updateSaleDataWithJson(response);
                        synchronized (this) {
                            requestCount--;
                        }
                        initView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loadFailedFragment.showMe();
                    }
                });
    }

    /**
     * Polls the same stock URL during a running sale and redraws the remaining and total counts.
     * It passes only a success listener.
     */
    private void loadActivityStock() {
        VolleyRequestManager.getInstance().get(false, URLProvider.activityStock + productId,
                new Response.Listener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        productStock = com.alibaba.fastjson.JSON.parseObject(response.optString("data"), HtProductStock.class);
                        allStockNum = Integer.parseInt(productStock.stock_info.all_stock_num);
                        currentStockNum = Integer.parseInt(productStock.stock_info.current_stock_num);
                        // Example: current 12, all 50 shows "12" and "/50" and schedules the next
                        // poll. A reading of 0 instead shows the sold-out bar and stops
                        // rescheduling.
                        if (currentStockNum > 0) {
                            inActivityBtn.setVisibility(View.VISIBLE);
                            remainNum.setText("" + currentStockNum);
                            totalNum.setText("/" + allStockNum);
                            if (!isFinishing()) {
                                // Rescheduling from inside the response forms a 30-second loop.
                                // The loop ends when stock runs out, when the sale countdown
                                // finishes, or in onDestroy.
                                handler.postDelayed(timerRun, 30 * 1000);
                            }


                        } else {
                            inActivityBtn.setVisibility(View.GONE);
                            saleOutLl.setVisibility(View.VISIBLE);
                            saleOutTotalNum.setText("/" + allStockNum);
                            //改为灰色显示
                            clock.setImageResource(R.mipmap.clock_gray);
                            pending.setTextColor(Color.parseColor("#666666"));
                            beforeEndHour.setTextColor(Color.parseColor("#666666"));
                            beforeEndMinute.setTextColor(Color.parseColor("#666666"));
                            beforeEndSecond.setTextColor(Color.parseColor("#666666"));
                            pendHour.setTextColor(Color.parseColor("#666666"));
                            pendMinute.setTextColor(Color.parseColor("#666666"));
                            pendSecond.setTextColor(Color.parseColor("#666666"));
                        }

                    }
                });
    }

    /**
     * Re-polls stock; it is only posted from loadActivityStock, and it is removed when the sale
     * ends or the activity is destroyed.
     */
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            loadActivityStock();
        }
    };


    /**
     * Called after every successful load, but it does nothing until all loads are in. It then
     * builds the page in order: fragments first, then the holder is saved, views are looked up,
     * the activity state is set, details are loaded and the booking area is built.
     */
    private void initView() {
        if (requestCount <= 0) {
            if (activityInfo != null) {
                isActivity = true;
            } else {
                isActivity = false;
            }
            initFragment();
            // The holder must be stored before initBookingFragments, which reads it back from
            // DataProvider by productId.
            saveProductAllData();


            LinearLayout onlineChat = (LinearLayout) findViewById(R.id.online_chat);
            onlineChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startChat();
                }
            });

            scrollView = (ObservableScrollView) findViewById(R.id.id_detail_scroll);
            buy_btn = (TextView) findViewById(R.id.buy_btn);
            needHelp = (TextView) findViewById(R.id.need_help);
            trafficLl = (LinearLayout) findViewById(R.id.traffic_info);
            hotelLl = (LinearLayout) findViewById(R.id.hotel_info);
            trafficIntroductionTitle = (TextView) findViewById(R.id.traffic_introduction_title);
            trafficInfoLl = (LinearLayout) findViewById(R.id.traffic_introduction);
            // Only available products get a working buy button; unavailable ones are grayed with
            // no click handler.
            if (productDetail.isAvailable()) {

                buy_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first tap only scrolls the booking area into view. Only a tap made
                        // while it is already in place checks canBooking, then login, and then
                        // opens booking.
                        if (!scrollViewToBuyArea()) {
                            if (canBooking) {
                                if (AccountManager.getInstance().isLogined()) {
                                    Toast.makeText(getApplicationContext(), "准备进入下单页面", Toast.LENGTH_SHORT).show();
                                    // Records the checkout event, with product id and name, to
                                    // both analytics services before leaving the page.
                                    umengEvent.put("product", StringUtil.arg2String(productId, productDetail.description.name));
                                    UmengEvent.postUmengEvent(UmengEvent.CHECKOUT, umengEvent);
                                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CHECKOUT, "product", StringUtil.arg2String(productId, productDetail.description.name));
                                    enterBookingActivity();
                                } else {
                                    // Guests go to login and stay on this page; after logging in
                                    // they must tap again.
                                    Intent myFavouriteProductIntent = new Intent(ProductDetailActivity.this, LoginActivity.class);
                                    startActivity(myFavouriteProductIntent);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });


            } else {
                buy_btn.setBackgroundResource(R.drawable.gray_btn);
            }

            RelativeLayout buy_btn_back = (RelativeLayout) findViewById(R.id.normal_product_buy);

            // Setting a listener makes the bar clickable, so taps on its empty area are consumed
            // by the bar itself.
            buy_btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            nameAndPriceLlMini = (LinearLayout) findViewById(R.id.product_name_price_mini);
            header_shadow = findViewById(R.id.header_shadow);
            productNameTvMini = (TextView) findViewById(R.id.product_name_mini);
            priceTvMini = (TextView) findViewById(R.id.product_price_mini);
            origPriceTvMini = (TextView) findViewById(R.id.orig_price_mini);
            // The mini header and its shadow start hidden; showHideFloatBar shows them after
            // scrolling past the header.
            nameAndPriceLlMini.setVisibility(View.GONE);
            header_shadow.setVisibility(View.GONE);

            comboRl = (RelativeLayout) findViewById(R.id.combo_rl);
            callUs = (LinearLayout) findViewById(R.id.call_us);
            callUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ProductDetailActivity.this, CallUsActivity.class);
                    startActivity(intent);
                }
            });

            miniView = findViewById(R.id.mini_view);
            miniView.setVisibility(View.GONE);
            titleWord = (TextView) findViewById(R.id.title_word);

            normalBuy = (RelativeLayout) findViewById(R.id.normal_product_buy);
            // Sale products hide the normal buy bar; initActivity shows the activity-specific bars
            // instead.
            if (isActivity) {
                normalBuy.setVisibility(View.GONE);
            }

            beforeActivityBuy = (RelativeLayout) findViewById(R.id.before_activity);
            inActivityLl = (LinearLayout) findViewById(R.id.in_activity_ll);
            beforeDay = (TextView) findViewById(R.id.before_day);
            // Each countdown digit uses the digital font loaded in onCreate.
            beforeDay.setTypeface(type);
            beforeHour = (TextView) findViewById(R.id.before_hour);
            beforeHour.setTypeface(type);
            beforeSecond = (TextView) findViewById(R.id.before_second);
            beforeSecond.setTypeface(type);

            beforeMinute = (TextView) findViewById(R.id.before_minute);
            beforeMinute.setTypeface(type);

            beforeEndHour = (TextView) findViewById(R.id.before_end_hour);
            beforeEndMinute = (TextView) findViewById(R.id.before_end_minute);
            beforeEndSecond = (TextView) findViewById(R.id.before_end_second);
            beforeEndHour.setTypeface(type);
            beforeEndMinute.setTypeface(type);
            beforeEndSecond.setTypeface(type);

            inActivityBtn = (LinearLayout) findViewById(R.id.in_activity_btn);
            remainNum = (TextView) findViewById(R.id.remain_num);
            totalNum = (TextView) findViewById(R.id.total_num);

            saleOutLl = (LinearLayout) findViewById(R.id.sale_out_ll);
            saleOutTotalNum = (TextView) findViewById(R.id.sale_out_total_num);

            pendHour = (TextView) findViewById(R.id.pending_hour);
            pendMinute = (TextView) findViewById(R.id.pending_minute);
            pendSecond = (TextView) findViewById(R.id.pending_second);
            pending = (TextView) findViewById(R.id.pending);
            clock = (ImageView) findViewById(R.id.clock);
            endActivityRl = (RelativeLayout) findViewById(R.id.end_activity);
            orderBlock = findViewById(R.id.order_block);
            orderRl = (RelativeLayout) findViewById(R.id.order_rl);
            // Runs after all the activity views are looked up above, since initActivity and its
            // timers write to them at once.
            if (isActivity) {
                initActivity();
            }

            loadMoreHotel = (TextView) findViewById(R.id.load_more_hotel);

            chat = (RelativeLayout) findViewById(R.id.chat);
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startChat();
                }
            });


            // Must follow the lookups above: loadDetail writes the mini header and buy label, and
            // its setupListener needs scrollView and inActivityBtn.
            loadDetail(productDetail);
            // Booking choices exist only for available products; otherwise the whole for_buy
            // section is hidden.
            if (productDetail.isAvailable()) {
                initPaxFragment();
                initBookingFragments();
            } else {
                findViewById(R.id.for_buy).setVisibility(View.GONE);
            }


            // Hidden last, so the spinner covers the page until it is fully built.
            loadingFragment.hideMe();
        }
    }


    /**
     * Fills the content slots in one transaction. Optional sections are added only when their data
     * is present, and only the special fragments are handed data directly.
     */
    void initFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        //顶部遮挡
        ProductImageViewPagerFragment imageViewPagerFragment = new ProductImageViewPagerFragment();
        fragmentTransaction.replace(R.id.vp_fragment, imageViewPagerFragment);

        ProductTitlePriceWithMerchantFragment merchantTitle = new ProductTitlePriceWithMerchantFragment();
        fragmentTransaction.replace(R.id.price_fragment, merchantTitle);

        //tags
        ProductTagsFragment tagsFragment = new ProductTagsFragment();
        fragmentTransaction.replace(R.id.tags_fragment, tagsFragment);

        // The service-include section needs both an introduction and its service_include part.
        if (productDetail.introduction != null && productDetail.introduction.service_include != null) {
            //服务包含
            ProductsServerIncludeTopFragment serverIncludeTopFragment = new ProductsServerIncludeTopFragment();
            fragmentTransaction.replace(R.id.server_include_top_fragment, serverIncludeTopFragment);
        }

        //规格数据
        if (productDataHolder.specialGroupList.size() > 0) {
            //多个规格组时按小车服务的规格处理
            if (productDataHolder.specialGroupList.size() > 1) {
                // With more than one special group, a single car-style fragment replaces them all,
                // and only if the holder finds car specials for the group codes.
                ArrayList<HTSpecial> specialList = productDataHolder.getCarSpecialListByGroupCodes();
                if (specialList.size() > 0) {
                    ArrayList<HTSpecialGroup> specialGroupList = new ArrayList<>();
                    specialGroupList.addAll(productDataHolder.specialGroupList);
                    fragmentTransaction.replace(R.id.special_fragment, ProductCarSpecialFragment.newInstance(productDataHolder));
                }
            } else {
                // Reached only with exactly one group, so this loop places a single
                // ProductSpecialFragment.
                for (HTSpecialGroup specialGroup : productDataHolder.specialGroupList) {
                    ProductSpecialFragment specialFragment = new ProductSpecialFragment();
                    specialFragment.specialGroup = specialGroup;
                    fragmentTransaction.replace(R.id.special_fragment, specialFragment);
                }
            }
        }


        //点评
        if (productDetail.comments.items != null && productDetail.comments.items.length > 0) {
            ProductCommentsFragment commentFragment = new ProductCommentsFragment();
            fragmentTransaction.replace(R.id.comment_fragment, commentFragment);
        }


        //标准包括
        if (null != productDetail.standard_info) {
            ProductsMarkDownFragment markDownFragment = new ProductsMarkDownFragment();
            fragmentTransaction.replace(R.id.mark_down_fragment, markDownFragment);
        }

        if (null != productDetail.menu) {
            ProductMenuFragment menuFragment = new ProductMenuFragment();
            fragmentTransaction.replace(R.id.menu_fragment, menuFragment);
        }


        //购买须知
        ProductSomeThingToBuyYouNeedKnowFragment someThingToBuyYouNeedKnowFragment = new ProductSomeThingToBuyYouNeedKnowFragment();
        fragmentTransaction.replace(R.id.sth_to_buy_you_need_know_fragment, someThingToBuyYouNeedKnowFragment);

        // The itinerary appears only when hasHighLight is true and there is at least one
        // description entry.
        if (productDetail.hasHighLight() && productDetail.description.description != null && productDetail.description.description.size() > 0) {
            //行程
            ProductHighLightFragment highLightFragment = new ProductHighLightFragment();
            fragmentTransaction.replace(R.id.expert_fragment, highLightFragment);
        }

        final FrameLayout position_fl = (FrameLayout) findViewById(R.id.position_fl);
        if (null != productDetail.product_location && productDetail.product_location.length > 0) {
            // Counts locations with a non-empty latlng. Example: 3 locations with one latlng gives
            // 1, so the map entry is shown; 0 hides it even when locations exist.
            int latlngNum = 0;
            for(int i=0;i<productDetail.product_location.length;i++){
                if (StringUtil.isNotEmpty(productDetail.product_location[i].latlng)){
                    latlngNum ++;
                }
            }
            if(latlngNum > 0){//如果有坐标才显示
                position_fl.setVisibility(View.VISIBLE);
                position_fl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductDetailActivity.this, ProductLocationActivity.class);
                        intent.putExtra("productDetail", productDetail);
                        startActivity(intent);
                    }
                });
            }else {
                position_fl.setVisibility(View.GONE);
            }

        } else {
            position_fl.setVisibility(View.GONE);
        }


        //other_product
        if (null != productDetail.related && productDetail.related.size() > 0) {
            ProductOtherProductFragment otherProductFragment = new ProductOtherProductFragment();
            fragmentTransaction.replace(R.id.other_product, otherProductFragment);
        }

        // Nothing is committed when the activity is finishing, so a late response adds no
        // fragments to a closing screen.
        if (!isFinishing()) {
            fragmentTransaction.commit();
        }
    }


    /**
     * Sizes the buy_rl_for_block spacer so the booking area can be scrolled up under the mini
     * header. It does nothing until the mini header has a non-zero height.
     */
    public void addBlockHeight() {
        if (!addH && nameAndPriceLlMini.getHeight() > 0) {
            // Needed height is 80dp, plus 60dp per booking fragment, plus the current heights of
            // the pax view and for_buy.
            int needH = LocalDisplay.designedDP2px(80);
            if (bookingFragments != null) {
                needH += bookingFragments.size() * LocalDisplay.designedDP2px(60);
            }
            if (bookingPaxFragment != null && bookingPaxFragment.getView() != null) {
                needH += bookingPaxFragment.getView().getHeight();
            }
            if (findViewById(R.id.for_buy) != null) {
                needH += findViewById(R.id.for_buy).getHeight();
            }

            int miniH = nameAndPriceLlMini.getHeight();
            RelativeLayout block = (RelativeLayout) findViewById(R.id.buy_rl_for_block);

            // The spacer is at least the screen height minus the mini header minus 10dp. Example
            // in px: screen 1920, mini 150, 10dp=30 gives 1740; a needed 1100 still yields 1740.
            int minH = LocalDisplay.SCREEN_HEIGHT_PIXELS - miniH - LocalDisplay.designedDP2px(10);
            minH = Math.max(minH, needH);
            block.getLayoutParams().height = minH;
        }
    }


    /**
     * 滚动到选择区域
     */
    private boolean scrollViewToBuyArea() {
        // Returns true when it started a scroll, and callers then treat the tap as a move rather
        // than a purchase. Before measuring, it hides the pax view once, sizes orderBlock and
        // resizes the spacer.
        boolean result = false;
        // The one-shot flag is cleared only when the pax view exists; otherwise it waits for the
        // next scroll or tap.
        if (shouldHidePaxFragment) {
            if (bookingPaxFragment.getView() != null) {
                bookingPaxFragment.getView().setVisibility(View.GONE);
                shouldHidePaxFragment = false;
            }
        }

        // While blocked (before or after the sale), orderBlock matches orderRl's height; during
        // the sale it collapses to 0.
        if (shouldBlock) {
            orderBlock.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, orderRl.getHeight()));
        } else {
            orderBlock.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
        }

        addBlockHeight();

        RelativeLayout bookingFragmentsContainer = getRelativeLayout(R.id.buy_rl_for_block);

        int[] location = new int[2];
        bookingFragmentsContainer.getLocationOnScreen(location);
        // Target Y is just below the mini header: its height plus 10dp.
        bookingAreaHeight = nameAndPriceLlMini.getHeight() + LocalDisplay.designedDP2px(10);
        // Example: container at screen Y 1400 with a target of 180 scrolls by 1220 and returns
        // true. A container at Y 100 is already in place and returns false.
        if (location[1] > bookingAreaHeight) {
            final int fineY = location[1] - bookingAreaHeight;
            // Posted so the scroll runs on a later message-loop pass, behind the layout changes
            // made above.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollBy(0, fineY);
                }
            });
            result = true;
        }

        return result;
    }


    private void initActivity() {
        // Intervals are seconds counted from the same moment. A positive start means the sale is
        // pending; otherwise a positive end means it is running; otherwise it is over.
        if (Integer.parseInt(activityInfo.start_interval) > 0) {
            shouldBlock = true;
            //活动还没有开始
            beforeActivityBuy.setVisibility(View.VISIBLE);
            startInterval = Long.parseLong(activityInfo.start_interval);
            // Ticks every second until the sale opens.
            activityTimer = new CountDownTimer(startInterval * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division splits the remaining time. Example: 90061000 ms gives day
                    // 1, hour 25-24=1, min 1501-1440-60=1 and sec 90061-86400-3600-60=1.
                    int day = (int) Math.floor(millisUntilFinished / (24 * 3600 * 1000));
                    int hour = (int) Math.floor(millisUntilFinished / (3600 * 1000) - day * 24);
                    int min = (int) Math.floor(millisUntilFinished / (60 * 1000) - day * 24 * 60 - hour * 60);
                    int sec = (int) Math.floor(millisUntilFinished / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
                    beforeDay.setText("" + day);
                    beforeHour.setText("" + hour);
                    beforeMinute.setText("" + min);
                    beforeSecond.setText("" + sec);
                }

                public void onFinish() {
                    //活动开始
                    activityInfo.end_interval = String.valueOf(Long.parseLong(activityInfo.end_interval) - Long.parseLong(activityInfo.start_interval));
                    activityInfo.start_interval = "0";
                    initActivity();
                }
            }.start();
        } else if (Integer.parseInt(activityInfo.end_interval) > 0) {
            // Running sale: the end countdown starts, and stock polling starts right after it.
            shouldBlock = false;
            beforeActivityBuy.setVisibility(View.GONE);
            inActivityLl.setVisibility(View.VISIBLE);
            startInterval = Long.parseLong(activityInfo.end_interval);
            activityTimer = new CountDownTimer(startInterval * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    int day = (int) Math.floor(millisUntilFinished / (24 * 3600 * 1000));
                    int hour = (int) Math.floor(millisUntilFinished / (3600 * 1000) - day * 24);
                    int min = (int) Math.floor(millisUntilFinished / (60 * 1000) - day * 24 * 60 - hour * 60);
                    int sec = (int) Math.floor(millisUntilFinished / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
                    // The day count is subtracted out but has no field here, so the hour shown is
                    // the remainder within a day.
                    beforeEndHour.setText("" + hour);
                    beforeEndMinute.setText("" + min);
                    beforeEndSecond.setText("" + sec);
                }

                public void onFinish() {
                    //活动结束
                    handler.removeCallbacks(timerRun);
                    activityInfo.end_interval = "0";
                    initActivity();
                }
            }.start();

            //活动期间的库存
            loadActivityStock();
        } else {
            // Ended sale: only the ended bar is shown, and the order area stays blocked.
            shouldBlock = true;
            beforeActivityBuy.setVisibility(View.GONE);
            inActivityLl.setVisibility(View.GONE);
            endActivityRl.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Passes only the product id to the booking screen.
     */
    private void enterBookingActivity() {
        Intent forward = new Intent(this, BookingActivity.class);
        forward.putExtra("product_id", productId);
        startActivity(forward);
    }


    /**
     * Builds the booking choices in a fixed order: tour date if the date rule needs one, one per
     * special group, then departure. Each one receives the product id.
     */
    private void initBookingFragments() {
        bookingFragments = new ArrayList<>(4);
        if (productDataHolder.dateRule != null && productDataHolder.dateRule.isNeedTourDate()) {
            BookingTourDateFragment tourDateFragment = new BookingTourDateFragment();
            tourDateFragment.productId = productId;
            tourDateFragment.dateRule = productDataHolder.dateRule;
            tourDateFragment.dateTitle = productDetail.description.tour_date_title;
            bookingFragments.add(tourDateFragment);
        } else {
            // Without a tour-date step, any earlier date selection is cleared in the holder that
            // saveProductAllData stored under this id.
            DataProvider.getInstance().getProductDataHolder(productId).setSelectedDate(null);
        }

        if (productDataHolder.specialGroupList != null && productDataHolder.specialGroupList.size() > 0) {
            for (HTSpecialGroup specialGroup : productDataHolder.specialGroupList) {
                BookingSpecialFragment specialFragment = new BookingSpecialFragment();
                specialFragment.productId = productId;
                specialFragment.specialGroup = specialGroup;
                bookingFragments.add(specialFragment);
            }
        }


        if (productDataHolder.departureRuleList != null && productDataHolder.departureRuleList.size() > 0) {
            BookingDepartureFragment departureFragment = new BookingDepartureFragment();
            departureFragment.productId = productId;
            departureFragment.departureTitle = productDetail.description.departure_title;
            bookingFragments.add(departureFragment);
        }


        if (bookingFragments.size() > 0) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            boolean first = true;
            for (ProductBookingSubFragment subFragment : bookingFragments) {
                // Only the first choice starts enabled, and its error message becomes errorMsg.
                // updateBookingFragments unlocks the rest as earlier ones validate.
                subFragment.setEnabled(first);
                if (first) {
                    errorMsg = subFragment.getErrorMsg();
                }
                fragmentTransaction.add(R.id.product_booking_fragments_container, subFragment);
                first = false;
            }

            if (!isFinishing()) {
                // Added with commitAllowingStateLoss and skipped when finishing, as in
                // initFragment.
                fragmentTransaction.commitAllowingStateLoss();
            }

            // The pax view will be hidden on the first scroll or tap, and it returns only when
            // every choice validates.
            shouldHidePaxFragment = true;
        } else {
            // No choices to make, so buying is allowed at once and the pax view is refreshed.
            canBooking = true;
            bookingPaxFragment.updateView();
        }
    }

    private void initPaxFragment() {
        bookingPaxFragment.productId = productId;
        bookingPaxFragment.initPaxFragments();
    }


    /**
     * Showing the pax view also refreshes it and scrolls the booking area into place; hiding only
     * changes visibility.
     */
    private void showOrHidePaxFragment(boolean show) {
        if (show) {
            bookingPaxFragment.getView().setVisibility(View.VISIBLE);
            bookingPaxFragment.updateView();
            scrollViewToBuyArea();
        } else {
            if (bookingPaxFragment != null) {
                bookingPaxFragment.getView().setVisibility(View.GONE);
            }
        }
    }


    /**
     * Re-checks the booking choices in order. Each fragment is enabled only if every earlier one
     * validated, so the first failing fragment stays enabled and all later ones are disabled.
     */
    public void updateBookingFragments() {
        boolean enabled = true;
        String firstErrorMsg = "";
        for (ProductBookingSubFragment fragment : bookingFragments) {
            fragment.setEnabled(enabled);
            fragment.updateView();
            // Example with A valid, B invalid and C: A and B are enabled and C is disabled.
            // errorMsg takes B's message and the pax view stays hidden.
            enabled &= fragment.checkValidate();
            if (!enabled && StringUtil.isEmpty(firstErrorMsg)) {
                firstErrorMsg = fragment.getErrorMsg();
            }
        }


        if (enabled) {
            errorMsg = "";
        } else {
            errorMsg = firstErrorMsg;
        }

        // The pax view is shown, and the page scrolled to it, only when every choice passed.
        showOrHidePaxFragment(enabled);


    }


    private void saveProductAllData() {
        DataProvider.getInstance().putProductDataHolder(productId, productDataHolder);
    }

    /**
     * Fills the type-specific parts: help text for type "2", and the hotel-air flag for "15" and
     * "17". It also fills the mini header with a struck-through original price, the flight, hotel
     * and combo sections and the buy label, then attaches the scroll listeners.
     */
    private void loadDetail(HTProductDetail productDetail) {
        if (productDetail.type.equals("2")) {
            needHelp.setText("需要私家定制");
        }

        if (productDetail.type.equals("15") || productDetail.type.equals("17")) {
            isHotelAir = true;
        }

        productNameTvMini.setText(productDetail.description.name);
        origPriceTvMini.setText(" " + productDetail.show_prices.orig_price);
        origPriceTvMini.setPaintFlags(origPriceTvMini.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceTvMini.setText(productDetail.show_prices.price);


        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Each flight entry gets an item fragment labeled "参考1", "参考2" and so on in array order.
        if (null != productDetail.flight_info && productDetail.flight_info.length > 0) {
            trafficLl.setVisibility(View.VISIBLE);
            for (int i = 0; i < productDetail.flight_info.length; i++) {
                ProductTrafficItemFragment traffic = new ProductTrafficItemFragment();
                traffic.fightInfo = productDetail.flight_info[i];
                traffic.infoNumText = "参考" + (i + 1);
                fragmentTransaction.add(R.id.traffic_info, traffic);
            }
        } else {
            trafficLl.setVisibility(View.GONE);
        }
        if (isHotelAir) {
            if (null != productDetail.flight_introduction && productDetail.flight_introduction.length() > 0) {
                trafficInfoLl.setVisibility(View.VISIBLE);
                // Example: "<h2 id=\"\">A</h2>x<h2 id=\"\">B</h2>y" splits into "", "A</h2>x" and
                // "B</h2>y". The empty piece is skipped and each other piece splits on "</h2>"
                // into title and body.
                String[] temp = productDetail.flight_introduction.split("<h2 id=\"\">");
                // Headings are rendered only when at least one heading split the text.
                if (temp.length > 1) {
                    trafficIntroductionTitle.setText("航班信息");
                    for (String tempS : temp) {
                        if (tempS != null && tempS.length() > 0) {
                            String[] tempIn = tempS.split("</h2>");
                            String title = tempIn[0].replace("<h2 id=\"\">", "");
                            insertHtmlMarkDownTitle(trafficInfoLl, title);
                            insertHtmlMarkDown(trafficInfoLl, tempIn[1]);
                        }
                    }
                }
            } else {
                trafficInfoLl.setVisibility(View.GONE);
            }
        } else {
            trafficInfoLl.setVisibility(View.GONE);
        }


        if (null != productDetail.hotel_info && productDetail.hotel_info.size() > 0) {
            hotelLl.setVisibility(View.VISIBLE);
            loadMoreHotel.setVisibility(View.VISIBLE);
            // Only the first hotel gets an item fragment; the "more hotels" link appears only when
            // there are two or more.
            if (productDetail.hotel_info.size() > 1) {
                loadMoreHotel.setText("查看更多参考酒店");
                loadMoreHotel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intentMoreHotel();
                    }
                });
            } else {
                loadMoreHotel.setVisibility(View.GONE);
            }

            ProductHotelItemFragment hotelFg = new ProductHotelItemFragment();
            hotelFg.hotel = productDetail.hotel_info.get(0);
            fragmentTransaction.add(R.id.hotel_info, hotelFg);
        } else {
            hotelLl.setVisibility(View.GONE);
        }

        // The combo row is hidden only for the exact string "0".
        if (productDetail.is_combo.equals("0")) {
            comboRl.setVisibility(View.GONE);
        } else {
            comboRl.setVisibility(View.VISIBLE);
        }

        buy_btn.setText(productDetail.buy_label);

        setupListener();
    }

    private void setupListener() {

        // Each scroll re-sizes the spacer and orderBlock, consumes the one-shot pax hide and
        // updates the floating header.
        scrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                addBlockHeight();
                if (shouldBlock) {
                    orderBlock.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, orderRl.getHeight()));
                } else {
                    orderBlock.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 0));
                }
                if (shouldHidePaxFragment) {
                    bookingPaxFragment.getView().setVisibility(View.GONE);
                    shouldHidePaxFragment = false;
                }

                showHideFloatBar(scrollY);
            }
        });

        scrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                showHideFloatBar(scrollView.getScrollY());
            }
        });

        // The sale-time order button follows the same scroll-first, then booking, then login path
        // as the normal buy button, but records no analytics.
        inActivityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!scrollViewToBuyArea()) {
                    if (canBooking) {
                        if (AccountManager.getInstance().isLogined()) {
                            Toast.makeText(getApplicationContext(), "准备进入下单页面", Toast.LENGTH_SHORT).show();
                            enterBookingActivity();
                        } else {
                            Intent myFavouriteProductIntent = new Intent(ProductDetailActivity.this, LoginActivity.class);
                            startActivity(myFavouriteProductIntent);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


    }

    /**
     * Shows the mini header, its filler and its shadow once scrolled past 260dp, and hides them
     * again above that.
     */
    private void showHideFloatBar(int scrollY) {

        if (headerHeight == 0) {
            headerHeight = LocalDisplay.designedDP2px(260);
        }
        if (scrollY > headerHeight) {
            nameAndPriceLlMini.setVisibility(View.VISIBLE);
            miniView.setVisibility(View.VISIBLE);
            header_shadow.setVisibility(View.VISIBLE);
        } else {
            nameAndPriceLlMini.setVisibility(View.GONE);
            miniView.setVisibility(View.GONE);
            header_shadow.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops both the stock re-poll and the countdown, so neither touches views after the
        // activity is destroyed.
        handler.removeCallbacks(timerRun);
        if (activityTimer != null) {
            activityTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly, and the event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code matters: RESULT_OK from any request re-checks the booking choices.
        switch (resultCode) {
            case RESULT_CANCELED:
                break;
            case RESULT_OK:
                updateBookingFragments();
                break;
        }
    }

    /**
     * Example: canBooking true with subTotal 598 shows "￥598 购买"; false restores the product's buy
     * label.
     */
    public void updateBuyButton(boolean canBooking, int subTotal) {
        this.canBooking = canBooking;
        if (canBooking) {
            buy_btn.setText("￥" + subTotal + " 购买");
        } else {
            buy_btn.setText(productDetail.buy_label);
        }
    }


    /**
     * Adds one row to ll: a bold bullet followed by the title with its first "<a href...>" opening
     * tag removed.
     */
    public void insertHtmlMarkDownTitle(LinearLayout ll, String s) {

        LinearLayout tip = new LinearLayout(this);
        tip.setPadding(0, LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(18), LocalDisplay.designedDP2px(0));
        tip.setOrientation(LinearLayout.HORIZONTAL);

        int ht_gray = getResources().getColor(R.color.ht_gray);
        TextView tv1 = ViewHelper.getNewTextView(this, 12, ht_gray, Html.fromHtml("·&#160;&#160;").toString());
        tv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        String tv2text = s;
        Pattern p = Pattern.compile("<a href(.+?)>"); // 建立条件模板
        Matcher m = p.matcher(s); // 在字符串中查找
        // Only the first match is removed. Example: "See <a href=\"x\">map</a>" becomes "See
        // map</a>", and Html.fromHtml reduces it to plain "See map".
        if (m.find()) { //如果匹配项中包涵 <a href开头，就把这一段替换掉
            tv2text = tv2text.replace(m.group(), "");
        }
        TextView tv2 = ViewHelper.getNewTextView(this, 12, ht_gray, Html.fromHtml(tv2text).toString());
        ll.addView(tip);
        tip.addView(tv1);
        tip.addView(tv2);
    }

    /**
     * Turns an HTML list into text rows: it strips <p> tags, splits on "</li>" and drops the piece
     * after the last "</li>".
     */
    public void insertHtmlMarkDown(LinearLayout ll, String s) {
        String[] arr = s.replace("<p>", "").replace("</p>", "").split("</li>");
        // Example: "<ul><li>A</li><li>B</li></ul>" splits into "<ul><li>A", "<li>B" and "</ul>".
        // Rows are made for A and B, and the leftover tags disappear in Html.fromHtml.
        for (int n = 0; n < arr.length - 1; n++) {
            LinearLayout tip = new LinearLayout(this);
            // The last kept item gets an extra 18dp bottom padding to close the section.
            if (n == arr.length - 2) {
                tip.setPadding(LocalDisplay.designedDP2px(7), LocalDisplay.designedDP2px(0), LocalDisplay.designedDP2px(18), LocalDisplay.designedDP2px(18));
            } else {
                tip.setPadding(LocalDisplay.designedDP2px(7), LocalDisplay.designedDP2px(0), LocalDisplay.designedDP2px(18), LocalDisplay.designedDP2px(0));
            }
            tip.setOrientation(LinearLayout.HORIZONTAL);

            int ht_gray = getResources().getColor(R.color.ht_gray);
            String tv2text = arr[n].replace("</li>", "");
            Pattern p = Pattern.compile("<a href(.+?)>"); // 建立条件模板
            Matcher m = p.matcher(arr[n]); // 在字符串中查找
            if (m.find()) { //如果匹配项中包涵 <a href开头，就把这一段替换掉
                tv2text = tv2text.replace(m.group(), "");
            }
            TextView tv2 = ViewHelper.getNewTextView(this, 12, getResources().getColor(R.color.ht_light_gray), Html.fromHtml(tv2text).toString());
            ll.addView(tip);
            tip.addView(tv2);
        }
    }

    /**
     * Records the chat event to both analytics services, then opens the chat screen with the
     * product's name, price, id, cover image and link as extras.
     */
    public void startChat() {

        //友盟
        umengEvent.put("from_product", StringUtil.arg2String(productId, productDetail.description.name));
        UmengEvent.postUmengEvent(UmengEvent.IM, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_product", StringUtil.arg2String(productId, productDetail.description.name));

        Intent intent = new Intent(ProductDetailActivity.this, IMRobotActivity.class);
        intent.putExtra("fromWhere", "product");
        intent.putExtra("need_expand_message", true);
        intent.putExtra("type", "product");
        intent.putExtra("title", productDetail.description.name);
        intent.putExtra("price", productDetail.show_prices);
        intent.putExtra("desc", productDetail.product_id);
        intent.putExtra("img_url", productDetail.images.cover.image_url);
        intent.putExtra("item_url", productDetail.link_url);
        ProductDetailActivity.this.startActivity(intent);
    }

    /**
     * Passes the whole product detail under the "hotels" key.
     */
    public void intentMoreHotel() {
        Intent interHotel = new Intent(HiApplication.privarel, ProductHotelView.class);
        interHotel.putExtra("hotels", productDetail);
        ProductDetailActivity.this.startActivity(interHotel);
    }

    public void intentToExpressCheckOut(HtMerchant merchant) {

        final Intent productDetailIntent = new Intent(HiApplication.privarel, MerchantListActivity.class);
        productDetailIntent.putExtra("merchant_id", merchant.merchant_id);
        // Started from the application context rather than this activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //友盟统计
        umengEvent.put("from_product", StringUtil.arg2String(merchant.merchant_id, merchant.supplier_name));
        UmengEvent.postUmengEvent(UmengEvent.MERCHANT, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MERCHANT, "from_product", StringUtil.arg2String(merchant.merchant_id, merchant.supplier_name));

        HiApplication.privarel.startActivity(productDetailIntent);
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Shows the spinner again and reruns initData, which resets requestCount and reissues
         * every load.
         */
        @Override
        public void reload() {
            ProductDetailActivity activity = (ProductDetailActivity) getActivity();
            activity.loadingFragment.showMe();
            activity.initData();
        }
    }
}
