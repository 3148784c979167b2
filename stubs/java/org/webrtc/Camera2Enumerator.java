/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the device's cameras through Android's CameraManager. */
public class Camera2Enumerator {
    private final CameraManager cameras;

    public Camera2Enumerator(Context context) { cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE); }

    public String[] getDeviceNames() {
        try { return cameras.getCameraIdList(); } catch (Exception e) { return new String[0]; }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) { return false; }
    }

    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) { return new CameraVideoCapturer(this, deviceName); }
}
