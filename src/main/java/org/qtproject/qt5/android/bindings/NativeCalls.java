/*
 * Lists the operations an implementation must provide: sign-in and logout, image picking, APK
 * install, orientation and device queries, push tokens, WebView loading and scripting, Crashlytics
 * logging, and the creation, placement, sizing, visibility and snapshotting of poker views. Each
 * WebView method addresses its view by an int id, and each poker-view method by a type as well.
 */
package org.qtproject.qt5.android.bindings;

import java.util.ArrayList;

public interface NativeCalls
{
    void onSignIn(int signType);
    void onLogout();
    void pickImage(int sourceType);
    void installApk(String path);
    void setTemporaryImagePath(String path);

    ArrayList<String> getAllOpenedPushNotification();

    int getScreenOrientation();
    void setScreenOrientation(int orientation);

    int getIsTablet();
    int getDevicePixelRatio();

    String getAndroidID();
    /**
     * Returns nothing, so the token has to reach the caller some other way, such as
     * JavaToCPPCalls.deviceTokenReceived.
     */
    void getDeviceToken();
    void onClientConfigured();
    String getAppsFlyerId();

    boolean checkPermissionGeoLocation();

    // WebView
    void loadUrlAtWebView(int viewId, String url);
    void loadHtmlAtWebView(int viewId, String html);
    void runJavaScriptAtWebView(int viewId, String javaScript);
    void setVerticalScrollBarEnabledForWebView(int viewId, boolean isEnabled);
    void setHorizontalScrollBarEnabledForWebView(int viewId, boolean isEnabled);

    // Firebase Crashlytics Bindings
    void crashlyticsLog(int priority, String tag, String message);
    void crashlyticsSetBool(String key, boolean value);
    void crashlyticsSetDouble(String key, double value);
    void crashlyticsSetFloat(String key, float value);
    void crashlyticsSetInt(String key, int value);
    void crashlyticsSetString(String key, String value);

    // Poker views
    void setVisibilityForPokerView(int type, int viewId, int visibility);
    int getVisibilityForPokerView(int type, int viewId);
    void createNewPokerView(int type,int viewId);

    void setIsBanner(int viewId, boolean isBanner);

    /**
     * PokerWebView.enableSnapshooting holds the same flag; while it is on, each draw writes the
     * view to a PNG file.
     */
    void enableSnapshootingForPokerView(int type,int viewId, boolean isEnable);
    
    void removePokerView(int type,int viewId);
    void movePokerView(int type,int viewId, int x, int y);
    void resizePokerView(int type,int viewId, int width, int height);
    void attachPokerViewToMainLayout(int type,int viewId, int x, int y, int width, int height);
    void startOrientationTimer();
}
