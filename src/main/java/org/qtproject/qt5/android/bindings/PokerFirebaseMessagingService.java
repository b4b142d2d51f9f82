package org.qtproject.qt5.android.bindings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class PokerFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "PokerFirebaseMsgService";
    /**
     * Incremented for each posted notification so none replaces an earlier one. It is per service
     * instance, so a new instance starts again at 0 and can replace older notifications.
     */
    private int IdNotification = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            try
            {
                sendNotification(remoteMessage.getData());
            }
            catch (Exception e)
            {
            }
        }

        // Check if message contains a notification payload.
        else if (remoteMessage.getNotification() != null)
        {
            // Only a message without data gets here, so one message posts one notification. Its
            // title and body take the places of the "title" and "alert" data keys. This branch has
            // no try block.
            Map<String, String> data = new HashMap<String, String>();
            data.put("title", remoteMessage.getNotification().getTitle());
            data.put("alert", remoteMessage.getNotification().getBody());
            sendNotification(data);
        }
    }

    private void sendNotification(Map<String, String> data)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity receives the map's toString() form as one string, not the map.
        intent.putExtra("notification", data.toString());
        // The notification's id is the request code, so each notification keeps its own
        // PendingIntent and opens MainActivity with its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, IdNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "defaultChannel";
        // Channels exist only from API 26. Creating the same channel id again on each message
        // leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "Channel push notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // Register the channel with the system.
            notificationManager.createNotificationChannel(mChannel);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int idIcon = getResources().getIdentifier("small_notification_icon", "drawable", getPackageName());

        // If an icon for notification's icon is not defined - using default app's icon
        if (0 == idIcon)
        {
            idIcon = getResources().getIdentifier("icon", "drawable", getPackageName());
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(idIcon)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("alert"))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        notificationManager.notify(IdNotification++, notificationBuilder.build());
    }
}
