/*
 * Declares static methods whose bodies live in native code; the Java side calls them to report
 * sign-in, image picking, orientation, push and WebView events.
 */
package org.qtproject.qt5.android.bindings;

public class JavaToCPPCalls
{
    public static native void trySignIn(String oauthLogin, String oauthToken);
    public static native void imagePickingFinished(boolean isSuccessfulResult);
    public static native void onOAuthCancelled();

    public static native void changeOrientation(int orientation);

    public static native boolean isGoogleAuthEnabled();
    public static native boolean isFacebookAuthEnabled();
    public static native void showAuthorizationError();
    public static native void pushNotificationOpened();

    // Firebase InstanceID service uses this call to send the device token
    public static native void deviceTokenReceived(String deviceTokenID);

    // WebView
    public static native void webViewWindowCloseRequested(int viewId);
    /**
     * PokerWebView sends false on load errors, SSL errors and HTTP auth requests, and true from
     * onPageFinished only when no load error came before it.
     */
    public static native void webViewLoadingFinished(int viewId, boolean isSuccessfulResult);
    public static native void webViewLinkClicked(int viewId, String url);
}
