// Stand-in for cameraview's Camera1 (obfuscated f_2; not published): the open camera, its preview
// texture and whether the preview runs.
package com.google.android.cameraview;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class f_2 {
    /** the open camera, null when closed */
    public Camera g;
    /** the preview texture given from outside */
    public SurfaceTexture H;
    /** showing preview */
    public boolean o;
    public final PreviewImpl b;

    public f_2(PreviewImpl preview) {
        this.b = preview;
    }

    /** startPreview */
    public void k0() {
        g.startPreview();
        o = true;
    }
}
