/*
 * Hosts a Qt activity and services requests from the native side, sending results and events back
 * through JavaToCPPCalls. Most view requests are packed into a Message and posted to a Handler
 * bound to the activity's thread. There web views are created, kept in webViewsList by integer
 * tag, attached to the content FrameLayout, and then moved, resized, shown, hidden or fed URLs,
 * HTML or script. Image and file picks leave through startActivityForResult and return in
 * onActivityResult, which also hands every result to the OAuth providers. An accelerometer
 * listener tracks orientation and reports a stable change after a delay, while immersive window
 * flags are reapplied whenever the navigation bar reappears.
 */
package org.qtproject.qt5.android.bindings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.oauth.IOAuthProvider;
import org.qtproject.qt5.android.bindings.oauth.OAuthFactory;

/**
 * Registers itself as the accelerometer listener between onStart and onStop. The Handler fields
 * below are built with a no-argument constructor during construction, so their messages run on the
 * looper of the thread that created the activity.
 */
public class MainActivity extends QtActivity implements NativeCalls, SensorEventListener {
    private static final String TAG = "MainActivity";

    /**
     * Request codes that onActivityResult matches on; the image code carries both gallery and
     * camera results.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 1;
    private static final int PICK_FILE_REQUEST_CODE = 2;
    /**
     * A grant under this code opens the gallery picker in onRequestPermissionsResult; showDialog
     * also requests under it.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 124;
    public static final int RC_GOOGLE_SIGN_IN = 125;

    /**
     * The only view type the handlers act on; a message whose type is anything else is ignored by
     * each of them.
     */
    public static int POKER_WEB_VIEW = 1;
    public static int AFTER_SEND_CREATE_VIEW_SLEEP_TIME = 350;

    /**
     * Set by setScreenOrientation when the requested orientation changes, and consumed by the next
     * onSensorChanged, which clears it and reapplies the window flags. Because it is static, it is
     * shared by every instance.
     */
    private static boolean m_needUpdateFlagsUI = false;

    private ActivityInfo m_activityInfo;

    private SensorManager m_sensorManager;
    private Sensor m_sensorAccelerometer;

    /**
     * Notification texts waiting to be collected; onCreate and onNewIntent append,
     * getAllOpenedPushNotification drains.
     */
    private ArrayList<String> m_notificationList = new ArrayList<String>();

    private Timer m_orientationTimer;
    private TimerTask m_orientationTimerTask;
    /**
     * Delay in milliseconds between the last orientation change and its report to the native side.
     */
    private static final int m_delayOrientationTimer = 1500;
    /**
     * Stays false until startOrientationTimer is called; until then changes are tracked but no
     * timer is scheduled, so nothing is reported.
     */
    private static boolean m_timerStart = false;

    /**
     * m_orientation is the latest sensor reading and m_currentOrientation the last value that
     * differed from it; both start at 0, which equals SCREEN_ORIENTATION_LANDSCAPE, so a first
     * landscape reading is not seen as a change.
     */
    private int m_currentOrientation = 0;
    private int m_orientation = 0;

