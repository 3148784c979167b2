/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;
    boolean disposed;
    private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(threadName); }
    public void dispose() { disposed = true; }
}
