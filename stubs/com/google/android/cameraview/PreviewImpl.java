// Stand-in for cameraview's PreviewImpl (not published; copied into react-native-camera): the
// preview surface's own texture.
package com.google.android.cameraview;

import android.graphics.SurfaceTexture;

public class PreviewImpl {
    private final SurfaceTexture surfaceTexture;

    public PreviewImpl(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public Object getSurfaceTexture() {
        return surfaceTexture;
    }
}
