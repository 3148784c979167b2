/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        private final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
        @Override public String toString() { return key + ": " + value; }
    }
}
