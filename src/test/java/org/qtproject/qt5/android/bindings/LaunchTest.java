/*
 * Checks the manifest setup and the state at launch. The application class must be
 * PokerAFApplication, and the launcher intent must lead to MainActivity. The window keeps the
 * screen on and draws into the short-edge cutout. A notification extra in the launch intent is
 * queued and handed out once.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Before
    public void newNativeSide()
    {
        ShadowJavaToCPPCalls.reset();
    }

    @Test
    public void launchesFromTheManifestAndQueuesTheLaunchNotification()
    {
        // RuntimeEnvironment gives the application the manifest declares.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PokerAFApplication);

        // Resolved from the manifest's launcher entry, not built by hand.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The same extra a tapped push notification carries, as PushTest shows.
        launch.putExtra("notification", "{title=Table open}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertNotEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Short-edges mode lets content extend into a display cutout on the short sides of the
        // screen.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
        // The first read returns the queued message and empties the queue, so the second read is
        // empty.
        assertEquals(Arrays.asList("{title=Table open}"), activity.getAllOpenedPushNotification());
        assertTrue(activity.getAllOpenedPushNotification().isEmpty());
    }
}
