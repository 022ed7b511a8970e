// Stand-in for Firebase Cloud Messaging: a push arrives as a start of this service (action
// com.google.firebase.MESSAGING_EVENT) whose string extras are the message data; it is handed to
// onMessageReceived on a background thread, as pushes are.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * This stub never calls it; Firebase does when a new token is issued.
     */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null)
                    data.put(key, value.toString());
            }
        }
        executor.execute(() -> {
            onMessageReceived(new RemoteMessage(data));
            stopSelfResult(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
