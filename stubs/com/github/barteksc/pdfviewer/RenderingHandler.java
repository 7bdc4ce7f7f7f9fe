// Stand-in for AndroidPdfViewer's RenderingHandler (library internals): holds the view that
// app/tasks/TaskRunner reports rendered pages and page errors to.
package com.github.barteksc.pdfviewer;

public class RenderingHandler {
    public final PDFView pdfView;

    public RenderingHandler(PDFView pdfView) {
        this.pdfView = pdfView;
    }
}
