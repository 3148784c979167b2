/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

/** A view that keeps its renderer state; it draws no frames. */
public class SurfaceViewRenderer extends android.view.SurfaceView implements VideoSink {
    boolean initialized, mirror;

    public SurfaceViewRenderer(android.content.Context context) { super(context); }

    public void init(EglBase.Context sharedContext, Object rendererEvents) { initialized = true; }
    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public void release() { initialized = false; }
}
