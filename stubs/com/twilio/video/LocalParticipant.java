// Stand-in for the Twilio Video SDK: this device in a room, with the tracks it publishes; publishing and
// unpublishing reach the other devices in the room.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant implements Participant {
    final Room room;
    private final String identity;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;

    LocalParticipant(Room room, String identity, List<LocalAudioTrack> audioTracks, List<LocalVideoTrack> videoTracks) {
        this.room = room;
        this.identity = identity;
        this.audioTracks = new ArrayList<>(audioTracks);
        this.videoTracks = new ArrayList<>(videoTracks);
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public List<AudioTrackPublication> getAudioTracks() {
        List<AudioTrackPublication> publications = new ArrayList<>();
        for (LocalAudioTrack track : audioTracks) {
            publications.add(() -> track);
        }
        return publications;
    }

    @Override
    public List<VideoTrackPublication> getVideoTracks() {
        List<VideoTrackPublication> publications = new ArrayList<>();
        for (LocalVideoTrack track : videoTracks) {
            publications.add(() -> track);
        }
        return publications;
    }

    public boolean publishTrack(LocalVideoTrack track) {
        if (videoTracks.contains(track)) {
            return false;
        }
        videoTracks.add(track);
        for (RemoteParticipant remote : room.mirrors(this)) {
            Video.post(() -> remote.published(track));
        }
        return true;
    }

    public boolean unpublishTrack(LocalVideoTrack track) {
        if (!videoTracks.remove(track)) {
            return false;
        }
        for (RemoteParticipant remote : room.mirrors(this)) {
            Video.post(() -> remote.unpublished(track));
        }
        return true;
    }
}
