/*
 * Stand-in for android-pdfview's PDFView (com.joanzapata.pdfview.PDFView), which cannot be had for
 * this build; there is no PDF renderer here. It reads the document on a worker thread and counts
 * its pages by their page objects ("/Type /Page", not "/Pages"); then, on the main thread, it
 * tells the load listener the count and shows the default page. It draws the current page as a
 * blank sheet numbered "page / count" (and, with the minimap on, a strip marking the position in
 * the document); with swipe on, a horizontal fling turns the page. Every page shown is reported
 * to the page-change listener (pages counted from 1).
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint sheetPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    private int pageCount;
    private int currentPage;
    private boolean showMinimap;
    private boolean swipeEnabled;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sheetPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return swipeEnabled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!swipeEnabled || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                showPage(velocityX < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Settings for one document, applied by load(). */
    public class Configurator {

        private final File file;
        private int defaultPage;
        private boolean minimap;
        private boolean swipe = true;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener pageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            this.minimap = showMinimap;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.swipe = enableSwipe;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.pageChangeListener = listener;
            return this;
        }

        public void load() {
            showMinimap = minimap;
            swipeEnabled = swipe;
            onPageChangeListener = pageChangeListener;
            pageCount = 0;
            currentPage = 0;
            invalidate();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int pages;
                    try {
                        pages = countPages(file);
                    } catch (IOException e) {
                        Log.e(TAG, "cannot read " + file, e);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageCount = pages;
                            if (onLoadCompleteListener != null) {
                                onLoadCompleteListener.loadComplete(pages);
                            }
                            showPage(defaultPage);
                        }
                    });
                }
            }, "pdfview-load").start();
        }
    }

    /**
     * Counts pages by scanning the raw bytes with a pattern rather than parsing the PDF as the
     * real view's renderer does, so pages declared only inside compressed object streams are not
     * found. A count of 0 makes onDraw return before drawing anything, and showPage then rejects
     * every page, including the default one.
     */
    private static int countPages(File file) throws IOException {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        Matcher matcher = PAGE_OBJECT.matcher(content);
        int pages = 0;
        while (matcher.find()) {
            pages++;
        }
        return pages;
    }

    private void showPage(int page) {
        if (page < 0 || page >= pageCount) {
            return;
        }
        currentPage = page;
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(page + 1, pageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int margin = Math.min(width, height) / 20;
        canvas.drawRect(margin, margin, width - margin, height - margin, sheetPaint);
        canvas.drawText((currentPage + 1) + " / " + pageCount, width / 2f, height / 2f, textPaint);
        if (showMinimap) {
            float strip = (float) (width - 2 * margin) / pageCount;
            canvas.drawRect(margin + strip * currentPage, height - margin, margin + strip * (currentPage + 1),
                    height - margin / 2f, textPaint);
        }
    }
}
