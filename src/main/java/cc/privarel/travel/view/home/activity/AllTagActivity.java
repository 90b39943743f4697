/*
 * Sets up a screen from the home_activity_all_tag layout that opens with the dialog animation. Its
 * window spans the full screen width and the parent's height and is anchored to the bottom edge.
 * The fields hold date, map, title-bar and touch-position state for the layout's views. onCreate
 * reads the launching intent but fills in none of these fields.
 */
package cc.privarel.travel.view.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;

import com.mapbox.mapboxsdk.views.MapView;
import com.umeng.socialize.controller.UMSocialService;

import in.srain.cube.util.LocalDisplay;

import java.util.Date;

public class AllTagActivity extends BaseActivity {

    private  Date dateStart;           //Date类型，出发时间
    private Date dateEnd;            //Date类型，结束时间(当选完出发时间后自动生成）
    private HtCityNowActivity cityNow;//当前选完的当天活动
    private LoadFailedFragment loadFailedFragment;//加载失败页面
    private ObservableScrollView sv;  //scrollview
    private RelativeLayout back;       //tittle栏返回键
    private ImageView cal;             //日期栏的日历图标
    private LinearLayout calenday;      //日期栏的布局
    private LinearLayout info;          //目的地信息
    private MapView map;   //地图
    private RelativeLayout ca;   //黑色的选择目的地框框
    private RelativeLayout moreInfo;
    private View mapBlock;//地图的黑色透明的遮罩层
    private View line;//地图上面和标题下面的间隔横线
    private RelativeLayout mapTitle;//地图上面的有箭头的选择按钮与信息
    private View cityNowBack;//地图右侧选择目的地的滚动框

    private RelativeLayout.LayoutParams lp1;//控制tittle栏的长度
    private int initH;              //控制mapView的高度
    private TextView mapTitleText;//map tittle text
    private RelativeLayout mapView;//map view on relative layout;
    private LinearLayout.LayoutParams backLp;
    private RelativeLayout.LayoutParams lp2;
    private RelativeLayout titleView;
    private int lastY ;// 最后一次触摸的Y坐标
    private int lastMove;//最后一次触摸的变化量
    private float y_tmp1,y_tmp2;//记录最新的两次触摸的位置的Y轴分量，用于判断触摸事件的上滑或下滑

    private RelativeLayout titleBackBtn;

    private Animation show,hidden;//设置地图右侧选择目的地的滑出和划入动画

    private UMSocialService mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设定进入和退出的动画样式
        overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
        setContentView(R.layout.home_activity_all_tag);
        // The width is set to the screen width in pixels and the height to match the parent.
        // Together with BOTTOM gravity, the window covers the screen from its lower edge up.
        getWindow().setLayout(LocalDisplay.SCREEN_WIDTH_PIXELS,ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);

        // The intent is fetched here, but none of its extras are read yet.
        Intent intent  = getIntent();



    }
}
