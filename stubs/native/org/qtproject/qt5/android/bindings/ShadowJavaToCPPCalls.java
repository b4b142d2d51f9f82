package org.qtproject.qt5.android.bindings;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native client's side of JavaToCPPCalls, which is C++ code loaded by Qt and
 * can't run here. Every call is recorded in order as "name(arg, ...)" and logged, so whoever plays
 * the native side reads what reached it; the auth flags are false until that player sets them.
 */
@Implements(JavaToCPPCalls.class)
public class ShadowJavaToCPPCalls
{
    private static final String TAG = "NativeSide";
    private static final List<String> sm_calls = Collections.synchronizedList(new ArrayList<String>());
    private static boolean sm_googleAuthEnabled = false;
    private static boolean sm_facebookAuthEnabled = false;

    public static List<String> calls()
    {
        synchronized (sm_calls) {
            return new ArrayList<String>(sm_calls);
        }
    }

    public static void setGoogleAuthEnabled(boolean enabled)
    {
        sm_googleAuthEnabled = enabled;
    }

    public static void setFacebookAuthEnabled(boolean enabled)
    {
        sm_facebookAuthEnabled = enabled;
    }

    // Robolectric keeps static state between tests, so each test starts with this.
    public static void reset()
    {
        sm_calls.clear();
        sm_googleAuthEnabled = false;
        sm_facebookAuthEnabled = false;
    }

    private static void record(String name, Object... args)
    {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String line = call.append(')').toString();
        Log.d(TAG, line);
        sm_calls.add(line);
    }

    /**
     * Each native entry point here only records its call and does none of the client's work. The
     * two auth queries also record themselves and answer with the flags set from Java.
     */
    @Implementation
    protected static void trySignIn(String oauthLogin, String oauthToken) { record("trySignIn", oauthLogin, oauthToken); }

    @Implementation
    protected static void imagePickingFinished(boolean isSuccessfulResult) { record("imagePickingFinished", isSuccessfulResult); }

    @Implementation
    protected static void onOAuthCancelled() { record("onOAuthCancelled"); }

    @Implementation
    protected static void changeOrientation(int orientation) { record("changeOrientation", orientation); }

    @Implementation
    protected static boolean isGoogleAuthEnabled()
    {
        record("isGoogleAuthEnabled");
        return sm_googleAuthEnabled;
    }

    @Implementation
    protected static boolean isFacebookAuthEnabled()
    {
        record("isFacebookAuthEnabled");
        return sm_facebookAuthEnabled;
    }

    @Implementation
    protected static void showAuthorizationError() { record("showAuthorizationError"); }

    @Implementation
    protected static void pushNotificationOpened() { record("pushNotificationOpened"); }

    @Implementation
    protected static void deviceTokenReceived(String deviceTokenID) { record("deviceTokenReceived", deviceTokenID); }

    @Implementation
    protected static void webViewWindowCloseRequested(int viewId) { record("webViewWindowCloseRequested", viewId); }

    @Implementation
    protected static void webViewLoadingFinished(int viewId, boolean isSuccessfulResult) { record("webViewLoadingFinished", viewId, isSuccessfulResult); }

    @Implementation
    protected static void webViewLinkClicked(int viewId, String url) { record("webViewLinkClicked", viewId, url); }
}
