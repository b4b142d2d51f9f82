/*
 * Prints what a bare launch reaches instead of asserting it, so it fails only when the launch
 * itself throws.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part of a start and no more, with Robolectric as the host: the application from
 * the manifest, then the activity from its launcher intent, with a "notification" extra when
 * -Dnotification=... is given. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the lines below would then
        // throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String notification = System.getProperty("notification");
        if (notification != null) {
            launch.putExtra("notification", notification);
        }

        // The class comes from the launcher intent, so whatever activity the manifest declares is
        // the one started. asSubclass throws if that class is not an Activity.
        Class<? extends Activity> activityClass =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Runs the tasks posted to the main thread during setup, so the printout also covers the
        // work they do.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application " + app.getClass().getName() + " created");
        System.out.println("Activity " + activity.getClass().getName() + " is up");
        if (activity instanceof NativeCalls) {
            System.out.println("Opened notifications: " + ((NativeCalls) activity).getAllOpenedPushNotification());
        }
        // Every native call is listed here, the auth-flag queries included.
        System.out.println("Reached the native side: " + ShadowJavaToCPPCalls.calls());
    }
}
