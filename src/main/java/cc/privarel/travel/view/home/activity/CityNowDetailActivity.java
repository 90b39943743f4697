/*
 * Shows the detail page of one city event in a full-width window anchored to the bottom of the
 * screen. onCreate reads the extras, binds the views and installs a reload fragment, then initData
 * fetches the event JSON with Volley. On success the "data" field is parsed into cityNowInfo and
 * initView fills the page and attaches every listener. On failure the reload fragment is shown,
 * and its reload calls initData again. After loading, the scroll listener hides or shows a
 * floating title bar, and the touch listener turns a downward drag at the top of the page into a
 * stretch that closes the page if it goes far enough.
 */
package cc.privarel.travel.view.home.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.models.HtCityNowInfo;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.umeng.socialize.controller.UMSocialService;

import in.srain.cube.util.LocalDisplay;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The fields are shared between initView, which builds the page once the data arrive, and the
 * scroll and touch listeners, which run on every gesture afterwards.
 */
public class CityNowDetailActivity extends BaseActivity {
  private ObservableScrollView sv;
  private HTImageView titleImage,expertImage;
  private TextView expertName,country,infoText,title,sort,date,moreText,mapText,titleWord;
  private LinearLayout info,calenday;
  private RelativeLayout back,moreInfo,mapView,titleView,titleBackBtn, mapTitle;
  private ImageView cal;
  private RelativeLayout ca;
  private RelativeLayout.LayoutParams lp1,lp2;
  /**
   * sdf parses server timestamps in "yyyy-MM-dd HH:mm:ss" form; sdf2 formats the parsed dates for
   * display as Chinese year, month and day.
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private Date dateStart,dateEnd;
  SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");
  /**
   * rule and week are scratch buffers reused for every calendar row; week holds weekday text, time
   * lines or description lines depending on the row being built.
   */
  private String rule,week,infoId;
  private TextView tv1;
  private View line,cityNowBack;
  private TextView shareBtn;
  private UMSocialService mController;
  private MapView map;
  private View mapBlock;
  private HtCityNowInfo cityNowInfo;
  private HtCityNowActivity cityNow;
  private float y_tmp1,y_tmp2; //按下时的触点位置，拖动的距离
  private int initH; //文档初始高度
  private LinearLayout.LayoutParams backLp; //文档变化参数
  private int lastMove; //标题栏状态，0：显示  1：隐藏
  /**
   * Last scroll offset seen by onScroll; the touch listener acts only while this is 0, i.e. while
   * the page is scrolled to the very top.
   */
  private int lastY;
  private Animation show,hidden;
  private TextView mapTitleText;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Uses the same enter/exit pair that finish() uses, so opening and closing look the same.
    overridePendingTransition(R.anim.dialog_show,R.anim.dialog_hidden);
    setContentView(R.layout.home_activity_city_now_detail);
    // Full screen width and match-parent height with bottom gravity make the activity sit as a
    // panel anchored to the bottom edge.
    getWindow().setLayout(LocalDisplay.SCREEN_WIDTH_PIXELS, ActionBar.LayoutParams.MATCH_PARENT);
    getWindow().setGravity(Gravity.BOTTOM);
    Intent intent=getIntent();
    // infoId is appended to the request URL; cityNow supplies the city_code and the from/to dates
    // that initView shows.
    infoId=(String)intent.getSerializableExtra("info_id");
    cityNow=(HtCityNowActivity)intent.getSerializableExtra("cityNow");
    // Views must be bound before initData, because the response callback writes straight into
    // them.
    initId();

