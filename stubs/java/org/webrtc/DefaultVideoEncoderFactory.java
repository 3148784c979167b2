/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
