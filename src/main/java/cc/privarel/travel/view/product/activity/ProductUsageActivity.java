/*
 * Shows a product's usage text, as plain text or as HTML, with a list of locations below it that
 * can be collapsed to two entries and expanded again. onCreate reads the title and content from
 * the intent, takes the location list from DataProvider's shared store, and adds one
 * OrderLocationFragment per entry. initHeight turns the row heights in the public heightList into
 * a collapsed height and a full height. showAllLocation and hideAllLocation animate between those
 * two heights and swap more_tv's click listener, so each tap toggles the list.
 */
package cc.privarel.travel.view.product.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HiHtmlTagHandler;
import cc.privarel.travel.models.HTLandinfo;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.order.fragment.OrderLocationFragment;

import java.util.ArrayList;
import java.util.List;

public class ProductUsageActivity extends BaseActivity {
    public static final String EXTRA_PLAIN_TEXT = "plain_text";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "cotent";
    /**
     * Ensures initHeight collapses the list only once.
     */
    private boolean isFirst=true;
    /**
     * Sum of all row heights in heightList, used as the expanded height.
     */
    private int totalHeight;
    private TextView wv;
    private TextView title;
    /**
     * Sum of the first two row heights, used as the collapsed height.
     */
    private int towHeight;
    private TextView more_tv;
    private ArrayList<OrderLocationFragment> locationItemList;
    private LinearLayout location_list_ll;
    public List<HTLandinfo> land_info_list;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Row heights read by initHeight, in the same order as the location list.
     */
    public ArrayList<Integer> heightList = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_usage_activity);
        setTheme(android.R.style.Theme_NoTitleBar);
        Intent extras = getIntent();
        boolean isPlainText = extras.getBooleanExtra(EXTRA_PLAIN_TEXT, false);
        String web_title = (String) extras.getSerializableExtra(EXTRA_TITLE);
        String content = (String) extras.getSerializableExtra(EXTRA_CONTENT);
        ViewHelper.changeTitle(web_title, this);
        more_tv = (TextView) findViewById(R.id.more_tv);
        wv = (TextView) findViewById(R.id.text_view);

        // Plain text is shown as is. Otherwise the content is parsed as HTML, with
        // HiHtmlTagHandler handling tags that Html does not support itself.
        if (isPlainText) {
            wv.setText(content);
        } else {
            wv.setText(Html.fromHtml(content, null, new HiHtmlTagHandler()));
        }
        // Comes through DataProvider rather than the intent. When it is null or empty, the whole
        // location section is hidden.
        land_info_list = (List<HTLandinfo>) DataProvider.getInstance().get("land_info_list");
        LinearLayout location_item_ll = (LinearLayout) findViewById(R.id.location_item_ll);
        location_list_ll = (LinearLayout) findViewById(R.id.location_list_ll);
        if (land_info_list != null && land_info_list.size() > 0) {
            locationItemList = new ArrayList<OrderLocationFragment>();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            location_item_ll.setVisibility(View.VISIBLE);
            for (HTLandinfo landinfo : land_info_list) {
                OrderLocationFragment orderLocationFragment = OrderLocationFragment.newInstance(landinfo);
                fragmentTransaction.add(R.id.location_list_ll, orderLocationFragment);
                locationItemList.add(orderLocationFragment);
            }
            // All location fragments are added in one transaction, so they appear in list order.
            fragmentTransaction.commit();

        } else {

            location_item_ll.setVisibility(View.GONE);
        }
        // The expand control is offered only when there are more than two locations, which matches
        // the two-row collapsed height.
        if (land_info_list != null && land_info_list.size() > 2) {
            more_tv.setVisibility(View.VISIBLE);

            more_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllLocation();
                }
            });

        } else {
            more_tv.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Acts only once heightList holds more than two heights. It adds the first two heights to
     * towHeight and all of them to totalHeight, so heights 100, 120 and 80 give 220 and 300. Both
     * fields are added to on every such call, not reset. On the first such call, it also sets the
     * list container to the collapsed height.
     */
    public void initHeight() {

        if (heightList.size() > 2) {
            for (int i = 0; i < heightList.size(); i++) {
                if (i < 2) {
                    towHeight += heightList.get(i);
                }
                totalHeight += heightList.get(i);
            }
        }
        if (isFirst && heightList.size() > 2) {
            isFirst = false;

            layoutParams = (LinearLayout.LayoutParams) location_list_ll.getLayoutParams();
            layoutParams.height = towHeight;
            location_list_ll.setLayoutParams(layoutParams);
        }
    }

    private void showAllLocation() {
        layoutParams=(LinearLayout.LayoutParams)location_list_ll.getLayoutParams();
        more_tv.setText("收起");
        // The fade-in on more_tv also drives the progress: its animated alpha, from 0 to 1, sets
        // how far the list has grown.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(more_tv, "alpha", 0f, 1f);
        objectAnimator.setDuration(500);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                // Interpolates from the collapsed height to the full height. With 220 and 300, a
                // value of 0.5 gives a height of 260.
                layoutParams.height = (int) (towHeight + (totalHeight - towHeight) * cVal);
                location_list_ll.setLayoutParams(layoutParams);
            }
        });
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Clicks are ignored while the animation runs. The end listener then rebinds the
                // button to collapse, so taps alternate between the two methods.
                more_tv.setOnClickListener(null);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                more_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideAllLocation();
                    }
                });
            }
        });
        objectAnimator.start();
    }

    private void hideAllLocation() {
        layoutParams=(LinearLayout.LayoutParams)location_list_ll.getLayoutParams();
        more_tv.setText("查看所有兑换地点 ");
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(more_tv, "alpha", 0f, 1f);
        objectAnimator.setDuration(500);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                // Runs the same range in reverse: at value 0 the list is at full height, and at 1
                // it is back to the two-row height.
                layoutParams.height = (int) (totalHeight - (totalHeight - towHeight) * cVal);
                location_list_ll.setLayoutParams(layoutParams);
            }
        });
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // As when expanding, clicks are ignored until the end listener rebinds the button
                // to expand.
                more_tv.setOnClickListener(null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                more_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAllLocation();
                    }
                });
            }
        });
        objectAnimator.start();
    }
}
