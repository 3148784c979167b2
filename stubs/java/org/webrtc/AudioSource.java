/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    boolean disposed;
    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }
    public void dispose() { disposed = true; }
}
