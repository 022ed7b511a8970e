// Stand-in for the Twilio Video SDK: rooms live in this process, keyed by name. Each connect is a device: it
// joins with the identity in its access token (a JWT whose payload has grants.identity), sees the devices
// already there as remote participants, and they see it join and leave. Callbacks come on the main looper.
package com.twilio.video;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Room {
    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    /** The connected devices of each room name. */
    private static final Map<String, List<Room>> ROOMS = new HashMap<>();

    final ConnectOptions options;
    private final Listener listener;
    private final String sid = "RM" + UUID.randomUUID().toString().replace("-", "");
    private State state = State.CONNECTING;
    private LocalParticipant localParticipant;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();

    Room(ConnectOptions options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    public String getName() {
        return options.roomName;
    }

    public String getSid() {
        return sid;
    }

    public State getState() {
        return state;
    }

    /** Null until connected. */
    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        List<Room> others = new ArrayList<>();
        if (state == State.CONNECTED) {
            List<Room> rooms = ROOMS.get(getName());
            rooms.remove(this);
            if (rooms.isEmpty()) {
                ROOMS.remove(getName());
            }
            others.addAll(rooms);
        }
        state = State.DISCONNECTED;
        Video.post(() -> {
            for (Room other : others) {
                for (RemoteParticipant remote : other.getRemoteParticipants()) {
                    if (remote.source == localParticipant) {
                        other.remoteParticipants.remove(remote);
                        other.listener.onParticipantDisconnected(other, remote);
                    }
                }
            }
            listener.onDisconnected(this, null);
        });
    }

    /** Runs on the main looper after connect: joins the devices of the same room name. */
    void join() {
        if (state != State.CONNECTING) {
            return;
        }
        String identity = identityOf(options.accessToken);
        if (identity == null) {
            state = State.DISCONNECTED;
            listener.onConnectFailure(this, new TwilioException(20101, "Invalid Access Token"));
            return;
        }
        List<Room> others = new ArrayList<>(ROOMS.getOrDefault(getName(), new ArrayList<>()));
        localParticipant = new LocalParticipant(this, identity, options.audioTracks, options.videoTracks);
        for (Room other : others) {
            remoteParticipants.add(new RemoteParticipant(this, other.localParticipant));
        }
        ROOMS.computeIfAbsent(getName(), name -> new ArrayList<>()).add(this);
        state = State.CONNECTED;
        listener.onConnected(this);
        for (RemoteParticipant remote : getRemoteParticipants()) {
            Video.post(remote::subscribeAll);
        }
        for (Room other : others) {
            RemoteParticipant remote = new RemoteParticipant(other, localParticipant);
            other.remoteParticipants.add(remote);
            other.listener.onParticipantConnected(other, remote);
            Video.post(remote::subscribeAll);
        }
    }

    /** How the other devices in this room see the given participant of this device. */
    List<RemoteParticipant> mirrors(LocalParticipant participant) {
        List<RemoteParticipant> mirrors = new ArrayList<>();
        for (Room other : ROOMS.getOrDefault(getName(), new ArrayList<>())) {
            for (RemoteParticipant remote : other.remoteParticipants) {
                if (remote.source == participant) {
                    mirrors.add(remote);
                }
            }
        }
        return mirrors;
    }

    /** Tells every device that sees the track that it was enabled or disabled. */
    static void trackEnabled(Track track, boolean enabled) {
        for (List<Room> rooms : ROOMS.values()) {
            for (Room room : rooms) {
                for (RemoteParticipant remote : room.remoteParticipants) {
                    if (remote.publishes(track)) {
                        Video.post(() -> remote.trackEnabled(track, enabled));
                    }
                }
            }
        }
    }

    /**
     * Reads grants.identity from the token's payload and checks nothing else, so any well-formed
     * JWT connects here, even one that is expired or not validly signed; Twilio instead rejects a
     * token whose signature or expiry its servers cannot verify.
     */
    private static String identityOf(String accessToken) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8);
            return new JSONObject(payload).getJSONObject("grants").getString("identity");
        } catch (Exception e) {
            return null;
        }
    }
}
