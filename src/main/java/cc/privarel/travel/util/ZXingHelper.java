/*
 * Turns a string into a black-on-white QR or CODE_128 bitmap with ZXing's MultiFormatWriter. Both
 * public methods hand off to create. When displayCode is set, create first takes one caption
 * line's height out of the requested height. It then encodes, copies the BitMatrix into ARGB
 * pixels, and either returns that code bitmap as is or paints it onto a white canvas with the text
 * centred beneath it. Every member is static and no state is kept between calls.
 */
package cc.privarel.travel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws voucher codes: QR codes and CODE_128 barcodes, black on white, width x height pixels.
 * With displayCode the encoded text is also printed under the code, inside the same size.
 */
public class ZXingHelper {

    private static final String TAG = "ZXingHelper";
    /**
     * Caption size in sp, turned into pixels with the display metrics, so the space kept for the
     * caption grows with the screen's font scale and density.
     */
    private static final float TEXT_SP = 14f;

    public static Bitmap createQRCode(Context context, String content, int width, int height, boolean displayCode) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // One module of quiet zone around the QR symbol, instead of the writer's default.
        hints.put(EncodeHintType.MARGIN, 1);
        return create(context, content, BarcodeFormat.QR_CODE, width, height, displayCode, hints);
    }

    public static Bitmap creatBarcode(Context context, String content, int width, int height, boolean displayCode) {
        // Null hints leave the barcode's character set and margin to the writer's defaults.
        return create(context, content, BarcodeFormat.CODE_128, width, height, displayCode, null);
    }

    /**
     * Returns null (and logs why) when the content cannot be encoded in the format.
     */
    private static Bitmap create(Context context, String content, BarcodeFormat format, int width, int height,
                                 boolean displayCode, Map<EncodeHintType, Object> hints) {
        Paint textPaint = null;
        int codeHeight = height;
        if (displayCode) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SP,
                    context.getResources().getDisplayMetrics()));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so descent minus ascent is the full line height. For example,
            // ascent -38.2 and descent 10.1 give 48.3, rounded up to 49, so a height of 300 leaves
            // 251 for the code. Math.max keeps at least one row when the caption alone would fill
            // the height.
            codeHeight = Math.max(1, height - (int) Math.ceil(metrics.descent - metrics.ascent));
        }

        BitMatrix matrix;
        try {
            // Both kinds of encoding failure end in the same logged null return.
            matrix = new MultiFormatWriter().encode(content, format, width, codeHeight, hints);
        } catch (WriterException | IllegalArgumentException e) {
            HTLog.e(TAG, "cannot encode " + format + ": " + e.getMessage());
            return null;
        }

        // The writer may return a larger matrix than asked for when the code needs the room.
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // Row-major layout, index y * width + x, which is the order Bitmap.createBitmap(int[],
        // ...) reads.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap code = Bitmap.createBitmap(pixels, matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        if (!displayCode) {
            return code;
        }

        // Uses whichever is wider, the requested width or the matrix, so a matrix that grew is
        // never clipped.
        int bitmapWidth = Math.max(width, matrixWidth);
        // The caption's height goes under the matrix's real height, so a matrix taller than asked
        // makes the result taller than the requested height.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, matrixHeight + (height - codeHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The code is centred horizontally, and its bitmap is recycled once its pixels have been
        // drawn onto the canvas.
        canvas.drawBitmap(code, (bitmapWidth - matrixWidth) / 2f, 0, null);
        code.recycle();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Drawing the baseline at matrixHeight minus ascent puts the top of the text right under
        // the code. With 251 and -38.2 the baseline is at 289.2 and the descent ends near 299.3,
        // inside 300. textPaint is set here because displayCode is true.
        canvas.drawText(content, bitmapWidth / 2f, matrixHeight - metrics.ascent, textPaint);
        return bitmap;
    }
}
