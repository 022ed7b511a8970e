// Stand-in for the Twilio Video SDK: what every track has, a name and an enabled state.
package com.twilio.video;

public abstract class Track {
    private final String name;
    boolean enabled;

    Track(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
