// Stand-in for AndroidPdfViewer's Callbacks: the listeners a PDFView was configured with.
package com.github.barteksc.pdfviewer.listener;

public class Callbacks {
    public OnPageErrorListener onPageErrorListener;

    /** True when a page-error listener is set and was told. */
    public boolean callOnPageError(int page, Throwable error) {
        if (onPageErrorListener != null) {
            onPageErrorListener.onPageError(page, error);
            return true;
        }
        return false;
    }
}
