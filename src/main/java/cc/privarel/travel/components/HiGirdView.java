package cc.privarel.travel.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that does not scroll by itself: it is as tall as all of its rows, so it can sit inside
 * a ScrollView or a list and show every cell.
 */
public class HiGirdView extends GridView {

    public HiGirdView(Context context) {
        super(context);
    }

    public HiGirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HiGirdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec can carry makes GridView measure all rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
