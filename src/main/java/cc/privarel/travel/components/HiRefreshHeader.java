/*
 * A PtrFrameLayout pull-to-refresh header that draws a spinning circle, a balloon and a slogan
 * image in a fixed 110 dp strip, each centred on the screen width. An inner Drawable draws the
 * circle, and its animation, started when a refresh begins, moves a progress value from 0 to 1
 * that the inner Ring turns into a rotation. Redraws flow from the Ring through the drawable's
 * callback back to this view's invalidateDrawable. setPtrFrameLayout installs a hook that runs a
 * short redraw animation on refresh completion and resumes the hook when it ends.
 */
package cc.privarel.travel.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.util.ArrayList;

public class HiRefreshHeader extends View implements PtrUIHandler {

    private PtrFrameLayout mPtrFrameLayout;

    private MaterialProgressDrawable mDrawable;

    private Bitmap refreshImgText;
    private Bitmap refreshImgBallon;
    private Bitmap refreshImgCircle;
    private Rect textRect;
    private Rect ballonRect;
    private Rect circleRect;
    private Paint refreshPaint;

    /**
     * Transforms nothing; each frame only invalidates the view so that it redraws while the
     * completion hook runs.
     */
    private Animation mScaleAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            invalidate();
        }
    };

    public HiRefreshHeader(Context context) {
        super(context);
        initView();
    }

    public HiRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HiRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setPtrFrameLayout(PtrFrameLayout frameLayout) {

        // The frame layout runs this hook on refresh completion, and resume() in the animation's
        // end callback below lets the layout carry on.
        PtrUIHandlerHook mPtrUIHandlerHook = new PtrUIHandlerHook() {
            @Override
            public void run() {
                startAnimation(mScaleAnimation);
            }
        };

        mScaleAnimation.setDuration(200);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPtrUIHandlerHook.resume();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mPtrFrameLayout = frameLayout;
        mPtrFrameLayout.setRefreshCompleteHook(mPtrUIHandlerHook);
    }

    private void initView() {
        // The bitmaps are decoded once per view from the application's resources, and their sizes
        // fix the rectangles used to draw them at natural size.
        refreshImgText = BitmapFactory.decodeResource(HiApplication.privarel.getResources(), R.mipmap.home_activity_city_ptr_slogan);
        textRect = new Rect(0, 0, refreshImgText.getWidth(), refreshImgText.getHeight());

        refreshImgBallon = BitmapFactory.decodeResource(HiApplication.privarel.getResources(), R.mipmap.home_activity_city_ptr_s);
        ballonRect = new Rect(0, 0, refreshImgBallon.getWidth(), refreshImgBallon.getHeight());


        refreshImgCircle = BitmapFactory.decodeResource(HiApplication.privarel.getResources(), R.mipmap.home_activity_city_ptr_circle);
        circleRect = new Rect(0, 0, refreshImgCircle.getWidth(), refreshImgCircle.getHeight());

        refreshPaint = new Paint();
        refreshPaint.setDither(true);
        refreshPaint.setFilterBitmap(true);

        // The drawable reaches this view in two ways: through the parent reference to start
        // animations, and through setCallback to invalidate.
        mDrawable = new MaterialProgressDrawable(getContext(), this);
        mDrawable.setCallback(this);
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // Invalidation from the progress drawable, which is drawn by hand in onDraw, redraws the
        // whole view; any other drawable gets the default handling.
        if (dr == mDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly 110 dp whatever the parent asks, while the width spec passes
        // through unchanged.
        int heightSpec = MeasureSpec.makeMeasureSpec(LocalDisplay.dp2px(110), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int size = mDrawable.getIntrinsicHeight();
        int offsetTop = 0;
        // Bounds are anchored at the origin; onDraw places the drawable by translating the canvas
        // instead.
        mDrawable.setBounds(0, offsetTop, size, offsetTop + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        Rect rect = mDrawable.getBounds();

        // Centres on the screen width rather than this view's width, e.g. a 1080 px screen and a
        // 120 px circle give left = 480.
        int left = (LocalDisplay.SCREEN_WIDTH_PIXELS - refreshImgCircle.getWidth()) / 2;
        int top = 30;
        canvas.translate(left, top);
        mDrawable.draw(canvas);
        canvas.translate(-left, -top);

        // 气球与旋转圆圈使用相同的顶部偏移
        left = (LocalDisplay.SCREEN_WIDTH_PIXELS - refreshImgBallon.getWidth()) / 2;
        top = 30;
        canvas.translate(left, top);
        // Source and destination are the same rectangle at the origin, so the bitmap is drawn at
        // natural size at the translated point.
        canvas.drawBitmap(refreshImgBallon, ballonRect, ballonRect, refreshPaint);
        canvas.translate(-left, -top);


        left = (LocalDisplay.SCREEN_WIDTH_PIXELS - refreshImgText.getWidth()) / 2;
        // With a 120 px circle image the slogan starts at 174, which is 24 px below the circle's
        // bottom edge at 150.
        top = refreshImgCircle.getHeight() + 54;
        canvas.translate(left, top);
        canvas.drawBitmap(refreshImgText, textRect, textRect, refreshPaint);
        // Restoring also undoes this last translation, so no matching negative translate is
        // needed.
        canvas.restoreToCount(saveCount);
    }

    /**
     * setupAnimators halves this by integer division, so one full turn of the circle takes 666 ms.
     */
    private static final int ANIMATION_DURATION = 1333;
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private static final Interpolator EASE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        mDrawable.stop();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mDrawable.setAlpha(255);
        mDrawable.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mDrawable.stop();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Redraws only in the prepare status, while the header is pulled before a refresh starts.
        if (status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            invalidate();
        }
    }

    /**
     * Turns the circle bitmap once per start. Its progress is advanced by an Animation run on the
     * parent view, not by a timer of its own.
     */
    public class MaterialProgressDrawable extends Drawable implements Animatable {
        private final ArrayList<Animation> mAnimators = new ArrayList<Animation>();
        private View mParent;
        /**
         * Relays the Ring's invalidation requests to this drawable's own callback, which is the
         * header view.
         */
        private final Callback mCallback = new Callback() {

            @Override
            public void invalidateDrawable(Drawable d) {
                invalidateSelf();
            }

            @Override
            public void scheduleDrawable(Drawable d, Runnable what, long when) {
                scheduleSelf(what, when);
            }

            @Override
            public void unscheduleDrawable(Drawable d, Runnable what) {
                unscheduleSelf(what);
            }
        };
        private float mProgress;

        private float mRotation;


        private Animation mFinishAnimation;


        private final Ring mRing;

        public MaterialProgressDrawable(Context context, View parent) {
            mParent = parent;
            mRing = new Ring(mCallback);
            setupAnimators();
        }

        @Override
        public void draw(Canvas c) {
            final Rect bounds = getBounds();
            final int saveCount = c.save();
            c.rotate(mRotation, bounds.exactCenterX(), bounds.exactCenterY());
            mRing.draw(c);
            c.restoreToCount(saveCount);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isRunning() {
            final ArrayList<Animation> animators = mAnimators;
            final int N = animators.size();
            for (int i = 0; i < N; i++) {
                final Animation animator = animators.get(i);
                if (animator.hasStarted() && !animator.hasEnded()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void start() {
            // The animation runs on the header view, so its frames follow the view's drawing and
            // stop() ends it through clearAnimation.
            mParent.startAnimation(mFinishAnimation);
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public void stop() {
            // Clears whatever animation the parent view holds; mProgress keeps its last value.
            mParent.clearAnimation();
        }

        private void setupAnimators() {
            final Ring ring = mRing;
            Animation finishRingAnimation = new Animation() {
                @Override
                public void applyTransformation(float interpolatedTime, Transformation t) {
                    // Progress is linear, e.g. at 333 ms of 666 it is about 0.5, which is a half
                    // turn.
                    mProgress = interpolatedTime;
                    mRing.invalidateSelf();
                }
            };
            finishRingAnimation.setInterpolator(LINEAR_INTERPOLATOR);
            finishRingAnimation.setDuration(ANIMATION_DURATION / 2);
            mFinishAnimation = finishRingAnimation;
        }

        private class Ring {
            private float mDegree;

            private final Callback mRingCallback;

            public Ring(Callback callback) {
                mRingCallback = callback;
            }

            public void draw(Canvas frame) {
                int count = frame.save();
                // Maps progress to degrees, e.g. 0.25 gives 90, and rotates about the centre of
                // the circle bitmap.
                mDegree = mProgress * 360;
                frame.rotate(mDegree, refreshImgCircle.getWidth() / 2, refreshImgCircle.getHeight() / 2);
                frame.drawBitmap(refreshImgCircle, circleRect, circleRect, refreshPaint);
                frame.restoreToCount(count);
            }

            private void invalidateSelf() {
                // Passes null because the relay ignores its argument and always invalidates the
                // enclosing drawable.
                mRingCallback.invalidateDrawable(null);
            }
        }
    }
}
