package cc.privarel.travel.components;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * LinearLayoutManager whose RecyclerView wraps all of its items: a side the parent does not fix
 * is measured as the sum (along the orientation) or the largest (across it) of the items, so a
 * list inside a scroll view shows every row instead of an empty or clipped box.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    private final int[] itemSize = new int[2];

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = 0;
        int height = 0;
        int count = state.getItemCount();
        for (int i = 0; i < count; i++) {
            measureItem(recycler, i, widthSpec, heightSpec);
            if (getOrientation() == VERTICAL) {
                height += itemSize[1];
                width = Math.max(width, itemSize[0]);
            } else {
                width += itemSize[0];
                height = Math.max(height, itemSize[1]);
            }
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
            width = View.MeasureSpec.getSize(widthSpec);
        }
        if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
            height = View.MeasureSpec.getSize(heightSpec);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Measures the item at position with the parent's spec across the orientation and no limit
     * along it, and stores its size with margins in itemSize.
     */
    private void measureItem(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec) {
        View view = recycler.getViewForPosition(position);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int unlimited = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int horizontalUsed = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin;
        int verticalUsed = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin;
        int childWidthSpec;
        int childHeightSpec;
        if (getOrientation() == VERTICAL) {
            childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalUsed, lp.width);
            childHeightSpec = ViewGroup.getChildMeasureSpec(unlimited, verticalUsed, lp.height);
        } else {
            childWidthSpec = ViewGroup.getChildMeasureSpec(unlimited, horizontalUsed, lp.width);
            childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, verticalUsed, lp.height);
        }
        view.measure(childWidthSpec, childHeightSpec);
        itemSize[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        itemSize[1] = view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        recycler.recycleView(view);
    }
}
