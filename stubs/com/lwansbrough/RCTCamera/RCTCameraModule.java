// Stand-in for react-native-camera's RCTCameraModule (npm only): hands a captured image to the
// JavaScript callback as base64 data (the "memory" capture target).
package com.lwansbrough.RCTCamera;

import com.facebook.react.bridge.Callback;

import java.util.Base64;

public class RCTCameraModule {
    /** processImage */
    public static void d(RCTCameraModule module, MutableImage image, Object options, Object callback) {
        ((Callback) callback).invoke(Base64.getEncoder().encodeToString(image.originalImageData));
    }
}
