/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

/** Keeps the capture state and switches through the enumerated cameras in turn. */
public class CameraVideoCapturer {
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    private final Camera2Enumerator enumerator;
    String deviceName;
    boolean initialized, capturing, disposed;
    int width, height, framerate;

    CameraVideoCapturer(Camera2Enumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) { initialized = true; }

    /**
     * This stub only records the format; unlike WebRTC, no camera is opened and no frames reach
     * the observer given to initialize.
     */
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    public void stopCapture() { capturing = false; }
    public void dispose() { disposed = true; }

    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) { handler.onCameraSwitchError("No camera to switch to"); return; }
        int current = java.util.Arrays.asList(names).indexOf(deviceName);
        deviceName = names[(current + 1) % names.length];
        handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
}
