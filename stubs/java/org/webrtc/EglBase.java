/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

/** An EGL context that only knows whether it was released. */
public class EglBase {
    public static class Context {}

    private final Context context = new Context();
    boolean released;

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
    public void release() { released = true; }
}
