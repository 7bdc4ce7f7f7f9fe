// Stand-in for AndroidPdfViewer's PagePart (an AAR with native pdfium): one rendered piece of a page.
package com.github.barteksc.pdfviewer.model;

public class PagePart {
    public final int page;

    public PagePart(int page) {
        this.page = page;
    }
}
