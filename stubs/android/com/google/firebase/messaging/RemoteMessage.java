package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage (see FirebaseMessagingService): a message's data payload,
 * and its notification payload, null when it has none.
 */
public class RemoteMessage
{
    public static class Notification
    {
    }

    private final Map<String, String> m_data;
    private final Notification m_notification;

    public RemoteMessage(Map<String, String> data, Notification notification)
    {
        m_data = data;
        m_notification = notification;
    }

    public Map<String, String> getData()
    {
        return m_data;
    }

    public Notification getNotification()
    {
        return m_notification;
    }
}
