// Stand-in for cameraview's Camera1 (not published): the open camera, its preview
// texture and whether the preview runs.
package com.google.android.cameraview;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class Camera1 {
    /** the open camera, null when closed */
    public Camera mCamera;
    /** the preview texture given from outside */
    public SurfaceTexture mPreviewTexture;
    /** showing preview */
    public boolean mIsPreviewActive;
    public final PreviewImpl mPreview;

    public Camera1(PreviewImpl preview) {
        this.mPreview = preview;
    }

    public void startCameraPreview() {
        mCamera.startPreview();
        mIsPreviewActive = true;
    }
}
