package cc.privarel.travel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes local images no larger than needed.
 */
public class BitmapHelper {

    /**
     * Decodes the image file at localPath shrunk to fit inside maxWidth x maxHeight pixels,
     * keeping its proportions; a smaller image keeps its size. Returns null when the file cannot
     * be decoded.
     */
    public static Bitmap getimage(String localPath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            HTLog.e("BitmapHelper", "cannot decode " + localPath);
            return null;
        }

        // Decode at the largest power-of-two reduction that still covers the target size, then
        // scale the rest of the way.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(localPath, options);
        if (decoded == null) {
            HTLog.e("BitmapHelper", "cannot decode " + localPath);
            return null;
        }

        float scale = Math.min((float) maxWidth / decoded.getWidth(), (float) maxHeight / decoded.getHeight());
        if (scale >= 1f) {
            return decoded;
        }
        int width = Math.max(1, Math.round(decoded.getWidth() * scale));
        int height = Math.max(1, Math.round(decoded.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }
}
