// Stand-in for the WebRTC audio manager shipped with the Twilio Video SDK: there is no audio engine, the switch is kept.
package tvi.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        // Never read here, unlike in WebRTC.
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
