// Stand-in for react-native-camera's capture lambda state (library internals): what a capture
// hands to processImage.
package com.lwansbrough.RCTCamera;

public class CaptureRequest {
    public final RCTCameraModule cameraModule;
    public final Object options;
    public final Object callback;

    public CaptureRequest(RCTCameraModule cameraModule, Object options, Object callback) {
        this.cameraModule = cameraModule;
        this.options = options;
        this.callback = callback;
    }
}
