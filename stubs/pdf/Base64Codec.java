// Stand-in for AndroidPdfViewer's RenderingHandler (library internals): holds the view that
// app/tasks/TaskRunner reports rendered pages and page errors to.
package pdf;

import com.github.barteksc.pdfviewer.PDFView;

public class Base64Codec {
    public final PDFView pdfView;

    public Base64Codec(PDFView pdfView) {
        this.pdfView = pdfView;
    }
}
