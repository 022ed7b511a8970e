// Stand-in for the Twilio Video SDK entry point: rooms live in this process, keyed by name (see Room). Callbacks
// come on the main looper.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Video {
    private static LogLevel logLevel = LogLevel.OFF;

    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        Room room = new Room(connectOptions, roomListener);
        post(room::join);
        return room;
    }

    public static void setLogLevel(LogLevel level) {
        // Stored only; the SDK changes logging.
        logLevel = level;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
