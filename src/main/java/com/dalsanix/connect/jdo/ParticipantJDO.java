/*
 * Models one call participant that is read from JSON and passed between Android components as a
 * Parcel. Jackson fills the fields through their @JsonProperty keys, while writeToParcel and the
 * Parcel constructor copy the strings, flags and track lists in one fixed sequence that both sides
 * must share. Identity alone decides equality and hash code, so collections treat two snapshots of
 * the same identity as one participant whatever their media or connection flags.
 */
package com.dalsanix.connect.jdo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Hashtable;
import java.util.List;

/**
 * Unknown JSON keys are skipped rather than failing the read, so extra server fields do not break
 * parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantJDO implements Parcelable {

    /**
     * Android rebuilds parcelled participants through this static CREATOR; createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<ParticipantJDO> CREATOR = new Creator<ParticipantJDO>() {
        @Override
        public ParticipantJDO createFromParcel(Parcel in) {
            return new ParticipantJDO(in);
        }

        @Override
        public ParticipantJDO[] newArray(int size) {
            return new ParticipantJDO[size];
        }
    };
    @JsonProperty("id")
    String Id;
    @JsonProperty("p2pToken")
    String P2PToken;
    @JsonProperty("firstName")
    String FirstName;
    /**
     * Primitive flags default to false when a JSON document omits their key or a constructor
     * leaves them unset.
     */
    @JsonProperty("isLoggedIn")
    boolean IsLoggedIn;
    @JsonProperty("identity")
    String Identity;
    @JsonProperty("name")
    String Name;
    @JsonProperty("imageUrl")
    String ImageUrl;
    @JsonProperty("isAudioTurnedOff")
    boolean IsAudioTurnedOff;
    @JsonProperty("isVideoTurnedOff")
    boolean IsVideoTurnedOff;
    /**
     * Track lists stay null unless set or present in the JSON; nothing here creates an empty list.
     */
    @JsonProperty("audioTrackList")
    List<String> AudioTrackList;
    @JsonProperty("videoTrackList")
    List<String> VideoTrackList;
    @JsonProperty("screenTrackList")
    List<String> ScreenTrackList;
    @JsonProperty("isSubscribed")
    boolean IsSubscribed;
    @JsonProperty("isSpeaking")
    boolean IsSpeaking;
    @JsonProperty("isScreenSharing")
    boolean IsScreenSharing;
    /**
     * Location kept as one string; nothing here splits or checks it.
     */
    @JsonProperty("latLong")
    String LatLong;
    @JsonProperty("isConnected")
    boolean IsConnected;
    @JsonProperty("networkInfo")
    Hashtable<String, String> NetworkInfo;

    @JsonProperty("isVideoStarted")
    boolean IsVideoStarted;
    @JsonProperty("isHost")
    boolean IsHost;

    /**
     * Empty constructor for Jackson, which needs one to create the object before filling its
     * fields.
     */
    public ParticipantJDO() {
    }

    /**
     * Sets only identity, name and image URL; every flag starts false and the id, token and lists
     * stay null.
     */
    public ParticipantJDO(String identity, String name, String imageUrl) {
        Identity = identity;
        Name = name;
        ImageUrl = imageUrl;
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them: seven strings, nine flag bytes
     * where non-zero means true, then three string lists. Adding a field means inserting its read
     * and its write at the same position in both methods, or every later value shifts.
     */
    protected ParticipantJDO(Parcel in) {
        Identity = in.readString();
        Id = in.readString();
        FirstName = in.readString();
        Name = in.readString();
        ImageUrl = in.readString();
        P2PToken = in.readString();
        LatLong = in.readString();
        IsLoggedIn = in.readByte() != 0;
        IsScreenSharing = in.readByte() != 0;
        IsAudioTurnedOff = in.readByte() != 0;
        IsVideoTurnedOff = in.readByte() != 0;
        IsSubscribed = in.readByte() != 0;
        IsSpeaking = in.readByte() != 0;
        IsConnected = in.readByte() != 0;
        IsVideoStarted = in.readByte() != 0;
        IsHost = in.readByte() != 0;
        // createStringArrayList gives back null when a null list was written, so a null track list
        // stays null after the round trip.
        AudioTrackList = in.createStringArrayList();
        VideoTrackList = in.createStringArrayList();
        ScreenTrackList = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Identity);
        dest.writeString(Id);
        dest.writeString(FirstName);
        dest.writeString(Name);
        dest.writeString(ImageUrl);
        dest.writeString(P2PToken);
        dest.writeString(LatLong);
        dest.writeByte((byte) (IsLoggedIn ? 1 : 0));
        dest.writeByte((byte) (IsScreenSharing ? 1 : 0));
        dest.writeByte((byte) (IsAudioTurnedOff ? 1 : 0));
        dest.writeByte((byte) (IsVideoTurnedOff ? 1 : 0));
        dest.writeByte((byte) (IsSubscribed ? 1 : 0));
        dest.writeByte((byte) (IsSpeaking ? 1 : 0));
        dest.writeByte((byte) (IsConnected ? 1 : 0));
        dest.writeByte((byte) (IsVideoStarted ? 1 : 0));
        dest.writeByte((byte) (IsHost ? 1 : 0));
        dest.writeStringList(AudioTrackList);
        dest.writeStringList(VideoTrackList);
        dest.writeStringList(ScreenTrackList);
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this participant.
     */
    public List<String> getAudioTrackList() {
        return AudioTrackList;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getId() {
        return Id;
    }

    public String getIdentity() {
        return Identity;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public String getLatLong() {
        return LatLong;
    }

    public String getName() {
        return Name;
    }

    public Hashtable<String, String> getNetworkInfo() {
        return NetworkInfo;
    }

    public String getP2PToken() {
        return P2PToken;
    }

    public List<String> getScreenTrackList() {
        return ScreenTrackList;
    }

    public List<String> getVideoTrackList() {
        return VideoTrackList;
    }

    public boolean isAudioTurnedOff() {
        return IsAudioTurnedOff;
    }

    public boolean isConnected() {
        return IsConnected;
    }

    public boolean isHost() {
        return IsHost;
    }

    public boolean isLoggedIn() {
        return IsLoggedIn;
    }

    public boolean isScreenSharing() {
        return IsScreenSharing;
    }

    public boolean isSpeaking() {
        return IsSpeaking;
    }

    public boolean isSubscribed() {
        return IsSubscribed;
    }

    public boolean isVideoStarted() {
        return IsVideoStarted;
    }

    public boolean isVideoTurnedOff() {
        return IsVideoTurnedOff;
    }

    public void setAudioTrackList(List<String> audioTrackList) {
        AudioTrackList = audioTrackList;
    }

    public void setAudioTurnedOff(boolean audioTurnedOff) {
        IsAudioTurnedOff = audioTurnedOff;
    }

    public void setConnected(boolean connected) {
        IsConnected = connected;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setHost(boolean host) {
        IsHost = host;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setIdentity(String identity) {
        Identity = identity;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public void setLatLong(String latLong) {
        LatLong = latLong;
    }

    public void setLoggedIn(boolean loggedIn) {
        IsLoggedIn = loggedIn;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setNetworkInfo(Hashtable<String, String> networkInfo) {
        NetworkInfo = networkInfo;
    }

    public void setP2PToken(String p2PToken) {
        P2PToken = p2PToken;
    }

    public void setScreenSharing(boolean screenSharing) {
        IsScreenSharing = screenSharing;
    }

    public void setScreenTrackList(List<String> screenTrackList) {
        ScreenTrackList = screenTrackList;
    }

    public void setSpeaking(boolean speaking) {
        IsSpeaking = speaking;
    }

    public void setSubscribed(boolean subscribed) {
        IsSubscribed = subscribed;
    }

    public void setVideoStarted(boolean videoStarted) {
        IsVideoStarted = videoStarted;
    }

    public void setVideoTrackList(List<String> videoTrackList) {
        VideoTrackList = videoTrackList;
    }

    public void setVideoTurnedOff(boolean videoTurnedOff) {
        IsVideoTurnedOff = videoTurnedOff;
    }

    /** One participant is one identity: the call screen's list replaces an entry by an equal one. */
    @Override
    public boolean equals(Object o) {
        // Two participants whose identities are both null also count as equal, since
        // Objects.equals treats two nulls as equal.
        return o instanceof ParticipantJDO && java.util.Objects.equals(Identity, ((ParticipantJDO) o).Identity);
    }

    @Override
    public int hashCode() {
        // Hashes only Identity to stay consistent with equals; a null identity hashes to 0.
        return java.util.Objects.hashCode(Identity);
    }
}
