package cc.privarel.travel.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;

import in.srain.cube.util.LocalDisplay;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the score stars: a strip of five stars, each in a 13dp square, green up to the score
 * (a fractional score fills that part of the next star) and light grey after it. Strips are kept
 * per score, as lists draw the same few scores again and again.
 */
public enum ScoreStarBMP {
    INSTANCE;

    private static final int STAR_COUNT = 5;
    private static final float STAR_DP = 13f;

    private final Map<Float, Bitmap> strips = new HashMap<Float, Bitmap>();

    public synchronized Bitmap getBitmap(float score) {
        float clamped = Math.max(0f, Math.min(STAR_COUNT, score));
        Bitmap strip = strips.get(clamped);
        if (strip == null) {
            strip = drawStrip(clamped);
            strips.put(clamped, strip);
        }
        return strip;
    }

    private Bitmap drawStrip(float score) {
        int cell = Math.max(1, LocalDisplay.dp2px(STAR_DP));
        int width = cell * STAR_COUNT;
        Bitmap bitmap = Bitmap.createBitmap(width, cell, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Path stars = new Path();
        for (int i = 0; i < STAR_COUNT; i++) {
            addStar(stars, cell * i + cell / 2f, cell / 2f, cell * 0.48f);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(HiApplication.getAppContext().getResources().getColor(R.color.ht_light_gray));
        canvas.drawPath(stars, paint);

        // The filled part is the same stars clipped at score cells from the left.
        canvas.save();
        canvas.clipRect(0, 0, cell * score, cell);
        paint.setColor(HiApplication.getAppContext().getResources().getColor(R.color.ht_green));
        canvas.drawPath(stars, paint);
        canvas.restore();
        return bitmap;
    }

    /**
     * Adds a five-pointed star with one point up, centred on (cx, cy) with outer radius r.
     */
    private static void addStar(Path path, float cx, float cy, float r) {
        // Inner radius of a regular star: r * sin(18deg) / sin(54deg).
        float inner = r * 0.381966f;
        for (int i = 0; i < 10; i++) {
            float radius = i % 2 == 0 ? r : inner;
            double angle = Math.toRadians(-90 + 36 * i);
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }
}
