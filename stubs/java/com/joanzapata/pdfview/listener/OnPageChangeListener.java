/*
 * Stand-in for android-pdfview (com.joanzapata.pdfview.listener.OnPageChangeListener), which
 * cannot be had for this build. Told the page shown (counted from 1) and the page count whenever
 * a PDFView changes page.
 */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
