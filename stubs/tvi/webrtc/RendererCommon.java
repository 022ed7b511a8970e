// Stand-in for the WebRTC renderer helpers shipped with the Twilio Video SDK: only the scaling types.
package tvi.webrtc;

/**
 * ScalingType lacks WebRTC's SCALE_ASPECT_BALANCED.
 */
public class RendererCommon {
    /** How a frame is fitted into its view: whole frame shown (FIT) or view covered, frame cropped (FILL). */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
