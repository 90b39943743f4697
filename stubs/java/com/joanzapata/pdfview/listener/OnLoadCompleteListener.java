/*
 * Stand-in for android-pdfview (com.joanzapata.pdfview.listener.OnLoadCompleteListener), which
 * cannot be had for this build. Told the page count once a PDFView has read its document.
 */
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
