// Stand-in for AndroidPdfViewer's PDFView (an AAR with native pdfium): keeps the rendered page parts
// and the configured callbacks.
package com.github.barteksc.pdfviewer;

import com.github.barteksc.pdfviewer.listener.Callbacks;
import com.github.barteksc.pdfviewer.model.PagePart;

import java.util.ArrayList;
import java.util.List;

public class PDFView {
    public final Callbacks callbacks = new Callbacks();
    public final List<PagePart> cache = new ArrayList<>();

    public void onBitmapRendered(PagePart part) {
        cache.add(part);
    }
}
