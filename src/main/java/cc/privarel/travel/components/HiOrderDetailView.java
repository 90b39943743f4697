package cc.privarel.travel.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;

/**
 * Body of a voucher card: a white container with a thin line down its left and right sides, so
 * that bodies stacked under a HiOrderDetailTopView read as one card. Callers add the content.
 */
public class HiOrderDetailView extends RelativeLayout {

    private final Paint edgePaint = new Paint();

    public HiOrderDetailView(Context context) {
        super(context);
        init();
    }

    public HiOrderDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(getResources().getColor(R.color.ht_white));
        edgePaint.setColor(getResources().getColor(R.color.hi_order_detail_separator_line_color));
        edgePaint.setStrokeWidth(1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int right = getWidth() - 1;
        int bottom = getHeight();
        canvas.drawLine(0, 0, 0, bottom, edgePaint);
        canvas.drawLine(right, 0, right, bottom, edgePaint);
    }
}
