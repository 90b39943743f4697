/*
 * Shows one city in two swipeable tabs, a product group list and a city-now page, under a tab bar
 * that slides out of view as the user scrolls down and back as they scroll up. Both fragments get
 * the same argument bundle holding the city. Both also report scroll offsets to one shared
 * listener, which drags the tab bar and its shadow by each scroll delta and restarts a 300 ms
 * timer. When scrolling pauses, that timer calls showMiniTab, which snaps the bar fully shown or
 * fully hidden from the last offset and direction.
 */
package cc.privarel.travel.view.city.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.view.city.fragment.CityNowFragment;
import cc.privarel.travel.view.city.fragment.ProductGroupListFragment;
import cc.privarel.travel.view.search.SearchActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

public class CityActivityWithCityNow extends BaseActivity {

    private TextView cityNameCn;
    private TextView cityNameEn;
    /**
     * Passed as the arguments of both fragments, holding the city under the key "city".
     */
    private Bundle dataBundle = new Bundle();
    private ViewPager vp;
    private LinearLayout tabLl;
    private CityNowFragment cityNowFragment;
    private ProductGroupListFragment productGroupListFragment;
    private CityTabFragmentAdapter cityTabFragmentAdapter;
    private HTDestination city;
    private List<Fragment> tabFragmentList = new ArrayList<Fragment>();
    private RelativeLayout back;
    private TextView bestChoice;
    private TextView cityNow;
    private View floatView;
    /**
     * Scroll offset from the previous onScroll call; its difference to the new offset gives the
     * drag distance and direction, and showMiniTab reads it once scrolling stops.
     */
    private int lastY;
    private int position_1;
    private int position_2;
    private RelativeLayout tabRl;
    private ImageView shadow;
    /**
     * True when the last non-zero scroll delta moved back toward the top of the content;
     * showMiniTab uses it to decide whether the bar reappears.
     */
    private Boolean up = false;
    private Boolean scrolling = false;
    /**
     * Resting Y of the tab bar, then the shadow's Y under the shown bar and its Y when the bar is
     * hidden (equal to tabY).
     */
    private float tabY;
    private float shadow1;
    private float shadow2;
    private RelativeLayout searchbtn;
    private ImageView imageSearch;

