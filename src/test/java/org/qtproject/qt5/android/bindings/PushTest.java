/*
 * Tests the push path from a received message to the native side. The messaging service, found
 * through the manifest, posts a notification whose tap intent opens MainActivity with the message
 * data. MainActivity queues opened messages and hands them out once. The instance-id service
 * passes token refreshes to the native side only after a token has been asked for. A static flag
 * in PokerFirebaseInstanceIDService is reset before each test, since it would otherwise carry
 * over.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    @Before
    public void newProcess()
    {
        ShadowJavaToCPPCalls.reset();
        // Token refreshes stay silent until getDeviceToken turns this on, as the last test shows.
        PokerFirebaseInstanceIDService.setHandleDeviceTokenUpdates(false);
    }

    private static Map<String, String> data(String title, String alert)
    {
        // Insertion order is kept, so the map prints as {title=..., alert=...}, the string the tap
        // extra carries.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("title", title);
        data.put("alert", alert);
        return data;
    }

    // Creates the service that the manifest names for a Firebase event, as Android does.
    private static <T extends Service> T service(String action, Class<T> type) throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the service by its action within this package, so the test fails if the
        // manifest does not declare it.
        ResolveInfo resolved = app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0);
        // asSubclass checks the declared class is the expected type; create() runs the service's
        // onCreate.
        return Robolectric.buildService(Class.forName(resolved.serviceInfo.name).asSubclass(type)).create().get();
    }

    // Delivers the messages as Firebase does.
    private static List<Notification> posted(RemoteMessage... messages) throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        PokerFirebaseMessagingService service = service("com.google.firebase.MESSAGING_EVENT", PokerFirebaseMessagingService.class);
        for (RemoteMessage message : messages) {
            service.onMessageReceived(message);
        }
        // Every notification posted so far in the app's NotificationManager, in posting order.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapped(Notification notification)
    {
        // The intent the notification's PendingIntent would start on a tap.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagePostsANotificationWhoseTapOpensMainActivityWithTheMessage() throws Exception
    {
        // A data-only message: the title comes from "title" and the text from "alert".
        Notification notification = posted(new RemoteMessage(data("Table open", "Join now"), null)).get(0);
        assertEquals("Table open", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("defaultChannel", notification.getChannelId());
        // The small icon is the drawable resource named "icon".
        assertEquals(RuntimeEnvironment.getApplication().getResources().getIdentifier("icon", "drawable",
                     RuntimeEnvironment.getApplication().getPackageName()), notification.getSmallIcon().getResId());

        Intent tap = tapped(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Launching with the tap intent queues the message data as its map string.
        assertEquals(Arrays.asList("{title=Table open, alert=Join now}"), activity.getAllOpenedPushNotification());
    }

    @Test
    public void eachNotificationKeepsItsOwnMessageAndOneMessagePostsOne() throws Exception
    {
        // Data only; data with a notification payload; notification payload only.
        List<Notification> notifications = posted(new RemoteMessage(data("First", "1"), null),
                                                  new RemoteMessage(data("Second", "2"), new RemoteMessage.Notification("Second", "2")),
                                                  new RemoteMessage(Collections.<String, String>emptyMap(),
                                                                    new RemoteMessage.Notification("Cash game", "Seat free")));
        // One notification per message, including the one with both payloads.
        assertEquals(3, notifications.size());
        // Each tap intent keeps its own extra, so the two notifications do not share a
        // PendingIntent.
        assertEquals("{title=First, alert=1}", tapped(notifications.get(0)).getStringExtra("notification"));
        assertEquals("{title=Second, alert=2}", tapped(notifications.get(1)).getStringExtra("notification"));
        // A message with only a notification payload is shown with that payload's title and text.
        assertEquals("Cash game", notifications.get(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Seat free", notifications.get(2).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Checks that notifications opened at launch and while running are queued in order and handed
     * out once.
     */
    @Test
    public void openedNotificationsAreQueuedAndHandedOutOnce()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra("notification", "{title=At launch}")).setup();
        controller.newIntent(new Intent().putExtra("notification", "{title=While running}"));
        // An intent without the extra adds nothing to the queue.
        controller.newIntent(new Intent());

        // One native call for the two opened messages.
        assertEquals("[pushNotificationOpened()]", ShadowJavaToCPPCalls.calls().toString());
        assertEquals(Arrays.asList("{title=At launch}", "{title=While running}"),
                     controller.get().getAllOpenedPushNotification());
        assertTrue(controller.get().getAllOpenedPushNotification().isEmpty());
    }

    /**
     * Checks that a refresh is silent before anyone asks for the token and reaches the native side
     * after.
     */
    @Test
    public void deviceTokenReachesTheNativeSideAndRefreshesOnlyAfterItWasAskedFor() throws Exception
    {
        PokerFirebaseInstanceIDService service = service("com.google.firebase.INSTANCE_ID_EVENT", PokerFirebaseInstanceIDService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // token-1 is refreshed before anyone asks for it, so the refresh is silent; getDeviceToken
        // then sends token-1, and the refresh to token-2 is reported.
        FirebaseInstanceId.getInstance().setToken("token-1");
        service.onTokenRefresh();
        activity.getDeviceToken();
        FirebaseInstanceId.getInstance().setToken("token-2");
        service.onTokenRefresh();

        assertEquals("[deviceTokenReceived(token-1), deviceTokenReceived(token-2)]", ShadowJavaToCPPCalls.calls().toString());
    }
}