    // The fragment stays hidden in its container until a request fails and showMe is called.
    loadFailedFragment = new ReloadFragment();
    getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment,loadFailedFragment).commit();

    initData();
  }
  /**
   * Binds every view and hides the optional sections (more info, map, floating title); initView
   * shows each one only when the response has data for it.
   */
  private void initId(){
    sv = (ObservableScrollView) findViewById(R.id.scroll);
    titleImage = (HTImageView) findViewById(R.id.title_cover);
    expertImage = (HTImageView) findViewById(R.id.expert_img);
    expertName = (TextView)findViewById(R.id.expert_name);
    country = (TextView) findViewById(R.id.country);
    infoText = (TextView)findViewById(R.id.info_text);
    back=(RelativeLayout)findViewById(R.id.back_btn);
    title = (TextView)findViewById(R.id.activity_title);
    sort = (TextView)findViewById(R.id.activity_sort);
    date = (TextView)findViewById(R.id.activity_date);
    info = (LinearLayout)findViewById(R.id.info);
    calenday = (LinearLayout) findViewById(R.id.calendar);
    moreInfo = (RelativeLayout) findViewById(R.id.more_info);
    moreInfo.setVisibility(View.GONE);
    moreText = (TextView) findViewById(R.id.more_text);
    mapView = (RelativeLayout) findViewById(R.id.mapview);
    mapView.setVisibility(View.GONE);
    mapText = (TextView) findViewById(R.id.map_text);
    cityNowBack = findViewById(R.id.city_now_detail_back);
    titleView = (RelativeLayout) findViewById(R.id.title_view);
    titleView.setVisibility(View.GONE);
    titleBackBtn = (RelativeLayout) findViewById(R.id.title_back_btn);
    show = AnimationUtils.loadAnimation(this,R.anim.title_show);
    hidden = AnimationUtils.loadAnimation(this,R.anim.title_hidden);
    titleWord = (TextView) findViewById(R.id.title_word);
    // 0 means the title counts as shown even though it is GONE, so the first scroll below the
    // threshold plays the hide animation, which sets lastMove to 1.
    lastMove = 0;
    backLp = (LinearLayout.LayoutParams) cityNowBack.getLayoutParams();
    // Before the first layout pass this height is normally 0, which is why onTouch reads it again
    // whenever it is still 0.
    initH = cityNowBack.getHeight();
    shareBtn = (TextView) findViewById(R.id.share_btn);
    map = (MapView) findViewById(R.id.map);
    mapBlock = findViewById(R.id.map_block);
    mapTitle = (RelativeLayout) findViewById(R.id.map_title);
    mapTitleText = (TextView) findViewById(R.id.map_title_text);
  }
  private LoadFailedFragment loadFailedFragment;

  /**
   * Public because ReloadFragment calls it to retry. It is safe to call again, since every result
   * goes through the same two callbacks.
   */
  public void initData(){
    VolleyRequestManager.getInstance().
        get(
            true,
            URLProvider.cityNowInfo + infoId,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                // cityNowInfo must be set before initView runs; every click handler created there
                // reads this field later.
                cityNowInfo = JSON.parseObject(response.optString("data"), HtCityNowInfo.class);
                initView();
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                // The failure view's reload button leads back to initData, so a retry repeats the
                // whole request.
                loadFailedFragment.showMe();
              }
            }
        );
  }
  //通过Data加载页面内容
  private void initView(){

    // The header image is the first entry of city_now_image, loaded at screen width and 276 design
    // dp high.
    titleImage.loadImage(cityNowInfo.city_now_image[0].url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(276));
    // With no avatar, the whole expert block, including the circle frame, is hidden. Otherwise the
    // city name comes from DataProvider by the city_code of the cityNow extra.
    if (cityNowInfo.expert_avatar == null){
      expertImage.setVisibility(View.GONE);
      expertName.setVisibility(View.GONE);
      country.setVisibility(View.GONE);
      ImageView cricle = (ImageView) findViewById(R.id.cricle);
      cricle.setVisibility(View.GONE);
    } else {
      expertImage.loadImage(cityNowInfo.expert_avatar);
      expertName.setText(cityNowInfo.expert_name);
      HTDestination city = DataProvider.getInstance().getCityInfo(cityNow.city_code);
      country.setText(city.cn_name+"旅行达人");
    }

    // Paragraphs are joined with "<br>" and rendered by Html.fromHtml, so each array element
    // starts a new line and any HTML inside it is interpreted; ["a","b"] becomes "a<br>b<br>".
    String json = "";
    for (int i=0; i < cityNowInfo.city_now_description.length;i++){
      json += cityNowInfo.city_now_description[i] + "<br>";
    }
    infoText.setText(Html.fromHtml(json));

    title.setText(cityNowInfo.cn_name);
    titleWord.setText(cityNowInfo.cn_name);
    sort.setText("unkown~");
    sort.setVisibility(View.GONE);
    // The date range shown in the header comes from the cityNow extra, not from the response.
    date.setText(cityNow.from_date + "~" + cityNow.to_date);
    // For each calendar entry, up to three rows are appended to calenday: a date-and-weekday row
    // always, a time row if time is non-empty, and a description row if the description array is
    // non-empty. Each row has an icon 15 dp from the left and text 41 dp from the left.
    for (int j =0;j<cityNowInfo.city_now_calendar.length;j++){
      ca = new RelativeLayout(this);
      ca.setBackgroundColor(getResources().getColor(R.color.ht_white));
      ca.setGravity(Gravity.CENTER_VERTICAL);
      ca.setMinimumHeight(LocalDisplay.designedDP2px(50));
      ca.setPadding(0,LocalDisplay.designedDP2px(18),0,LocalDisplay.designedDP2px(18));
      cal = new ImageView(this);
      cal.setImageResource(R.mipmap.booking_calendar_gray);
      ca.addView(cal);
      // getLayoutParams is read only after addView, because the parent then supplies
      // RelativeLayout.LayoutParams; before that the cast would have nothing to work on.
      lp1 = (RelativeLayout.LayoutParams) cal.getLayoutParams();
      lp1.setMargins(LocalDisplay.designedDP2px(15), lp1.topMargin, lp1.rightMargin, lp1.bottomMargin);
      lp1.addRule(RelativeLayout.CENTER_VERTICAL);
      cal.setLayoutParams(lp1);
      tv1 = new TextView(this);
      ca.addView(tv1);
      tv1.setGravity(Gravity.CENTER_VERTICAL);
      lp2 = (RelativeLayout.LayoutParams) tv1.getLayoutParams();
      lp2.setMargins(LocalDisplay.designedDP2px(41), lp2.topMargin, LocalDisplay.designedDP2px(10), lp2.bottomMargin);
      lp2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
      // The ParsePosition overload parses from the start of the string and does not throw
      // ParseException.
      dateStart = sdf.parse(cityNowInfo.city_now_calendar[j].from_date, new ParsePosition(0));
      dateEnd = sdf.parse(cityNowInfo.city_now_calendar[j].to_date, new ParsePosition(0));
      rule = cityNowInfo.city_now_calendar[j].rule;
      week = "";
      // "wdall" or an empty rule means every day. Otherwise the comma-separated tokens wd1 to wd7
      // map to Monday to Sunday, so "wd1,wd3" becomes "周一,周三".
      if (rule.equals("wdall") || rule.length() == 0) {
        week = "周一到周末";
      } else {
        String[] weeks = rule.split(",");
        for (int k = 0; k < weeks.length; k++) {
          if (weeks[k].equals("wd1")) {
            week += "周一";
          } else if (weeks[k].equals("wd2")) {
            week += "周二";
          } else if (weeks[k].equals("wd3")) {
            week += "周三";
          } else if (weeks[k].equals("wd4")) {
            week += "周四";
          } else if (weeks[k].equals("wd5")) {
            week += "周五";
          } else if (weeks[k].equals("wd6")) {
            week += "周六";
          } else if (weeks[k].equals("wd7")) {
            week += "周日";
          }
          if (k < weeks.length - 1) {
            week += ",";
          }
        }
      }
      // The first line shows the start and end dates in sdf2 form, the second line the weekdays.
      tv1.setText(sdf2.format(dateStart) + "-" + sdf2.format(dateEnd) + "\n" + week);
      tv1.setTextColor(Color.parseColor("#333333"));
      tv1.setTextSize(12f);
      tv1.setLayoutParams(lp2);
      // Each divider is added before its row, so every row, including the first, has a 1-pixel
      // line above it.
      line = new View(this);
      calenday.addView(line);
      LinearLayout.LayoutParams lineLp = (LinearLayout.LayoutParams)line.getLayoutParams();
      lineLp.height = 1;
      lineLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
      line.setBackgroundColor(Color.parseColor("#dde0e2"));
      line.setLayoutParams(lineLp);
      calenday.addView(ca);

      // The time row splits time on ";" into separate lines and removes every space, so "10:00 -
      // 12:00;14:00 - 16:00" shows as "10:00-12:00" and "14:00-16:00" on two lines.
      if (cityNowInfo.city_now_calendar[j].time != null
          && cityNowInfo.city_now_calendar[j].time.length() > 0) {
        ca = new RelativeLayout(this);
        ca.setBackgroundColor(getResources().getColor(R.color.ht_white));
        ca.setGravity(Gravity.CENTER_VERTICAL);
        ca.setMinimumHeight(LocalDisplay.designedDP2px(50));
        ca.setPadding(0, LocalDisplay.designedDP2px(18), 0, LocalDisplay.designedDP2px(18));
        cal = new ImageView(this);
        cal.setImageResource(R.mipmap.clock);
        ca.addView(cal);
        lp1 = (RelativeLayout.LayoutParams) cal.getLayoutParams();
        lp1.setMargins(LocalDisplay.designedDP2px(15), lp1.topMargin, lp1.rightMargin, lp1.bottomMargin);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        cal.setLayoutParams(lp1);
        tv1 = new TextView(this);
        ca.addView(tv1);
        tv1.setGravity(Gravity.CENTER_VERTICAL);
        lp2 = (RelativeLayout.LayoutParams) tv1.getLayoutParams();
        lp2.setMargins(LocalDisplay.designedDP2px(41), lp2.topMargin, LocalDisplay.designedDP2px(10), lp2.bottomMargin);
        lp2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rule = cityNowInfo.city_now_calendar[j].time;
        String[] times = rule.split(";");
        week ="";
        for (int k = 0; k < times.length; k++) {
          week += times[k];
          if (k < times.length - 1) {
            week += "\n";
          }
        }
        tv1.setText(week.replace(" ",""));
        tv1.setTextColor(Color.parseColor("#333333"));
        tv1.setTextSize(12f);
        tv1.setLayoutParams(lp2);
        line = new View(this);
        calenday.addView(line);
        LinearLayout.LayoutParams lineLp1 = (LinearLayout.LayoutParams)line.getLayoutParams();
        lineLp1.height = 1;
        lineLp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
        line.setBackgroundColor(Color.parseColor("#dde0e2"));
        line.setLayoutParams(lineLp1);
        calenday.addView(ca);
      }

      // The description row shows each description element on its own line, with no separator
      // after the last one.
      if (cityNowInfo.city_now_calendar[j].city_now_calendar_description != null
          && cityNowInfo.city_now_calendar[j].city_now_calendar_description.length > 0) {
        ca = new RelativeLayout(this);
        ca.setBackgroundColor(getResources().getColor(R.color.ht_white));
        ca.setGravity(Gravity.CENTER_VERTICAL);
        ca.setMinimumHeight(LocalDisplay.designedDP2px(50));
        ca.setPadding(0, LocalDisplay.designedDP2px(18), 0, LocalDisplay.designedDP2px(18));
        cal = new ImageView(this);
        cal.setImageResource(R.mipmap.info);
        ca.addView(cal);
        lp1 = (RelativeLayout.LayoutParams) cal.getLayoutParams();
        lp1.setMargins(LocalDisplay.designedDP2px(15), lp1.topMargin, lp1.rightMargin, lp1.bottomMargin);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        cal.setLayoutParams(lp1);
        tv1 = new TextView(this);
        ca.addView(tv1);
        tv1.setGravity(Gravity.CENTER_VERTICAL);
        lp2 = (RelativeLayout.LayoutParams) tv1.getLayoutParams();
        lp2.setMargins(LocalDisplay.designedDP2px(41), lp2.topMargin, LocalDisplay.designedDP2px(10), lp2.bottomMargin);
        lp2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        dateStart = sdf.parse(cityNowInfo.city_now_calendar[j].from_date, new ParsePosition(0));
        dateEnd = sdf.parse(cityNowInfo.city_now_calendar[j].to_date, new ParsePosition(0));
        week = "";
        for (int k = 0; k < cityNowInfo.city_now_calendar[j].city_now_calendar_description.length; k++) {
          week += cityNowInfo.city_now_calendar[j].city_now_calendar_description[k];
          if (k < cityNowInfo.city_now_calendar[j].city_now_calendar_description.length - 1) {
            week += "\n";
          }
        }
        tv1.setText(week);
        tv1.setTextColor(Color.parseColor("#333333"));
        tv1.setTextSize(12f);
        tv1.setLayoutParams(lp2);
        line = new View(this);
        calenday.addView(line);
        LinearLayout.LayoutParams lineLp1 = (LinearLayout.LayoutParams)line.getLayoutParams();
        lineLp1.height = 1;
        lineLp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
        line.setBackgroundColor(Color.parseColor("#dde0e2"));
        line.setLayoutParams(lineLp1);
        calenday.addView(ca);
      }
    }
    // The more-info row appears only for a non-empty url; until then it stays GONE from initId.
    if (cityNowInfo.url != null && cityNowInfo.url.length() > 0){
      moreInfo.setVisibility(View.VISIBLE);
      moreText.setText("更多资讯，请到活动官网网站了解");
      moreInfo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String htmlUrl=cityNowInfo.url;
          if(!htmlUrl.toLowerCase().startsWith("http://") && !htmlUrl.toLowerCase().startsWith("https://")){
            htmlUrl="http://"+htmlUrl;
          }
          // ACTION_VIEW hands the URI to whatever app on the device handles web links.
          Intent webViewIntent=new Intent("android.intent.action.VIEW", Uri.parse(htmlUrl));
          startActivity(webViewIntent);
        }
      });
    }
    String mapTitleStr;
    // The map title and the map block read only the first calendar entry, and are skipped when
    // city_now_calendar is empty.
    if (cityNowInfo.city_now_calendar.length > 0 && ((cityNowInfo.city_now_calendar[0].cn_name != null
        && cityNowInfo.city_now_calendar[0].cn_name.length() > 0)
    || (cityNowInfo.city_now_calendar[0].en_name != null
        && cityNowInfo.city_now_calendar[0].en_name.length() > 0))){
      // The title is cn_name, with en_name on a second line when both are present; with only one
      // of them it is that name alone, so cn "A" and en "B" give "A\nB".
      mapTitle.setVisibility(View.VISIBLE);
      mapTitleStr = "";
      if (cityNowInfo.city_now_calendar[0].cn_name != null
          && cityNowInfo.city_now_calendar[0].cn_name.length() > 0){
        mapTitleStr = cityNowInfo.city_now_calendar[0].cn_name;
      }
      if (cityNowInfo.city_now_calendar[0].en_name != null
          && cityNowInfo.city_now_calendar[0].en_name.length() > 0
          && cityNowInfo.city_now_calendar[0].cn_name != null
          && cityNowInfo.city_now_calendar[0].cn_name.length() > 0){
        mapTitleStr += "\n" + cityNowInfo.city_now_calendar[0].en_name;
      } else if (cityNowInfo.city_now_calendar[0].en_name != null
          && cityNowInfo.city_now_calendar[0].en_name.length() > 0){
        mapTitleStr += cityNowInfo.city_now_calendar[0].en_name;
      }
      mapTitleText.setText(mapTitleStr);
    }
    //地图信息
    if (cityNowInfo.city_now_calendar.length > 0 && cityNowInfo.city_now_calendar[0].calendar_local != null
        && cityNowInfo.city_now_calendar[0].calendar_local.length() > 0){
      // The map section needs calendar_local. Its address text follows the same rule as the map
      // title: Chinese address, then English address on the next line.
      mapView.setVisibility(View.VISIBLE);
      String mapTextStr="";
      if (cityNowInfo.city_now_calendar[0].cn_calendar_address != null
          && cityNowInfo.city_now_calendar[0].cn_calendar_address.length() > 0){
        mapTextStr = cityNowInfo.city_now_calendar[0].cn_calendar_address;
      }
      if (cityNowInfo.city_now_calendar[0].en_calendar_address != null
          && cityNowInfo.city_now_calendar[0].en_calendar_address.length() > 0
          && cityNowInfo.city_now_calendar[0].cn_calendar_address != null
          && cityNowInfo.city_now_calendar[0].cn_calendar_address.length() > 0){
        mapTextStr += "\n" + cityNowInfo.city_now_calendar[0].en_calendar_address;
      } else if (cityNowInfo.city_now_calendar[0].en_calendar_address != null
          && cityNowInfo.city_now_calendar[0].en_calendar_address.length() > 0){
        mapTextStr += cityNowInfo.city_now_calendar[0].en_calendar_address;
      }
      mapText.setText(mapTextStr);
      // The access token and tile layer id must be set before tiles can load; zoom 14 frames the
      // area around the single marker.
      map.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
      map.setTileSource(new MapboxTileLayer("YOUR_MAPBOX_MAP_ID"));
      map.setZoom(14.0f);
      // calendar_local is read as "latitude,longitude"; a part that is not numeric makes
      // Double.parseDouble throw NumberFormatException.
      String[] local = cityNowInfo.city_now_calendar[0].calendar_local.split(",");
      LatLng curLatLng = new LatLng(Double.parseDouble(local[0]), Double.parseDouble(local[1]));
      // The marker's title is the event name and its description is the Chinese address.
      Marker mkA = new Marker(map, cityNowInfo.cn_name, cityNowInfo.city_now_calendar[0].cn_calendar_address, curLatLng);
      Drawable markerImage = getResources().getDrawable(R.mipmap.map_mark);
      mkA.setMarker(markerImage);
      map.addMarker(mkA);
      // CenterPoint wraps the LatLng as an ILatLng with altitude 0 for setCenter.
      map.setCenter(new CenterPoint(curLatLng, 0));

      // Tapping the map block passes the raw calendar_local string, not the parsed LatLng, to the
      // full map screen.
      mapBlock.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          IntentHelper.showMapView(CityNowDetailActivity.this,
              cityNowInfo.city_now_calendar[0].calendar_local,
              cityNowInfo.cn_name,
              cityNowInfo.city_now_calendar[0].cn_calendar_address);
        }
      });
    }
    // The listeners are attached only after a successful load, so before that, scrolling does not
    // move the title and dragging does not close the page.
    sv.setOnScrollListener(scrollListener);
    sv.setOnTouchListener(touchListener);
    // All three back controls end in finish(), which plays the closing transition.
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    cityNowBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    titleBackBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        titleView.setVisibility(View.GONE);
        finish();
      }
    });
    // Sharing passes the event name, share_url and the first header image to ShareActivity;
    // overridePendingTransition(0,0) turns off the switch animation.
    shareBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent shareIntent = new Intent(CityNowDetailActivity.this, ShareActivity.class);
        shareIntent.putExtra("shareContentTitle", cityNowInfo.cn_name);
        shareIntent.putExtra("targetUrl", cityNowInfo.share_url);
        shareIntent.putExtra("shareImage", cityNowInfo.city_now_image[0].url);
        startActivity(shareIntent);
        overridePendingTransition(0,0);
      }
    });
    // lastMove changes when an animation starts, not when it ends, so further scroll events during
    // the animation do not start the same animation again.
    show.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        titleView.setVisibility(View.VISIBLE);
        lastMove = 0;
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    hidden.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        lastMove = 1;
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The title is set GONE only after the hide animation ends, so the slide-out stays
        // visible.
        titleView.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  /**
   * Every way of closing, including the drag gesture, goes through here and so plays the same
   * transition.
   */
  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
  }

  /**
   * Works only at scroll top (lastY == 0). DOWN stores the start y. MOVE stretches cityNowBack by
   * the downward distance. UP closes the page if the drag exceeded 200 pixels, else restores the
   * height. With initH 100, a drag of 150 gives height 250 and snaps back; a drag of 250 closes.
   */
  View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // The height is read lazily here because in initId it was taken before layout.
      if (initH == 0) {
        initH = cityNowBack.getHeight();
      }
      if (lastY == 0) {
        float y = event.getY();
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            y_tmp1 = y;
            break;
          case MotionEvent.ACTION_UP:
            if (y_tmp2 > 200) {
              finish();
            } else {
              backLp.height = initH;
              cityNowBack.setLayoutParams(backLp);
            }
            break;
          case MotionEvent.ACTION_MOVE:
            y_tmp2 = y - y_tmp1;
            // Only downward moves are consumed; upward moves fall through so the ScrollView
            // scrolls normally.
            if (y_tmp2 > 0) {
              backLp.height = (int) (initH + y_tmp2);
              cityNowBack.setLayoutParams(backLp);
              return true;
            }
            break;
        }
      }
      // Returning false for DOWN and UP lets the ScrollView keep its own touch handling.
      return false;
    }
  };

  /**
   * The threshold is 150 design dp. Below it, a shown title is hidden. Above it, scrolling down
   * hides the title and scrolling up shows it: moving from 400 to 380 while hidden plays show.
   */
  ObservableScrollView.OnScrollListener scrollListener =
      new ObservableScrollView.OnScrollListener() {
        @Override
        public void onScroll(int scrollY) {
          if (scrollY < LocalDisplay.designedDP2px(150) && lastMove == 0) {
            titleView.startAnimation(hidden);
          } else if (scrollY > LocalDisplay.designedDP2px(150)){
            if (lastY < scrollY && lastMove == 0){
              titleView.startAnimation(hidden);
            } else if (lastY > scrollY && lastMove == 1){
              titleView.startAnimation(show);
            }
          }
          // lastY is updated on every call, both for the next direction check and for the touch
          // listener's top-of-page check.
          lastY = scrollY;
        }
      };

  /**
   * Adapts a LatLng to ILatLng for MapView.setCenter; latitude and longitude come from the wrapped
   * LatLng and the altitude is the one given.
   */
  public class CenterPoint implements ILatLng {
    private LatLng latLng = null;
    private double altitude = 0;

    public CenterPoint(LatLng latlng, double altitude) {
      this.latLng = latlng;
      this.altitude = altitude;
    }

    public double getLatitude() {
      return this.latLng.getLatitude();
    }

    public double getLongitude() {
      return this.latLng.getLongitude();
    }

    public double getAltitude() {
      return this.altitude;
    }
  }

  /** The failure view; a named class, so the fragment manager can re-create it on restore. */
  public static class ReloadFragment extends LoadFailedFragment {
    /**
     * Assumes the host activity is CityNowDetailActivity and reruns its request.
     */
    @Override
    public void reload() {
      ((CityNowDetailActivity) getActivity()).initData();
    }
  }
}
