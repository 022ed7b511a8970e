// Stand-in for the Twilio Video SDK: a sink for the frames of a video track.
package com.twilio.video;

public interface VideoRenderer {
    /** Called with each frame; may come from a thread other than the main one. */
    void renderFrame(Frame frame);

    interface Listener {
        void onFirstFrame();

        void onFrameDimensionsChanged(int width, int height, int rotation);
    }

    /** A frame: only its size and rotation, there are no pixels. */
    class Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;

        public Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }
    }
}
