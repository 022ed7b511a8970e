// Stand-in for the Twilio Video SDK: another device in the room as this room sees it. Its publications mirror
// that device's tracks; with automatic subscription their tracks are subscribed, and the listener hears of
// publishing, subscribing and enabling.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant implements Participant {
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException);

        void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException);

        void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException);

        void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
    }

    private final Room room;
    final LocalParticipant source;
    private final List<RemoteAudioTrackPublication> audioPublications = new ArrayList<>();
    private final List<RemoteVideoTrackPublication> videoPublications = new ArrayList<>();
    private Listener listener;

    RemoteParticipant(Room room, LocalParticipant source) {
        this.room = room;
        this.source = source;
        for (LocalAudioTrack track : source.audioTracks) {
            audioPublications.add(new RemoteAudioTrackPublication(track));
        }
        for (LocalVideoTrack track : source.videoTracks) {
            videoPublications.add(new RemoteVideoTrackPublication(track));
        }
    }

    @Override
    public String getIdentity() {
        return source.getIdentity();
    }

    @Override
    public List<AudioTrackPublication> getAudioTracks() {
        return new ArrayList<>(audioPublications);
    }

    @Override
    public List<VideoTrackPublication> getVideoTracks() {
        return new ArrayList<>(videoPublications);
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return new ArrayList<>(videoPublications);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Subscribes the publications not yet subscribed, when the room subscribes automatically. */
    void subscribeAll() {
        if (room.getState() != Room.State.CONNECTED || !room.options.automaticSubscription) {
            return;
        }
        for (RemoteAudioTrackPublication publication : new ArrayList<>(audioPublications)) {
            if (publication.track == null) {
                publication.track = new RemoteAudioTrack(publication.source.getName(), publication.source.isEnabled());
                if (listener != null) {
                    listener.onAudioTrackSubscribed(this, publication, publication.track);
                }
            }
        }
        for (RemoteVideoTrackPublication publication : new ArrayList<>(videoPublications)) {
            if (publication.track == null) {
                publication.track = new RemoteVideoTrack(publication.source.getName(), publication.source.isEnabled(), publication.source.frame);
                if (listener != null) {
                    listener.onVideoTrackSubscribed(this, publication, publication.track);
                }
            }
        }
    }

    /**
     * Only video tracks are published after joining here; the audio publications are those the
     * participant had when it joined, while Twilio also reports audio tracks published later.
     */
    void published(LocalVideoTrack track) {
        RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication(track);
        videoPublications.add(publication);
        if (listener != null) {
            listener.onVideoTrackPublished(this, publication);
        }
        subscribeAll();
    }

    void unpublished(LocalVideoTrack track) {
        for (RemoteVideoTrackPublication publication : new ArrayList<>(videoPublications)) {
            if (publication.source != track) {
                continue;
            }
            if (publication.track != null) {
                RemoteVideoTrack remoteTrack = publication.track;
                publication.track = null;
                remoteTrack.clearRenderers();
                if (listener != null) {
                    listener.onVideoTrackUnsubscribed(this, publication, remoteTrack);
                }
            }
            videoPublications.remove(publication);
            if (listener != null) {
                listener.onVideoTrackUnpublished(this, publication);
            }
        }
    }

    boolean publishes(Track track) {
        for (RemoteAudioTrackPublication publication : audioPublications) {
            if (publication.source == track) {
                return true;
            }
        }
        for (RemoteVideoTrackPublication publication : videoPublications) {
            if (publication.source == track) {
                return true;
            }
        }
        return false;
    }

    void trackEnabled(Track track, boolean enabled) {
        for (RemoteAudioTrackPublication publication : new ArrayList<>(audioPublications)) {
            if (publication.source != track) {
                continue;
            }
            if (publication.track != null) {
                publication.track.enabled = enabled;
            }
            if (listener != null) {
                if (enabled) {
                    listener.onAudioTrackEnabled(this, publication);
                } else {
                    listener.onAudioTrackDisabled(this, publication);
                }
            }
        }
        for (RemoteVideoTrackPublication publication : new ArrayList<>(videoPublications)) {
            if (publication.source != track) {
                continue;
            }
            if (publication.track != null) {
                publication.track.setEnabled(enabled);
            }
            if (listener != null) {
                if (enabled) {
                    listener.onVideoTrackEnabled(this, publication);
                } else {
                    listener.onVideoTrackDisabled(this, publication);
                }
            }
        }
    }
}