    /**
     * Moves the bar by the scroll delta, kept at or above tabY and with Y never over 100 dp.
     * Example with tabY 200 and height 80: going from offset 0 to 30 gives scr -30, so the bar
     * moves from 200 to 170; a later downward step while the bar is above 120 pins it at 120.
     */
    ObservableScrollView.OnScrollListener scrollListener = new ObservableScrollView.OnScrollListener() {

        @Override
        public void onScroll(int scrollY) {
            // Negative (overscroll) offsets are ignored, so they neither move the bar nor update
            // lastY.
            if (scrollY < 0) return;
            scrolling = true;
            int height = tabRl.getHeight();
            // -999 marks positions not yet captured from the laid-out views
            if (tabY == -999) {
                tabY = tabRl.getY();
            }
            if (shadow1 == -999) {
                shadow1 = shadow.getY();
            }
            if (shadow2 == -999) {
                shadow2 = tabY;
            }
            // Positive when the content scrolled back toward its top, negative when it scrolled
            // further down; zero keeps the previous direction.
            int scr = lastY - scrollY;
            if (scr < 0) {
                up = false;
            } else if (scr > 0) {
                up = true;
            }
            if (scrollY >= 0) {
                // The bar may be pushed at most its own height above its resting Y; otherwise it
                // follows the delta while at or above tabY.
                if (scr < 0 && tabRl.getY() < (tabY - height)) {
                    tabRl.setY((tabY - height));
                } else if (tabRl.getY() <= tabY) {
                    tabRl.setY(tabRl.getY() + scr);
                } else {
                    tabRl.setY(tabY);
                }
            }
            if (tabRl.getY() > tabY) {
                tabRl.setY(tabY);
            }
            if (scrollY >= 0) {
                // While the bar sits between 10 dp and its resting Y, the shadow hangs 2 px over
                // the bar's bottom edge; otherwise it returns to tabY.
                if (tabRl.getY() <= tabY && tabRl.getY() >= LocalDisplay.designedDP2px(10)) {
                    shadow.setY((tabRl.getY() + height - 2));
                } else {
                    shadow.setY(tabY);
                }
            }
            if (tabRl.getY() > LocalDisplay.designedDP2px(100)) {
                tabRl.setY(LocalDisplay.designedDP2px(100));
            }
            // Each scroll event cancels the pending snap and reschedules it, so showMiniTab runs
            // only after 300 ms pass without a scroll.
            handler.removeCallbacks(timerRun);
            handler.postDelayed(timerRun, 300);
            // Stored after all positioning so the next event measures its delta from this offset.
            lastY = scrollY;
        }

    };
    /**
     * Built while the activity is constructed on the main thread, so the delayed snap runs on the
     * UI thread.
     */
    private Handler handler = new Handler();
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            showMiniTab();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_show, R.anim.activity_hidden);
        setContentView(R.layout.city_activity_with_city_now);
        setTheme(android.R.style.Theme_NoTitleBar);
        // The intent must carry an HTDestination under "city"; initData and both search clicks
        // dereference it.
        city = (HTDestination) getIntent().getSerializableExtra("city");
        dataBundle.putSerializable("city", city);
        // Order matters: initId creates the views and fragments that the adapter in initViewPager
        // returns and that listener() wires up.
        initId();
        initViewPager();
        initData();
        listener();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so closing uses the same animation pair as opening.
        this.overridePendingTransition(R.anim.activity_show, R.anim.activity_hidden);
    }

    private void initId() {
        cityNameCn = (TextView) findViewById(R.id.city_name);
        vp = (ViewPager) findViewById(R.id.view_pager);
        tabLl = (LinearLayout) findViewById(R.id.tab_ll);
        cityNowFragment = new CityNowFragment();
        cityNowFragment.setArguments(dataBundle);
        // Both fragments share this listener, so scrolling in either tab moves the one tab bar.
        cityNowFragment.listener = scrollListener;
        productGroupListFragment = new ProductGroupListFragment();
        productGroupListFragment.listener = scrollListener;
        productGroupListFragment.setArguments(dataBundle);

        back = (RelativeLayout) findViewById(R.id.back_btn);

        bestChoice = (TextView) findViewById(R.id.best_choice);
        cityNow = (TextView) findViewById(R.id.city_now);
        floatView = findViewById(R.id.float_view);
        // Indicator offsets under the two labels: at 1080 px width, position_1 is 1080/4 - 6 = 264
        // and position_2 is 270*3 - 6 = 804.
        position_1 = LocalDisplay.SCREEN_WIDTH_PIXELS / 4 - 6;
        position_2 = LocalDisplay.SCREEN_WIDTH_PIXELS / 4 * 3 - 6;

        tabRl = (RelativeLayout) findViewById(R.id.tab_rl);
        floatView.setTranslationX(position_1);
        shadow = (ImageView) findViewById(R.id.shadow);
        imageSearch = (ImageView) findViewById(R.id.image_search);
        searchbtn = (RelativeLayout) findViewById(R.id.search_btn);

        // Real Y values exist only after layout, so the first onScroll fills these in.
        tabY = -999;
        shadow1 = -999;
        shadow2 = -999;
    }

    private void initViewPager() {
        cityTabFragmentAdapter = new CityTabFragmentAdapter(getSupportFragmentManager());
        vp.setAdapter(cityTabFragmentAdapter);
        // The page-change listener is attached later in listener(), so the initial label styling
        // for page 0 is applied here.
        vp.setCurrentItem(0);
        bestChoice.setTextColor(Color.parseColor("#000000"));
        bestChoice.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

    }

    private void initData() {
        cityNameCn.setText(city.cn_name);
    }

    private void listener() {
        imageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(CityActivityWithCityNow.this, SearchActivity.class);
                Bundle extras = new Bundle();
                // The cast requires city.top_search to be an ArrayList at runtime; SearchActivity
                // receives it under "top_search" along with the city code.
                extras.putStringArrayList("top_search", (ArrayList<String>) city.top_search);
                extras.putString("city_code", city.code);
                searchIntent.putExtras(extras);
                startActivity(searchIntent);
            }
        });
        searchbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(CityActivityWithCityNow.this, SearchActivity.class);
                Bundle extras = new Bundle();
                extras.putStringArrayList("top_search", (ArrayList<String>) city.top_search);
                extras.putString("city_code", city.code);
                searchIntent.putExtras(extras);
                startActivity(searchIntent);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bestChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vp.setCurrentItem(0);
            }
        });
        cityNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vp.setCurrentItem(1);
            }
        });
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A zero pixel offset means the pager rests on a page, so the indicator stays put.
                if (positionOffsetPixels == 0) {
                    return;
                }
                switch (position) {
                    case 0:
                        // With two pages every drag between them reports position 0; at offset 0.5
                        // and the numbers above the indicator sits at 540*0.5 + 264 = 534.
                        floatView.setTranslationX((position_2 - position_1) * positionOffset + position_1);
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Greys both labels first so only the selected one ends up black and bold.
                resetText();
                switch (position) {
                    case 0:
                        bestChoice.setTextColor(Color.parseColor("#000000"));
                        bestChoice.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        break;
                    case 1:
                        cityNow.setTextColor(Color.parseColor("#000000"));
                        cityNow.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void resetText() {
        cityNow.setTextColor(Color.parseColor("#666666"));
        cityNow.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        bestChoice.setTextColor(Color.parseColor("#666666"));
        bestChoice.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }


    /**
     * Snap after scrolling stops: at offset 0 the bar returns to its laid-out position; beyond one
     * bar height it returns there if the last move was upward and is shifted up by its height
     * otherwise; offsets from 1 up to the height leave it where onScroll put it.
     */
    public void showMiniTab() {
        if (lastY == 0) {
            tabRl.setTranslationY(0);
            shadow.setY(shadow1 - 1);
        } else if (lastY > (tabRl.getHeight())) {
            if (up) {
                tabRl.setTranslationY(0);
                shadow.setY(shadow1 - 1);
            } else {
                tabRl.setTranslationY(0 - tabRl.getHeight());
                shadow.setY(shadow2 - 1);
            }

        }
    }

    /**
     * Hands out the two fragments built in initId; FragmentPagerAdapter calls getItem only when no
     * fragment is attached for that position yet.
     */
    private class CityTabFragmentAdapter extends FragmentPagerAdapter {

        public CityTabFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return productGroupListFragment;
                case 1:
                    return cityNowFragment;
                // getCount is 2, so the pager never asks for this branch.
                default:
                    return cityNowFragment;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages never move, so a data-set change keeps the existing fragments instead of
            // rebuilding them.
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
