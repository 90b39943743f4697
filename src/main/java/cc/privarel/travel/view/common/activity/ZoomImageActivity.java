package cc.privarel.travel.view.common.activity;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.TouchImageView;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.util.HtVolleyImageCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Full-screen zoomable view of one chat image: a received or robot image by its remote "url", or
 * an image the user sent by its local file path in "bitmap". A tap closes it.
 */
public class ZoomImageActivity extends BaseActivity {

    public TouchImageView image;
    private GestureDetector tapDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = new TouchImageView(this);
        image.setBackgroundColor(Color.BLACK);
        setContentView(image);

        String url = getIntent().getStringExtra("url");
        String path = getIntent().getStringExtra("bitmap");
        if (url != null) {
            ImageLoader imageLoader = new ImageLoader(VolleyUtil.getRequestQueue(), HtVolleyImageCache.getInstance());
            imageLoader.get(url, ImageLoader.getImageListener(image, R.mipmap.placeholder, R.mipmap.placeholder));
        } else if (path != null) {
            // A photo from the camera can be far larger than the screen, so it is decoded at the
            // largest power-of-two reduction that still covers the screen.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= metrics.widthPixels
                    && options.outHeight / (options.inSampleSize * 2) >= metrics.heightPixels) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            image.setImageBitmap(BitmapFactory.decodeFile(path, options));
        }

        // The image view takes every touch for zooming and panning, so taps are picked out of the
        // touches before they reach it.
        tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                finish();
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
