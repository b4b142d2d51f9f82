package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage (see FirebaseMessagingService): a message's data payload,
 * and its notification payload (title and body), null when it has none.
 */
public class RemoteMessage
{
    public static class Notification
    {
        private final String m_title;
        private final String m_body;

        public Notification(String title, String body)
        {
            m_title = title;
            m_body = body;
        }

        public String getTitle()
        {
            return m_title;
        }

        public String getBody()
        {
            return m_body;
        }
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
        // Gives back the map passed in, even null. Firebase's getData gives an empty map when
        // there is no data.
        return m_data;
    }

    public Notification getNotification()
    {
        return m_notification;
    }
}
