/*
 * Reports cameras 0 and 1 and a gain range of 0 to 0, and keeps everything else from its parent
 * device class, passing the callback straight to it.
 */
package com.lorrerix.devices;

import android.hardware.Camera;

/**
 * A stand-in for a phone with two cameras and no gain control, found by the app under the product
 * code "two-camera-phone". Only the tests use it.
 */
public class _two_camera_phone extends _full_h910be_v13_r_xc_t4255c {
    public _two_camera_phone(Camera.PreviewCallback callback) {
        super(callback);
    }

    @Override
    public int[] getCameraIds() {
        return new int[]{0, 1};
    }

    @Override
    public void getGainSetting(int[] min, int[] max, int[] curr) {
        min[0] = max[0] = curr[0] = 0;
    }
}
