/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {};
    boolean disposed;
    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() { disposed = true; }
}
