/*
 * Lists the special offers of one group as child item fragments and folds the list down to the
 * first two items behind a toggle that animates the container's height. Each child reports its
 * measured height through addDone, and only after every child has reported does hidden sum the
 * heights into maxH and collapse the container to minH. show and hiddenAnimation each run a 500 ms
 * animation that moves the height between minH and maxH, swap the toggle label, and rebind the
 * toggle to the opposite action when the animation ends. The creator must set specialGroup before
 * the view is built, and the host must be ProductDetailActivity.
 */
package cc.privarel.travel.view.product.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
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

public class ProductSpecialFragment extends BaseFragment {
    public View view;
    /**
     * Set by the creator before onCreateView; its group_id selects which specials are listed.
     */
    public HTSpecialGroup specialGroup;
    /**
     * Sum of all item heights once they are measured; this is the expanded height.
     */
    public int maxH;
    /**
     * Height of the first two items; this is the collapsed height.
     */
    public int minH;
    /**
     * Count of child items that have reported their height, compared with items.size() in hidden.
     */
    public int doneNum;
    /**
     * Layout params of itemLl, reused and changed on every height update.
     */
    public LinearLayout.LayoutParams ll;
    public LinearLayout itemLl;
    public List<ProductSpecialItemFragment> items;
    /**
     * Blocks a second animation from starting while one is running; it is set before start and
     * cleared in onAnimationEnd.
     */
    public boolean isChange;
    public ProductDetailActivity activity;
    public TextView loadMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_special_fragment, container, false);
        loadMore = (TextView) view.findViewById(R.id.load_more);
        activity = (ProductDetailActivity) getActivity();
        items = new ArrayList<>();
        doneNum = 0;
        itemLl = (LinearLayout) view.findViewById(R.id.item);
        initView();
        return view;
    }

    private void initView() {
        HTProductDataHolder data = activity.productDataHolder;
        // A null list hides the whole section; an empty list adds no children.
        List<HTSpecial> specialList = data.getSpecialListForGroupReadOnly(specialGroup.group_id);
        if (specialList != null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            for (HTSpecial special : specialList) {
                ProductSpecialItemFragment item = new ProductSpecialItemFragment();
                item.special = special;
                // Each special becomes a child fragment stacked in the item container, and all of
                // them are added in one transaction.
                fragmentTransaction.add(R.id.item, item);
                items.add(item);
            }
            // commitAllowingStateLoss lets the add go through even after the host's state has been
            // saved, and in that case the add is not kept on restore.
            fragmentTransaction.commitAllowingStateLoss();
            // With two or fewer specials there is nothing to fold, so the toggle is hidden, and
            // hidden never collapses the list.
            if (specialList.size() < 3) {
                loadMore.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
        // The first click expands the list; each animation then replaces this listener so that
        // clicks alternate.
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
        ll = (LinearLayout.LayoutParams) itemLl.getLayoutParams();
    }

    /**
     * Each child calls this once after its first layout. Only the increment is synchronized; the
     * check in hidden runs outside the lock.
     */
    public void addDone() {
        synchronized (this) {
            doneNum++;
        }
        hidden();
    }

    public void hidden() {
        // Acts only after the last child reports. For heights 100, 120 and 80, maxH becomes 300
        // and minH 220, and the container is set to 220.
        if (doneNum >= items.size()) {
            if (items.size() > 2) {
                for (ProductSpecialItemFragment item : items) {
                    maxH += item.height;
                }
                minH = items.get(0).height + items.get(1).height;
                ll.height = minH;
                itemLl.setLayoutParams(ll);
            }
        }
    }

    public void show() {
        if (!isChange) {
            ObjectAnimator anim = ObjectAnimator
                    .ofFloat(view, "zhy", 0.0f, 1.0f)
                    .setDuration(500);
            isChange = true;
            anim.start();
            loadMore.setText("点击收起");
            // This listener does the resizing from the animated fraction. At 0.5, with maxH 300
            // and minH 220, the height is 80 * 0.5 + 220 = 260.
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float cVal = (Float) animation.getAnimatedValue();
                    ll.height = (int) ((maxH - minH) * cVal) + minH;
                    itemLl.setLayoutParams(ll);
                    // The toggle fades in as the list expands.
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
                    // Rebinding at the end makes the next click collapse the list.
                    loadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
        }
    }

    public void hiddenAnimation() {
        if (!isChange) {
            ObjectAnimator anim = ObjectAnimator
                    .ofFloat(view, "play", 1.0f, 0.0f)
                    .setDuration(500);
            isChange = true;
            anim.start();
            loadMore.setText("展开更多");
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The fraction runs from 1 to 0 here, so the same formula shrinks the height
                    // back to minH.
                    float cVal = (Float) animation.getAnimatedValue();
                    ll.height = (int) ((maxH - minH) * cVal) + minH;
                    itemLl.setLayoutParams(ll);
                    // Because cVal falls from 1 to 0, the toggle's alpha rises from 0 to 1 during
                    // the collapse.
                    loadMore.setAlpha(1.0f - cVal);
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
                    // Rebinding at the end makes the next click expand the list again.
                    loadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
        }
    }
}
