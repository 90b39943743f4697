/*
 * Lists every available special option of a product as child item fragments, grouped by special
 * group. It then collapses the list to the first group's items, with a toggle that animates
 * between that height and the full height. Each child reports its measured height and calls
 * addDone. Once all children have reported and there are at least two groups, hidden computes both
 * heights and shrinks the container. show and hiddenAnimation swap the toggle's listener at the
 * end of each animation, and isChange blocks a second animation while one is running.
 */
package cc.privarel.travel.view.product.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.models.HTSpecialGroup;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class ProductCarSpecialFragment extends BaseFragment {
    private static final String PRODUCT_DATA = "product_data";

    public View view;

    public LinearLayout itemLl;

    /**
     * Collapsed height: the sum of the heights of the first group's items, computed in hidden.
     */
    public int minH;

    /**
     * Expanded height: the sum of the heights of all item fragments.
     */
    public int maxH;
    /**
     * True while an expand or collapse animation is running.
     */
    public boolean isChange;

    public TextView loadMore;

    public ProductDetailActivity activity;

    public LinearLayout.LayoutParams ll;

    /**
     * Child fragments in the order they were added; the first showItemNumber entries belong to the
     * first group that has codes.
     */
    public List<ProductCarSpecialItemFragment> items;
    public List<TextView> titleItems;
    /**
     * Number of children that have called addDone so far.
     */
    public int doneNum;

    private HTProductDataHolder productDataHolder;
    private List<HTSpecialGroup> specialGroupList;

    /**
     * How many items the first group with codes added; that many leading entries of items make up
     * the collapsed height.
     */
    private int showItemNumber = 0;

    /**
     * Passes the holder as a Serializable argument, so it comes back with the fragment's
     * arguments.
     */
    public static ProductCarSpecialFragment newInstance(HTProductDataHolder productDataHolder) {

        ProductCarSpecialFragment fragment = new ProductCarSpecialFragment();

        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_DATA, productDataHolder);
        fragment.setArguments(args);

        return fragment;
    }

    public ProductCarSpecialFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // Without arguments the holder stays null, and initView reads it unconditionally, so
            // newInstance is the way this fragment must be created.
            productDataHolder = (HTProductDataHolder)getArguments().getSerializable(PRODUCT_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.product_car_special_fragment, container, false);

        loadMore = (TextView)view.findViewById(R.id.load_more);
        activity = (ProductDetailActivity)getActivity();
        titleItems = new ArrayList<TextView>();
        items = new ArrayList<ProductCarSpecialItemFragment>();
        // The counters are reset on each view creation because the items are rebuilt below.
        doneNum = 0;
        showItemNumber = 0;
        itemLl = (LinearLayout) view.findViewById(R.id.item_ll);
        initView();

        return view;
    }

    private void initView() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Children left from an earlier view creation are removed in the same transaction, so
        // re-creating the view does not stack duplicates.
        if(fm.getFragments() != null) {
            for(Fragment old : fm.getFragments()) {
                if(old != null) {
                    fragmentTransaction.remove(old);
                }
            }
        }

        specialGroupList = productDataHolder.specialGroupList;

        boolean isFirstShowGroup = true;

        for(int i = 0; i < specialGroupList.size(); i++) {
            HTSpecialGroup specialGroup = specialGroupList.get(i);
            // Groups with null or empty codes are skipped and do not end the first group.
            if(specialGroup.codes != null && specialGroup.codes.size() > 0) {

                boolean needShowTitle = true;

                for(String code :specialGroup.codes) {

                    // specialMap must hold an entry for every group that has codes, because its
                    // lookup result is used without a null check; only codes present there produce
                    // an item.
                    if(productDataHolder.specialMap.get(specialGroup.group_id).containsKey(code)) {
                        HTSpecial special = productDataHolder.specialMap.get(specialGroup.group_id).get(code);
                        // The group title is copied onto the special so that the child item can
                        // show it.
                        special.special_group_title = specialGroup.title;

                        // Only the first matched code in a group carries the group title, so each
                        // group's heading appears once.
                        if(needShowTitle) {
                            special.showGroupTitle = true;
                        }

                        ProductCarSpecialItemFragment item = ProductCarSpecialItemFragment.newInstance(special);
                        fragmentTransaction.add(R.id.item_ll, item);

                        items.add(item);

                        // For example, if the first group with codes matches 2 of its 3 codes,
                        // showItemNumber becomes 2.
                        if(isFirstShowGroup) {
                            showItemNumber ++;
                        }

                        needShowTitle = false;
                    }

                }

                // Set even when no code matched, so a later group never counts toward the
                // collapsed height.
                isFirstShowGroup = false;
            }
        }

        // The transaction is committed even if the state was already saved; those changes are lost
        // if the fragment is restored.
        fragmentTransaction.commitAllowingStateLoss();

        // With fewer than two groups there is nothing to collapse, and hidden skips its work as
        // well.
        if(specialGroupList.size() < 2) {
            loadMore.setVisibility(View.GONE);
        }

        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show();
            }
        });
        // Kept so that hidden and the animations can change the container's height in place.
        ll = (LinearLayout.LayoutParams) itemLl.getLayoutParams();

    }

    public void addDone() {
        // Only the increment is locked, on this fragment; the check in hidden runs after the lock
        // is released.
        synchronized (this) {
            doneNum++;
        }

        hidden();
    }

    public void hidden() {
        // Runs only once every child has reported. For example, heights 100, 120 and 80 with
        // showItemNumber 1 give maxH 300 and minH 100, and the container is set to 100.
        if(doneNum >= items.size() && specialGroupList.size() > 1) {


            maxH = 0;
            for(ProductCarSpecialItemFragment itemFragment : items) {
                maxH += itemFragment.height;
            }

            minH = 0;
            for(int i = 0; i < showItemNumber; i++) {
                minH += items.get(i).height;
            }

            ll.height = minH;
            itemLl.setLayoutParams(ll);
        }
    }

    public void show() {
        if(!isChange) {
            // The height comes from the update listener below, which reads the animated fraction,
            // rather than from the named property.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "zhy", 0.0F, 1.0F);
            anim.setDuration(500);
            loadMore.setText("点击收起");
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float cVal = (Float) animation.getAnimatedValue();
                    // Linear interpolation: with minH 100 and maxH 300, a cVal of 0.5 gives a
                    // height of 200.
                    ll.height = (int) ((maxH - minH) * cVal) + minH;
                    itemLl.setLayoutParams(ll);
                    loadMore.setAlpha(cVal);
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isChange = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isChange = false;
                    // The next tap collapses the list; the listener is replaced only after the
                    // animation finishes.
                    loadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hiddenAnimation();
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();
        }
    }

    public void hiddenAnimation() {
        if(!isChange) {
            // Runs from 1 to 0, so the same formula shrinks the container from maxH back to minH.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "play", 1.0f, 0.0f);
            anim.setDuration(500);
            loadMore.setText("查看更多可选服务");
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float cVal = (Float) animation.getAnimatedValue();
                    ll.height = (int) ((maxH - minH) * cVal) + minH;
                    itemLl.setLayoutParams(ll);
                    loadMore.setAlpha(1.0F - cVal);
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isChange = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isChange = false;
                    // The next tap expands the list again, so the toggle alternates between the
                    // two animations.
                    loadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            show();
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();
        }
    }
}
