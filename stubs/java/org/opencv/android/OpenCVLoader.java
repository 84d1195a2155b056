// Stand-in for OpenCV's Android loader: loads the desktop natives of org.openpnp:opencv instead.
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    /** Loads OpenCV's native library; false when it cannot be loaded. */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
