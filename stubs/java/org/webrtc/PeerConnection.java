/* Part of the WebRTC stand-in in stubs/ (see README): Android media is not loaded under Robolectric. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Keeps the offer/answer state machine of a real connection: descriptions are made from the
 * added tracks, and once both sides are set and stable a local host candidate is offered and the
 * connection goes CHECKING, then CONNECTED. No media flows.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    public static class IceServer {
        public final String url, username, password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;
            private String username = "", password = "";
            private Builder(String url) { this.url = url; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(url, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    final RTCConfiguration configuration;
    /**
     * Only onSignalingChange, onIceConnectionChange and onIceCandidate are ever called on it in
     * this stub; real WebRTC also reports gathering, renegotiation and remote tracks.
     */
    private final Observer observer;
    private final Random random = new Random();
    private final long sessionId = Math.abs(random.nextLong());
    final List<MediaStreamTrack> tracks = new ArrayList<>();
    final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local, remote;
    private SignalingState signaling = SignalingState.STABLE;
    private IceConnectionState ice = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); }

    public void createOffer(SdpObserver callback, MediaConstraints constraints) {
        // Answers at once on the caller's thread and ignores the constraints, whereas real WebRTC
        // answers later on its signaling thread.
        callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver callback, MediaConstraints constraints) {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) { callback.onCreateFailure("No remote offer to answer"); return; }
        callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    public void setLocalDescription(SdpObserver callback, SessionDescription description) {
        if (!apply(description, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER)) { callback.onSetFailure("Called in wrong state: " + signaling); return; }
        local = description;
        callback.onSetSuccess();
        connectWhenNegotiated();
    }

    public void setRemoteDescription(SdpObserver callback, SessionDescription description) {
        if (!apply(description, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER)) { callback.onSetFailure("Called in wrong state: " + signaling); return; }
        remote = description;
        callback.onSetSuccess();
        connectWhenNegotiated();
    }

    /** An answer needs the offer of the other side; an offer sets the side that made it. */
    private boolean apply(SessionDescription description, SignalingState answerNeeds, SignalingState offerGives) {
        if (signaling == SignalingState.CLOSED) return false;
        if (description.type == SessionDescription.Type.ANSWER) {
            if (signaling != answerNeeds) return false;
            changeSignaling(SignalingState.STABLE);
        } else {
            // Any offer is taken in any state but CLOSED, even over a pending offer, where real
            // WebRTC rejects such a description.
            changeSignaling(offerGives);
        }
        return true;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    /**
     * Only resets the state; unlike WebRTC, no onIceConnectionChange or renegotiation follows, and
     * the next negotiation that ends STABLE connects again.
     */
    public void restartIce() { if (ice != IceConnectionState.CLOSED) ice = IceConnectionState.NEW; }

    public void close() {
        changeSignaling(SignalingState.CLOSED);
        changeIce(IceConnectionState.CLOSED);
    }

    private void connectWhenNegotiated() {
        if (local == null || remote == null || signaling != SignalingState.STABLE || ice != IceConnectionState.NEW) return;
        // One loopback candidate and an instant CONNECTED, whatever the ICE servers or remote
        // candidates; real WebRTC gathers candidates and checks pairs.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16384)) + " typ host"));
        changeIce(IceConnectionState.CHECKING);
        changeIce(IceConnectionState.CONNECTED);
    }

    private void changeSignaling(SignalingState state) {
        if (signaling == state) return;
        signaling = state;
        observer.onSignalingChange(state);
    }

    private void changeIce(IceConnectionState state) {
        if (ice == state) return;
        ice = state;
        observer.onIceConnectionChange(state);
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < tracks.size(); i++) {
            MediaStreamTrack track = tracks.get(i);
            sdp.append("m=").append(track instanceof VideoTrack ? "video 9 UDP/TLS/RTP/SAVPF 96" : "audio 9 UDP/TLS/RTP/SAVPF 111")
                    .append("\r\na=mid:").append(i).append("\r\na=msid:mmg_stream ").append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }
}
