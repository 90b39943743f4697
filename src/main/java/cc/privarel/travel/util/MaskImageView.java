package cc.privarel.travel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import cc.privarel.travel.R;

/**
 * Cuts images into the shape of a mask drawable (the chat balloons): the result keeps the image
 * only where the mask is opaque and is transparent elsewhere.
 */
public class MaskImageView {

    public static Bitmap createMaskBitmap(Context context, Bitmap src, int maskResId, int width, int height) {
        return createMaskBitmap(context, src, maskResId, width, height, width, height);
    }

    /**
     * Returns a maskWidth x maskHeight bitmap of the mask, with src scaled to width x height
     * drawn into it from the top left; where the mask reaches past the image (a taller card) the
     * mask's own colour shows. Without src (the image has not arrived yet) the image area is
     * light grey, so a placeholder of the right shape shows.
     */
    public static Bitmap createMaskBitmap(Context context, Bitmap src, int maskResId, int width, int height,
                                          int maskWidth, int maskHeight) {
        Bitmap result = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Drawable mask = context.getResources().getDrawable(maskResId);
        mask.setBounds(0, 0, maskWidth, maskHeight);
        mask.draw(canvas);

        // SRC_IN keeps what is drawn now only where the mask already is.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (src == null) {
            paint.setColor(context.getResources().getColor(R.color.ht_light_gray));
            canvas.drawRect(0, 0, width, height, paint);
        } else {
            Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
            canvas.drawBitmap(scaled, 0, 0, paint);
            if (scaled != src) {
                scaled.recycle();
            }
        }
        return result;
    }
}
