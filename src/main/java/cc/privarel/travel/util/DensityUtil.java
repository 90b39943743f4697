package cc.privarel.travel.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels with the display density of the context.
 */
public class DensityUtil {

    public static int dip2px(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
