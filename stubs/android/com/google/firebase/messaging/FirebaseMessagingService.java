package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService (the served versions are AndroidX-only). The
 * SDK calls onMessageReceived for each message that arrives.
 */
public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage message)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
