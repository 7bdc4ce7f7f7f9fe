// Stand-in for react-native-camera's MutableImage (npm only): a captured JPEG.
package com.lwansbrough.RCTCamera;

public class MutableImage {
    public final byte[] originalImageData;

    public MutableImage(byte[] originalImageData) {
        this.originalImageData = originalImageData;
    }
}
