/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    RtpReceiver(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
}
