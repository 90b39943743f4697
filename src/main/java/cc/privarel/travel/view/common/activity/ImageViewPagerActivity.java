/*
 * Shows a full-screen, swipeable gallery of images whose URLs come from the launching intent under
 * "images", opening at the page given by "initNum". onCreate first builds one dot per URL, then
 * installs a pager adapter that creates a zoomable image view per page and loads it through
 * Volley, plus a page listener that recolours the dots. The URL list and the dot list share
 * indices, so dot j always stands for page j.
 */
package cc.privarel.travel.view.common.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.ExtendedViewPager;
import cc.privarel.travel.components.TouchImageView;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.util.HtVolleyImageCache;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

//大图浏览界面
public class ImageViewPagerActivity extends BaseActivity {

    public ExtendedViewPager viewPager;
    public ArrayList<String> urls;
    public LinearLayout dotsLl;
    public ArrayList<ImageView> dotList = new ArrayList<ImageView>();
    /**
     * Page to open first; read from the intent with 0 as the default and applied only after the
     * adapter is set.
     */
    public int initNum = 0;    //记录初始化图片位置的数字


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browse);

        overridePendingTransition(R.anim.activity_show_middle,R.anim.activity_hidden_middle);

        urls = new ArrayList<>();

        // The adapter reads this list for both getCount and instantiateItem, so its order is the
        // page order.
        urls = getIntent().getStringArrayListExtra("images");
        initNum = getIntent().getIntExtra("initNum",0);
        dotsLl = (LinearLayout) findViewById(R.id.dots_ll);

        /**
         * 初始化滑动小圆点
         */
        for(int i = 0;i < urls.size();i++){
            ImageView img = new ImageView(this);
            // Only dot 0 starts checked even when initNum is not 0; the setCurrentItem call at the
            // end fires onPageSelected, which moves the check to the right dot.
            if(i == 0){
                img.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
            }else{
                img.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
            }
            // Padding is in pixels: 8 on each side gives a 16 px gap between neighbouring dots.
            img.setPadding(8,0,8,0);
            dotList.add(img);
            dotsLl.addView(img);
        }

        viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new TouchImageAdapter());
        // The listener is attached before setCurrentItem so that the initial jump also updates the
        // dots.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            //滑动时小圆点改变
            @Override
            public void onPageSelected(int i) {
                // Checks only the dot whose index equals the new page; selecting page 2 of 4
                // leaves dots 0, 1 and 3 unchecked.
                for(int j = 0;j < dotList.size();j++){
                    ImageView img = dotList.get(j);
                    if(j == i){
                        img.setImageDrawable(getResources().getDrawable(R.mipmap.dot_check));
                    }else{
                        img.setImageDrawable(getResources().getDrawable(R.mipmap.dot_uncheck));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager.setCurrentItem(initNum);
    }

    @Override
    public void finish() {
        super.finish();
        // Reuses the transition pair from onCreate; it runs after super.finish() so that it
        // applies to the closing animation.
        overridePendingTransition(R.anim.activity_show_middle,R.anim.activity_hidden_middle);
    }

    /**
     * 图片适配器
     */
    private class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            TouchImageView img = new TouchImageView(container.getContext());
            String url = urls.get(position);
            // Each page builds its own ImageLoader, but all pages share the request queue from
            // VolleyUtil; the listener shows the placeholder while loading and also on error.
            ImageLoader imageLoader = new ImageLoader(VolleyUtil.getRequestQueue(), new HtVolleyImageCache());
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(img,R.mipmap.placeholder,R.mipmap.placeholder);
            imageLoader.get(url,listener);
            // The page view fills the pager, and the view itself is returned as the page key that
            // isViewFromObject compares by identity.
            container.addView(img,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Nothing is kept after removal, so revisiting a page builds a new view and requests
            // its image again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
