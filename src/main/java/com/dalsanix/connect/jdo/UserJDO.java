/*
 * Parcelable user record of identity, display name, image URL and a mute flag, where only the mute
 * flag can change after construction.
 */
package com.dalsanix.connect.jdo;

import android.os.Parcel;
import android.os.Parcelable;

public class UserJDO implements Parcelable {

    public static final Creator<UserJDO> CREATOR = new Creator<UserJDO>() {
        @Override
        public UserJDO createFromParcel(Parcel in) {
            return new UserJDO(in);
        }

        @Override
        public UserJDO[] newArray(int size) {
            return new UserJDO[size];
        }
    };
    String Identity;
    String UserName;
    String ImageURL;
    boolean IsMuted = false;

    /**
     * Reads in the same order writeToParcel writes: three strings, then the mute byte.
     */
    protected UserJDO(Parcel in) {
        Identity = in.readString();
        UserName = in.readString();
        ImageURL = in.readString();
        IsMuted = in.readByte() != 0;
    }

    /**
     * Private no-arg constructor; outside code must supply identity, name and image URL or go
     * through CREATOR.
     */
    private UserJDO() {
    }

    public UserJDO(String identity, String userName, String imageURL) {
        Identity = identity;
        UserName = userName;
        ImageURL = imageURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Identity);
        dest.writeString(UserName);
        dest.writeString(ImageURL);
        dest.writeByte((byte) (IsMuted ? 1 : 0));
    }

    @Override
    public boolean equals(Object userJDO) {
        // Matches identities ignoring case, e.g. "Ab12" equals "aB12"; the argument is cast
        // straight to UserJDO, so it must be a non-null UserJDO and this identity non-null, while
        // a null identity on the other side simply compares false.
        return getIdentity().equalsIgnoreCase(((UserJDO) userJDO).getIdentity());
    }

    public String getIdentity() {
        return Identity;
    }

    public String getImageURL() {
        return ImageURL;
    }

    public String getUserName() {
        return UserName;
    }

    public boolean isMuted() {
        return IsMuted;
    }

    public void setMuted(boolean muted) {
        IsMuted = muted;
    }

}