    /**
     * Returns 1 for large screens, 0 for smaller ones and -1 when the size class is undefined.
     */
    public int    getIsTablet() {
        // Masking keeps only the size bits of screenLayout and drops the long/aspect and direction
        // bits.
        int deviceScreenLayoutSize = getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // SIZE_LARGE (3) and SIZE_XLARGE (4) give 1; SIZE_SMALL (1) and SIZE_NORMAL (2) give 0;
        // SIZE_UNDEFINED (0) gives -1.
        return (deviceScreenLayoutSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) ?  -1 : ((deviceScreenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? 1 : 0);
    }

    /**
     * Reports the orientation derived from the accelerometer, as an ActivityInfo
     * SCREEN_ORIENTATION_* value, not the orientation requested for the activity.
     */
    public int    getScreenOrientation() {
        return m_currentOrientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a cold start from a notification the text is queued, but pushNotificationOpened is
        // not called, unlike in onNewIntent.
        final String notification = getIntent().getStringExtra("notification");

        if (notification != null) {
            m_notificationList.add(notification);
        }

        // Starts crash reporting for Java and native code; the crashlytics* methods below rely on
        // this having run.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the layout extend into the short-edge display cutout area on Android 9 and
            // later.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Keep the screen from going to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The system clears HIDE_NAVIGATION when the user brings the bars back; seeing that bit
        // cleared triggers a reapply of the immersive flags.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    setScreenFlags();
                }
            }
        });

        m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Null on devices without an accelerometer; onStart checks for that before registering.
        m_sensorAccelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no accelerometer, onSensorChanged never runs, so the orientation stays 0 and no
        // timer is ever scheduled.
        if (m_sensorAccelerometer != null) {
            m_sensorManager.registerListener(this, m_sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final String notification = intent.getStringExtra("notification");

        if (notification != null) {
            m_notificationList.add(notification);
            // Only signals that a notification was opened while running; the text itself is
            // fetched later through getAllOpenedPushNotification.
            JavaToCPPCalls.pushNotificationOpened();
        }
    }

    /**
     * Builds an OAuth provider for each sign-in method the native configuration enables, then
     * tries to restore a session.
     */
    public void onClientConfigured() {
        if (JavaToCPPCalls.isFacebookAuthEnabled()) {
            m_facebookOAuth = new OAuthFactory().getFacebookProvider(this);
            Log.d(TAG, "facebook is initialized: " + (m_facebookOAuth != null));
        }

        if (JavaToCPPCalls.isGoogleAuthEnabled()) {
            m_googleOAuth = new OAuthFactory().getGoogleProvider(this);
            Log.d(TAG, "google is initialized: " + (m_googleOAuth != null));
        }

        // Google is tried first; if its trySignIn returns true the method ends, so Facebook's
        // trySignIn runs only when Google is absent or returns false.
        if (m_googleOAuth != null) {
            boolean result = m_googleOAuth.trySignIn();
            if (result) {
                return;
            }
        }

        if (m_facebookOAuth != null) {
            m_facebookOAuth.trySignIn();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters this listener from all sensors, which is harmless when onStart skipped
        // registration.
        m_sensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Called on every touch or key; if the navigation bar has come back, the flags are set again.
     */
    public void onUserInteraction() {
        super.onUserInteraction();

        if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            setScreenFlags();
        }
    }

    /**
     * Only sets the flag; the first timer is scheduled on the next orientation change that
     * onSensorChanged sees.
     */
    public void startOrientationTimer() {
        m_timerStart = true;
    }

    /**
     * A cancelled Timer cannot take new tasks, so each restart builds a new Timer and a new task;
     * the task runs once, 1500 ms later, on the Timer's own background thread.
     */
    public void startTimer() {
        m_orientationTimer = new Timer();
        initializeTimerTask();
        m_orientationTimer.schedule(m_orientationTimerTask, m_delayOrientationTimer);
    }

    public void stopTimer() {
        // Cancelling drops the pending task, so a change within the delay replaces the earlier
        // report instead of adding one.
        if (m_orientationTimer != null) {
            m_orientationTimer.cancel();
            m_orientationTimer = null;
        }
    }

    public void initializeTimerTask() {
        m_orientationTimerTask = new TimerTask() {
            public void run() {
                // onSensorChanged sets both fields equal on each change and restarts the timer, so
                // a report goes out only after 1500 ms with no further change. Exceptions from the
                // native call are swallowed so they cannot end the Timer thread.
                if (m_currentOrientation == m_orientation) {
                    try {
                        JavaToCPPCalls.changeOrientation(m_currentOrientation);
                    }

                    catch (Exception e) { }
                }
            }
        };
    }

    /**
     * Below Android 6 permissions are granted at install, so this returns true. Otherwise, when
     * the permission is missing, it starts a request and returns the result of checking again; the
     * user's answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // The context is cast to MainActivity, so callers must pass this activity.
                ActivityCompat.requestPermissions((MainActivity) context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Follows the same pattern for fine location; a result under code 124 is not handled in
     * onRequestPermissionsResult and only reaches super.
     */
    public boolean checkPermissionGeoLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows a cancelable explanation dialog whose positive button requests the named permission
     * under the storage request code, so its result goes through the storage case of
     * onRequestPermissionsResult.
     */
    public void showDialog(final String msg, final Context context, final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions((MainActivity) context, new String[]{permission}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // grantResults is empty when the request was interrupted, and then nothing
                // happens; a grant opens the gallery picker directly.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMediaStore();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] and values[1] are the x and y acceleration in m/s². The axis with the larger
        // magnitude decides between portrait and landscape, and the ±1 band keeps the previous
        // value when the device lies nearly flat. For example, x=0.4, y=9.6 gives PORTRAIT;
        // x=-9.7, y=0.2 gives REVERSE_LANDSCAPE; x=0.5, y=0.8 leaves it unchanged.
        if (sensorEvent.sensor == m_sensorAccelerometer) {
            float accelerationX = sensorEvent.values[0];
            float accelerationY = sensorEvent.values[1];
            if (Math.abs(accelerationY) > Math.abs(accelerationX)) {
                if (accelerationY > 1) {
                    m_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else if (accelerationY < -1) {
                    m_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            }
            else {
                if (accelerationX > 1) {
                    m_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else if (accelerationX < -1) {
                    m_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
        }

        // Any new value restarts the delay, and only when startOrientationTimer has been called.
        if (m_orientation != m_currentOrientation) {
            m_currentOrientation = m_orientation;

            stopTimer();
            if (m_timerStart) {
                startTimer();
            }
        }

        // Applies the flag change that setScreenOrientation deferred; it waits for the next
        // accelerometer event.
        if (m_needUpdateFlagsUI) {
            m_needUpdateFlagsUI = false;
            setScreenFlags();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An image pick succeeds with either a gallery Uri or a camera Bitmap in the "data" extra.
        // The result is re-encoded to the temporary path and reported to the native side as true
        // or false.
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Neither a Uri nor a "data" extra means there is nothing to save.
                if (data == null || (data.getData() == null && !data.hasExtra("data"))) {
                    JavaToCPPCalls.imagePickingFinished(false);
                }
                else {
                    // The camera hands back no Uri, only a small Bitmap in the "data" extra.
                    Bitmap sourceBitmap = data.getParcelableExtra("data");
                    // For a gallery pick the Uri is resolved to a file path through the MediaStore
                    // DATA column, and the file is decoded, replacing any camera Bitmap.
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        // Without a cursor or a row there is no path, so decoding fails and the
                        // pick is reported as failed.
                        String picturePath = null;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                picturePath = cursor.getString(columnIndex);
                            }
                            cursor.close();
                        }
                        sourceBitmap = BitmapFactory.decodeFile(picturePath);
                    }
                    FileOutputStream out = null;
                    try {
                        // Overwrites the file at m_temporaryImagePath, set beforehand through
                        // setTemporaryImagePath. A null path or a null Bitmap throws inside the
                        // try and is reported as false, and true is sent only after compress
                        // returns.
                        out = new FileOutputStream(m_temporaryImagePath);
                        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        JavaToCPPCalls.imagePickingFinished(true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        JavaToCPPCalls.imagePickingFinished(false);
                    }
                    finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            else {
                // A cancelled or failed picker activity is reported as false.
                JavaToCPPCalls.imagePickingFinished(false);
            }
        }
        else if (requestCode == PICK_FILE_REQUEST_CODE) {
            // A missing Uri means the file chooser was cancelled, and the Lollipop callback is
            // answered with an empty array. Each callback is cleared after use, so the next
            // chooser request stores a fresh one.
            if (data == null || data.getData() == null) {
                if(mUploadMessage != null) {
                    mUploadMessage = null;
                }

                if(mUploadMessageforAndroid5 != null) {
                    mUploadMessageforAndroid5.onReceiveValue(new Uri[0]);
                    mUploadMessageforAndroid5 = null;
                }
            }
            else {
                if(mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(data.getData());
                    mUploadMessage = null;
                }

                if(mUploadMessageforAndroid5 != null) {
                    mUploadMessageforAndroid5.onReceiveValue(new Uri[] { data.getData() });
                    mUploadMessageforAndroid5 = null;
                }
            }
        }

        // Every result, including the pick codes above, is also handed to super and to both OAuth
        // providers.
        super.onActivityResult(requestCode, resultCode, data);

        if (m_googleOAuth != null) {
            m_googleOAuth.onActivityResult(requestCode, resultCode, data);
        }

        if (m_facebookOAuth != null) {
            m_facebookOAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or a picker closes, applies the flags again.
        if (hasFocus){
            setScreenFlags();
        }
    }

    /**
     * Picks immersive flags by API level and by the requested orientation, and on Lollipop and
     * later adds a translucent status bar.
     */
    private void setScreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // In portrait FULLSCREEN and LAYOUT_FULLSCREEN are left out, so the status bar stays
            // while the navigation bar is hidden; in landscape both bars are hidden.
            // IMMERSIVE_STICKY hides swiped-in bars again on its own.
            if (m_sensorOrientationApp == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On Android 4.1 to 4.3 hidden navigation returns on any touch; onUserInteraction and
            // the visibility listener then reapply these flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            // Before Android 4.1 only the window-level fullscreen flag is set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Lets the window draw behind a translucent status bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * A linear scan that returns the first view whose tag matches, or null. With duplicate tags
     * the earliest created view wins. The cast unboxes the Integer tag that the create handler
     * sets.
     */
    protected PokerWebView findWebViewByTag(int tag) {
        PokerWebView webViewRes = null;
        for (int i = 0; i < webViewsList.size(); i++) {
            PokerWebView wv = webViewsList.get(i);
            if ((int)wv.getTag() == tag) {
                webViewRes = wv;
                break;
            }
        }

        return webViewRes;
    }

    /**
     * Message layout: what is the tag and obj the boxed type. The new view is only registered in
     * webViewsList; it appears on screen after attachPokerViewToMainLayout.
     */
    protected Handler createNewPokerViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            if ((int)msg.obj == POKER_WEB_VIEW) {
                PokerWebView webView = new PokerWebView(MainActivity.this, MainActivity.this);
                webView.setTag(msg.what);
                // File chooser requests from the page are routed to pickFile. The callback is
                // stored in a field and answered in onActivityResult under PICK_FILE_REQUEST_CODE.
                webView.setWebChromeClient(webView.new PokerWebChromeClient() {
                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                        mUploadMessageforAndroid5 = uploadMsg;
                        pickFile();
                        // Returning true tells the WebView that the app will answer uploadMsg
                        // itself.
                        return true;
                    }

                    // Undocumented file chooser callbacks, not part of the public WebChromeClient API
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        openFileChooser(uploadMsg);
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                        openFileChooser(uploadMsg);
                    }

                    // All the older overloads end here and fill the single-Uri callback.
                    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                        mUploadMessage = uploadMsg;
                        pickFile();
                    }
                });

                webViewsList.add(webView);
            }
        }
    };

    /**
     * All these Handlers share one looper queue, so requests sent from one thread run in the order
     * they were sent; an attach sent after a create therefore finds the view.
     */
    public void createNewPokerView(int type, int tag) {
        Message msg = new Message();
        msg.what = tag;
        msg.obj = type;
        createNewPokerViewHandler.sendMessage(msg);
    }

    /**
     * Takes the view out of the registry, detaches it from the content layout, removes its
     * snapshot and then calls onResume.
     */
    protected Handler removePokerViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View viewToRemove = null;
            if ((int)msg.obj == POKER_WEB_VIEW) {
                PokerWebView webView = findWebViewByTag(msg.what);
                viewToRemove = webView;
                if (webView != null) {
                    webViewsList.remove(webView);
                }
            }

            if (viewToRemove != null) {
                FrameLayout mainLayout = findViewById(android.R.id.content);
                mainLayout.removeView(viewToRemove);

                // The cast holds because only PokerWebView instances are found, and PokerWebView
                // is an IPokerView.
                IPokerView pokerView = (IPokerView)viewToRemove;
                pokerView.removeSnapshot();
                onResume();
            }
        }
    };

    public void removePokerView(int type, int tag) {
        Message msg = new Message();
        msg.what = tag;
        msg.obj = type;
        removePokerViewHandler.sendMessage(msg);
    }

    /**
     * Sets arg1 and arg2 as the left and top margins. The view must already be attached through
     * the attach handler, since before that getLayoutParams returns null.
     */
    protected Handler movePokerViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View viewToMove = null;
            if ((int)msg.obj == POKER_WEB_VIEW) {
                viewToMove = findWebViewByTag(msg.what);
            }

            if (viewToMove != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewToMove.getLayoutParams();
                params.leftMargin = msg.arg1;
                params.topMargin = msg.arg2;
                viewToMove.setLayoutParams(params);
            }
        }
    };

    public void movePokerView(int type, int tag, int x, int y) {
        Message msg = new Message();
        msg.what = tag;
        msg.arg1 = x;
        msg.arg2 = y;
        msg.obj = type;
        movePokerViewHandler.sendMessage(msg);
    }

    /**
     * Sets arg1 and arg2 as the width and height in pixels; like moving, this needs the
     * FrameLayout params given at attach time.
     */
    protected Handler resizePokerViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View viewToResize = null;
            if ((int)msg.obj == POKER_WEB_VIEW) {
                viewToResize = findWebViewByTag(msg.what);
            }

            if (viewToResize != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewToResize.getLayoutParams();
                params.width = msg.arg1;
                params.height = msg.arg2;
                viewToResize.setLayoutParams(params);
            }
        }
    };

    public void resizePokerView(int type, int tag, int w, int h) {
        Message msg = new Message();
        msg.what = tag;
        msg.arg1 = w;
        msg.arg2 = h;
        msg.obj = type;
        resizePokerViewHandler.sendMessage(msg);
    }

    /**
     * A Message has only two int arguments, so the four attach values travel in obj and the type
     * moves into arg1.
     */
    private class Position {
        public int x, y, w, h;
    }

    /**
     * Unlike the other handlers, the type is read from arg1 here, because obj holds the Position.
     */
    protected Handler attachPokerViewToMainLayoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View viewToAttach = null;
            if (msg.arg1 == POKER_WEB_VIEW) {
                viewToAttach = findWebViewByTag(msg.what);
            }

            if (viewToAttach != null) {
                Position pos = (Position)msg.obj;
                FrameLayout mainLayout = findViewById(android.R.id.content);
                // Sizes are pixels; -1 and -2 mean MATCH_PARENT and WRAP_CONTENT.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pos.w, pos.h);
                params.leftMargin = pos.x;
                params.topMargin = pos.y;
                // addView throws if the view already has a parent, so a view must be removed
                // before it is attached again.
                mainLayout.addView(viewToAttach, params);
            }
        }
    };

    public void attachPokerViewToMainLayout(int type, int tag, int x, int y, int w, int h) {
        Message msg = new Message();
        msg.what = tag;
        Position pos = new Position();
        pos.x = x; pos.y = y;
        pos.w = w; pos.h = h;
        msg.obj = pos;
        msg.arg1 = type;
        attachPokerViewToMainLayoutHandler.sendMessage(msg);
    }

    /**
     * arg1 carries the requested visibility; an unknown tag or type ends the handler early.
     */
    protected Handler setVisibilityForPokerViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View viewToSet = null;
            if ((int)msg.obj == POKER_WEB_VIEW) {
                viewToSet = findWebViewByTag(msg.what);
            }

            if (viewToSet == null) {
                return;
            }

            // VISIBLE is 0, INVISIBLE 4 and GONE 8; any other value hides the view as INVISIBLE.
            switch (msg.arg1) {
                case View.VISIBLE:
                    viewToSet.setVisibility(View.VISIBLE);
                    break;

                case View.GONE:
                    viewToSet.setVisibility(View.GONE);
                    break;

                case View.INVISIBLE:
                    viewToSet.setVisibility(View.INVISIBLE);
                    break;

                default:
                    viewToSet.setVisibility(View.INVISIBLE);
                    break;
            }

            // Setting the same params again requests a new layout pass. A view not yet attached
            // has none.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewToSet.getLayoutParams();
            if (params != null) {
                viewToSet.setLayoutParams(params);
            }
        }
    };

    public void setVisibilityForPokerView(int type, int tag, int visibility) {
        Message msg = new Message();
        msg.what = tag;
        msg.arg1 = visibility;
        msg.obj = type;
        setVisibilityForPokerViewHandler.sendMessage(msg);
    }

    /**
     * Reads the registry directly on the caller's thread. A view whose create message is still
     * queued is not found, and -1 is returned.
     */
    public int getVisibilityForPokerView(int type, int tag) {
        View viewToGet = null;
        if (type == POKER_WEB_VIEW) {
            viewToGet = findWebViewByTag(tag);
        }

        return (viewToGet != null) ? viewToGet.getVisibility() : -1;
    }

    /**
     * Message layout: what is the tag, arg1 the flag as 1 or 0, and arg2 the type.
     */
    protected Handler enableSnapshootingForPokerViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            IPokerView viewToSet = null;
            if (msg.arg2 == POKER_WEB_VIEW) {
                viewToSet = findWebViewByTag(msg.what);
            }

            if (viewToSet != null)
            {
                viewToSet.enableSnapshooting(msg.arg1 != 0);
            }
        }
    };

    public void enableSnapshootingForPokerView(int type, int tag, boolean enable) {
        Message msg = new Message();
        msg.what = tag;
        msg.arg1 = enable ? 1 : 0;
        msg.arg2 = type;
        enableSnapshootingForPokerViewHandler.sendMessage(msg);
    }

    /**
     * Must be set before an image pick returns, because onActivityResult writes the picked image
     * to this path.
     */
    public void setTemporaryImagePath(String path) {
        m_temporaryImagePath = path;
    }

    /**
     * Runs only when the storage permission check passes. Otherwise the request started by the
     * check leads to the gallery picker from onRequestPermissionsResult.
     */
    protected Handler pickImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (checkPermissionREAD_EXTERNAL_STORAGE(MainActivity.this)) {
                // Source types 0 and 2 open the gallery and 1 the camera; any other value starts
                // nothing and reports nothing.
                if (msg.arg1 == 0 || msg.arg1 == 2) {
                    Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(imagePickerIntent, PICK_IMAGE_REQUEST_CODE);
                }
                else if (msg.arg1 == 1) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
                }
            }
        }
    };

    public void pickImage(int sourceType) {
        Message msg = new Message();
        msg.arg1 = sourceType;
        pickImageHandler.sendMessage(msg);
    }

    private void showMediaStore() {
        Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(imagePickerIntent, PICK_IMAGE_REQUEST_CODE);
    }

    /**
     * Asks any content provider for an image; the Uri comes back under PICK_FILE_REQUEST_CODE and
     * goes to the pending web view callback.
     */
    public void pickFile() {
        Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        filePickerIntent.setType("image/*");
        startActivityForResult(filePickerIntent, PICK_FILE_REQUEST_CODE);
    }


    /**
     * 0 requests sensor portrait and any other value sensor landscape, which lets the device turn
     * 180 degrees within that axis. The window flags depend on this value, so a change marks them
     * for update on the next sensor event.
     */
    public void setScreenOrientation(int orientation) {
        int oldSensorOrientationApp = m_sensorOrientationApp;
        m_sensorOrientationApp = (orientation == 0) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        setRequestedOrientation(m_sensorOrientationApp);
        if (m_sensorOrientationApp != oldSensorOrientationApp) {
            m_needUpdateFlagsUI = true;
        }
   }

    /**
     * Does nothing when the file is missing. Before Android 7 a file Uri is used. From Android 7
     * on, exposing a file Uri throws, so a content Uri from FileProvider is used, whose authority
     * must match the provider declared in the manifest, and the installer is given read access.
     */
    public void installApk(String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File file = new File(path);
            if (file.exists()) {
                Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(promptInstall);
            }
        }
        else {
            File file = new File(path);
            if (file.exists()) {
                Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        }
    }

    public void getDeviceToken() {
        // Switches on token-update handling in the service, then sends the current token; this
        // token may be null if none has been generated yet.
        PokerFirebaseInstanceIDService.setHandleDeviceTokenUpdates(true);
        String token = FirebaseInstanceId.getInstance().getToken();
        JavaToCPPCalls.deviceTokenReceived(token);
    }

    public ArrayList<String> getAllOpenedPushNotification() {
        // Returns a copy and then clears the list, so each notification is handed out once.
        ArrayList<String> list = new ArrayList<String>(m_notificationList);
        m_notificationList.clear();

        return list;
    }

    public String getAppsFlyerId() {
        return PokerAFApplication.getAppsFlyerId();
    }

    public String getAndroidID() {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public int getDevicePixelRatio() {
        // Density times ten, truncated: 2.625 gives 26, 3.0 gives 30 and 1.5 gives 15.
        return (int)((getResources().getDisplayMetrics().density) * 10);
    }

    // WebView methods
    public void runJavaScriptAtWebView(int tag, String javaScript) {
        Message msg = new Message();
        msg.what = tag;
        msg.obj = javaScript;
        runJavaScriptAtWebViewHandler.sendMessage(msg);
    }

    protected Handler runJavaScriptAtWebViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            PokerWebView webView = findWebViewByTag(msg.what);
            if (webView != null) {
                webView.evaluateJavascript(msg.obj.toString(), null);
            }
        }
    };

    /**
     * Each web view request below is posted with the tag in what and handled on the looper thread;
     * an unknown tag is ignored.
     */
    public void loadUrlAtWebView(int tag, String url) {
        Message msg = new Message();
        msg.what = tag;
        msg.obj = url;
        loadUrlAtWebViewHandler.sendMessage(msg);
    }

    protected Handler loadUrlAtWebViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            PokerWebView webView = findWebViewByTag(msg.what);
            if (webView != null) {
                webView.loadUrl(msg.obj.toString());
            }
        }
    };

    public void loadHtmlAtWebView(int tag, String html) {
        Message msg = new Message();
        msg.what = tag;
        msg.obj = html;
        loadHtmlAtWebViewHandler.sendMessage(msg);
    }

    protected Handler loadHtmlAtWebViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            PokerWebView webView = findWebViewByTag(msg.what);
            if (webView != null) {
                // The string is passed as inline HTML with UTF-8 declared, not as a URL.
                webView.loadData(msg.obj.toString(), "text/html; charset=UTF-8", "UTF-8");
            }
        }
    };

    public void setVerticalScrollBarEnabledForWebView(int tag, boolean enabled) {
        Message msg = new Message();
        msg.what = tag;
        // A Message has no boolean field, so the flag travels as 1 or 0 in arg1.
        msg.arg1 = (enabled) ? 1 : 0;
        setVerticalScrollBarEnabledForWebViewHandler.sendMessage(msg);
    }

    protected Handler setVerticalScrollBarEnabledForWebViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            PokerWebView webView = findWebViewByTag(msg.what);
            if (webView != null) {
                webView.setVerticalScrollBarEnabled(msg.arg1 > 0);
            }
        }
    };

    public void setHorizontalScrollBarEnabledForWebView(int tag, boolean enabled) {
        Message msg = new Message();
        msg.what = tag;
        msg.arg1 = (enabled) ? 1 : 0;
        setHorizontalScrollBarEnabledForWebViewHandler.sendMessage(msg);
    }

    protected Handler setHorizontalScrollBarEnabledForWebViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            PokerWebView webView = findWebViewByTag(msg.what);
            if (webView != null) {
                webView.setHorizontalScrollBarEnabled(msg.arg1 > 0);
            }
        }
    };

    public void setIsBanner(int tag, boolean isBanner) {
        Message msg = new Message();
        msg.what = tag;
        msg.arg1 = (isBanner) ? 1 : 0;
        setIsBannerHandler.sendMessage(msg);
    }

    protected Handler setIsBannerHandler = new Handler() {
        public void handleMessage(Message msg) {
            PokerWebView webView = findWebViewByTag(msg.what);
            if (webView != null) {
                webView.setIsBanner(msg.arg1 == 1);
            }
        }
    };

    /**
     * Maps the native priority codes to android.util.Log levels: 0 ASSERT, 1 DEBUG, 2 ERROR, 3
     * INFO, 4 VERBOSE, and any other value WARN.
     */
    public void crashlyticsLog(int priority, String TAG, String message) {
        int p;
        switch (priority) {
            case 0:
                p = Log.ASSERT;
                break;

            case 1:
                p = Log.DEBUG;
                break;

            case 2:
                p = Log.ERROR;
                break;

            case 3:
                p = Log.INFO;
                break;

            case 4:
                p = Log.VERBOSE;
                break;

            default:
                p = Log.WARN;
        }

        Crashlytics.log(p, TAG, message);
    }

    public void crashlyticsSetBool(String key, boolean value) {
        Crashlytics.setBool(key, value);
    }

    public void crashlyticsSetInt(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    public void crashlyticsSetDouble(String key, double value) {
        Crashlytics.setDouble(key, value);
    }

    public void crashlyticsSetFloat(String key, float value) {
        Crashlytics.setFloat(key, value);
    }

    public void crashlyticsSetString(String key, String value) {
        Crashlytics.setString(key, value);
    }

    /**
     * Does nothing when onClientConfigured did not create the provider.
     */
    private void googleSignIn() {
        if (m_googleOAuth != null) {
            m_googleOAuth.signIn();
        }
    }

    private void facebookSignIn() {
        if (m_facebookOAuth != null) {
            m_facebookOAuth.signIn();
        }
    }

    /**
     * 1 selects Google and 2 Facebook; other values are ignored.
     */
    public void onSignIn(int authType) {
        if (authType == 1) {
            googleSignIn();
        }

        else if (authType == 2) {
            facebookSignIn();
        }
    }

    /**
     * Signs out of every provider that exists, so both sessions end together.
     */
    public void onLogout() {
        if (m_googleOAuth != null) {
            m_googleOAuth.signOut();
        }

        if (m_facebookOAuth != null) {
            m_facebookOAuth.signOut();
        }
    }

    private class RowCol {
        public int row;
        public int column;
    }

    private class PokerFont {
        public int m_size;
        public String m_family;
        public boolean m_isBold;
        public boolean m_isItalic;
    }

    /**
     * Starts as sensor portrait, so setScreenFlags keeps the status bar until setScreenOrientation
     * asks for landscape; it is not applied to the activity until that call.
     */
    private int m_sensorOrientationApp = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    /**
     * Registry of created web views, searched by tag; the handlers add and remove entries on the
     * looper thread.
     */
    protected ArrayList <PokerWebView> webViewsList = new ArrayList<>();

    public String pokerViewsSnapshotsDir = "pokerViewsSnapshots/";
    public String webViewSnapshotFilePrefix = "webView";

    /**
     * Null when the sign-in method is disabled or the factory returns null, so every use checks
     * for null.
     */
    private IOAuthProvider m_googleOAuth;
    private IOAuthProvider m_facebookOAuth;

    // File Picker
    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> mUploadMessageforAndroid5 = null;

    /**
     * Destination of the JPEG written after an image pick.
     */
    private String m_temporaryImagePath;
}
