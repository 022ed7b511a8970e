// Stand-in for the Twilio Video SDK: a video track hands a frame to each renderer added while it is enabled,
// and to all its renderers when it is enabled again.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack extends Track {
    private final List<VideoRenderer> renderers = new ArrayList<>();
    final VideoRenderer.Frame frame;

    VideoTrack(String name, boolean enabled, VideoRenderer.Frame frame) {
        super(name, enabled);
        this.frame = frame;
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
        if (enabled) {
            renderer.renderFrame(frame);
        }
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public synchronized List<VideoRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    synchronized void setEnabled(boolean enable) {
        enabled = enable;
        if (enable) {
            for (VideoRenderer renderer : renderers) {
                renderer.renderFrame(frame);
            }
        }
    }

    synchronized void clearRenderers() {
        renderers.clear();
    }
}
