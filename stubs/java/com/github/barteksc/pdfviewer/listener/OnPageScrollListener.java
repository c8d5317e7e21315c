/* Stand-in for AndroidPdfViewer's listener (com.github.barteksc.pdfviewer); see PDFView. */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
