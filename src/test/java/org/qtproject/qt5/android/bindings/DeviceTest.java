/*
 * Robolectric tests of the device calls MainActivity offers the native side: picking images from
 * the gallery or camera after the storage permission, the page file chooser, APK install, the
 * location permission, accelerometer orientation, immersive flags, device facts and Crashlytics
 * logging. Each test gets a fresh activity with an accelerometer already present when it starts.
 * The calls that reach native code are checked as the list ShadowJavaToCPPCalls records, which is
 * reset before each test.
 */
package org.qtproject.qt5.android.bindings;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private MainActivity m_activity;
    /**
     * The activity's own sensor manager; tilt sends readings through it to the listeners the
     * activity registered.
     */
    private SensorManager m_sensors;

    // Plays MediaStore: each image Uri's DATA column is the path of the picture it stands for.
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Static because Robolectric builds the provider object itself; the test sets the path
         * before registering the provider.
         */
        static String s_picturePath;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri, projection and selection: any query gets one row holding s_picturePath.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { s_picturePath });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void launchOnADeviceWithAnAccelerometer()
    {
        // Cleared first, so each test sees only the native calls it caused.
        ShadowJavaToCPPCalls.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The sensor is added before setup() runs the activity's lifecycle, so the activity finds
        // an accelerometer when it starts listening.
        m_sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(m_sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        m_activity = controller.setup().get();
    }

    /**
     * Runs the tasks posted to the main looper; the tests call it after native-side entry points
     * before they check the effect.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes the next recorded start, so a second call after the last one gives null.
     */
    private ShadowActivity.IntentForResult started()
    {
        return shadowOf(m_activity).getNextStartedActivityForResult();
    }

    /**
     * x and y are accelerometer axes in m/s² with z held at 0; for example (0.3, 9.6) is a phone
     * held upright.
     */
    private void tilt(float x, float y)
    {
        Sensor accelerometer = m_sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(m_sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, 0 }).build());
    }

    /**
     * Follows a gallery pick from the permission request to the JPEG file on disk and the native
     * result.
     */
    @Test
    public void galleryPickWaitsForStorageThenWritesThePictureAsJpeg() throws Exception
    {
        // An 8 by 6 PNG, so the output can show both a change of format and the size kept.
        File picture = new File(m_activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreStandIn.s_picturePath = picture.getPath();
        // Registered under the MediaStore authority, so looking up the DATA column for the picked
        // content Uri leads to the PNG above.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File temporary = new File(m_activity.getCacheDir(), "upload.jpg");

        m_activity.setTemporaryImagePath(temporary.getPath());
        // As the tests show, source 0 and 2 open the gallery, 1 the camera and 3 nothing.
        m_activity.pickImage(0);
        idle();
        // With no storage permission yet, only the permission dialog has started; the null next
        // start shows the gallery is waiting for the answer.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().intent.getAction());
        assertNull(started());
        assertEquals(STORAGE, shadowOf(m_activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant and the callback are both done by hand: the grant so later checks pass, and
        // the callback because that is what lets the activity go on to the gallery.
        shadowOf(m_activity.getApplication()).grantPermissions(STORAGE);
        m_activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                                              new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowActivity.IntentForResult gallery = started();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());

        // receiveResult delivers the result under the request code the gallery was started with.
        shadowOf(m_activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                                           new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        byte[] written = Files.readAllBytes(temporary.toPath());
        // A JPEG begins with the marker FF D8, so the PNG was encoded again; a width of 8 shows
        // the same picture was written.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(written, 2));
        assertEquals(8, BitmapFactory.decodeFile(temporary.getPath()).getWidth());
        assertEquals("[imagePickingFinished(true)]", ShadowJavaToCPPCalls.calls().toString());
    }

    /**
     * Checks which picker each source starts and that every pick without a picture reports false.
     */
    @Test
    public void eachSourceStartsItsPickerAndAPickWithoutAPictureReportsFalse()
    {
        // The permission is granted up front, so pickImage starts each picker without the
        // permission step.
        shadowOf(m_activity.getApplication()).grantPermissions(STORAGE);
        m_activity.pickImage(1);
        idle();
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        m_activity.pickImage(2);
        idle();
        ShadowActivity.IntentForResult gallery = started();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        m_activity.pickImage(3);
        idle();
        assertNull(started());

        // Four failures: camera cancelled, no data Uri, a Uri with no provider behind it, and a
        // Uri with no row; each gives exactly one false.
        shadowOf(m_activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        shadowOf(m_activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        // A Uri that no provider answers, then one that MediaStore has no row for.
        shadowOf(m_activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                                           new Intent().setData(Uri.parse("content://com.example.gallery/images/404")));
        shadowOf(m_activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                                           new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        assertEquals("[imagePickingFinished(false), imagePickingFinished(false), imagePickingFinished(false), "
                     + "imagePickingFinished(false)]", ShadowJavaToCPPCalls.calls().toString());
    }

    @Test
    public void cameraPhotoIsWrittenAsJpegAtTheTemporaryPath()
    {
        shadowOf(m_activity.getApplication()).grantPermissions(STORAGE);
        File temporary = new File(m_activity.getCacheDir(), "photo.jpg");
        m_activity.setTemporaryImagePath(temporary.getPath());
        m_activity.pickImage(1);
        idle();
        // The camera hands back no Uri, only a small Bitmap in the "data" extra.
        shadowOf(m_activity).receiveResult(started().intent, Activity.RESULT_OK,
                                           new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        // The 4 by 3 bitmap from the extra was written to the temporary path, since the decoded
        // width is 4.
        assertEquals(4, BitmapFactory.decodeFile(temporary.getPath()).getWidth());
        assertEquals("[imagePickingFinished(true)]", ShadowJavaToCPPCalls.calls().toString());
    }

    /**
     * Checks that a page's file input opens an image chooser and always gets a callback, even on
     * cancel.
     */
    @Test
    public void pageFileChooserHandsThePickedImageOrNothingToThePage()
    {
        m_activity.createNewPokerView(MainActivity.POKER_WEB_VIEW, 3);
        idle();
        PokerWebView view = m_activity.findWebViewByTag(3);
        WebChromeClient client = shadowOf(view).getWebChromeClient();
        List<Uri[]> handed = new ArrayList<Uri[]>();
        Uri image = Uri.parse("content://media/external/images/media/7");

        // True means the activity takes over the request; handed::add records each Uri array it
        // passes back.
        assertTrue(client.onShowFileChooser(view, handed::add, null));
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        shadowOf(m_activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        client.onShowFileChooser(view, handed::add, null);
        // A cancelled chooser still answers, with an empty array and not null, as the last
        // assertion checks.
        shadowOf(m_activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[] { image }, handed.get(0));
        assertArrayEquals(new Uri[0], handed.get(1));
    }

    /**
     * Checks that an APK path that does not exist starts nothing and that a real one is offered to
     * the installer.
     */
    @Test
    public void installApkOffersAnExistingFileThroughFileProvider() throws Exception
    {
        File apk = new File(m_activity.getFilesDir(), "update.apk");
        apk.createNewFile();
        m_activity.installApk(new File(m_activity.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(m_activity).getNextStartedActivity());

        m_activity.installApk(apk.getPath());
        Intent install = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is offered as a FileProvider content Uri under the "files" path, with a read
        // grant so the installer can open it.
        assertEquals("content://org.qtproject.qt5.android.bindings.fileprovider/files/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Checks that the first check asks for location and returns false, and the one after the grant
     * returns true.
     */
    @Test
    public void geoLocationIsRequestedUntilGranted()
    {
        assertFalse(m_activity.checkPermissionGeoLocation());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                     shadowOf(m_activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(m_activity.checkPermissionGeoLocation());
    }

    @Test
    public void accelerometerGivesTheOrientationAndOnlyAHeldOneReachesTheNativeSide() throws Exception
    {
        List<Integer> orientations = new ArrayList<Integer>();
        // Upright, upside down, tilted right, tilted left, then nearly flat.
        float[][] readings = { { 0.3f, 9.6f }, { 0.5f, -9.6f }, { 9.7f, 0.5f }, { -9.7f, 0.5f }, { 0.2f, 0.3f } };
        for (float[] reading : readings) {
            tilt(reading[0], reading[1]);
            orientations.add(m_activity.getScreenOrientation());
        }
        // These values match the ActivityInfo constants for portrait 1, reverse portrait 9,
        // landscape 0 and reverse landscape 8; the nearly flat reading leaves the last value, 8,
        // unchanged.
        assertEquals(Arrays.asList(1, 9, 0, 8, 8), orientations);

        // With the timer running, a portrait reading is replaced after 500 ms by a landscape one.
        m_activity.startOrientationTimer();
        tilt(0.3f, 9.6f);
        Thread.sleep(500);
        tilt(9.7f, 0.5f);
        // Polls for up to 5 s for the first native call, then waits 300 ms more to catch any later
        // one.
        for (int waited = 0; waited < 5000 && ShadowJavaToCPPCalls.calls().isEmpty(); waited += 100) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        // Only the landscape value that stayed reaches the native side; the short-lived portrait
        // reading never does.
        assertEquals("[changeOrientation(0)]", ShadowJavaToCPPCalls.calls().toString());
    }

    /**
     * Checks that each orientation mode sets the matching sensor orientation and system UI flags,
     * and that the flags come back after they are cleared.
     */
    @Test
    public void screenOrientationChoosesTheSensorModeAndItsImmersiveFlags()
    {
        View decor = m_activity.getWindow().getDecorView();
        // The mask also covers FULLSCREEN, so the portrait check proves that flag is off.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        m_activity.setScreenOrientation(0);
        m_activity.onWindowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, m_activity.getRequestedOrientation());
        assertEquals(hidden, decor.getSystemUiVisibility() & (hidden | View.SYSTEM_UI_FLAG_FULLSCREEN));

        // Mode 1 is checked after a landscape reading; it adds FULLSCREEN to the portrait flags.
        m_activity.setScreenOrientation(1);
        tilt(9.7f, 0.5f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, m_activity.getRequestedOrientation());
        int landscape = hidden | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(landscape, decor.getSystemUiVisibility() & landscape);

        // The navigation bar shown again, by a touch or by the system, brings the flags back.
        decor.setSystemUiVisibility(0);
        m_activity.onUserInteraction();
        assertEquals(landscape, decor.getSystemUiVisibility() & landscape);
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(landscape, decor.getSystemUiVisibility() & landscape);
    }

    /**
     * Checks the tablet flag and pixel ratio against screen qualifiers, and the ids against what
     * Settings and AppsFlyer give.
     */
    @Test
    @Config(qualifiers = "large-xhdpi")
    public void deviceFactsComeFromTheScreenSettingsAndAppsFlyer()
    {
        assertEquals(1, m_activity.getIsTablet());
        // xhdpi is density 2.0, returned as 20, so the ratio comes back multiplied by ten.
        assertEquals(20, m_activity.getDevicePixelRatio());
        // Normal size gives 0, and a layout with its size bits cleared gives -1.
        RuntimeEnvironment.setQualifiers("normal");
        assertEquals(0, m_activity.getIsTablet());
        // A screen with no size class, as some devices report.
        m_activity.getApplicationContext().getResources().getConfiguration().screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_MASK;
        assertEquals(-1, m_activity.getIsTablet());

        // The activity returns whatever Settings.Secure holds for ANDROID_ID.
        Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", m_activity.getAndroidID());
        // The activity's id must equal the one AppsFlyer gives for the application.
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(m_activity.getApplication());
        assertNotNull(appsFlyerId);
        assertEquals(appsFlyerId, m_activity.getAppsFlyerId());
    }

    /**
     * Checks how crashlyticsLog maps priorities to log levels and that each setter keeps its key
     * and value type.
     */
    @Test
    public void crashlyticsLogMapsThePriorityAndTheSettersKeepTheirKeys()
    {
        for (int priority = 0; priority <= 5; priority++) {
            m_activity.crashlyticsLog(priority, "Table", "line " + priority);
        }
        List<Integer> types = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Table")) {
            types.add(item.type);
        }
        // Priorities 0 to 5 map in order to ASSERT, DEBUG, ERROR, INFO, VERBOSE and WARN, under
        // the tag given.
        assertEquals(Arrays.asList(Log.ASSERT, Log.DEBUG, Log.ERROR, Log.INFO, Log.VERBOSE, Log.WARN), types);

        m_activity.crashlyticsSetBool("seated", true);
        m_activity.crashlyticsSetInt("table", 3);
        m_activity.crashlyticsSetDouble("stack", 12.5);
        m_activity.crashlyticsSetFloat("blind", 0.5f);
        m_activity.crashlyticsSetString("room", "lobby");
        // Each value keeps its type: 0.5f must come back as a Float, since Float.equals rejects a
        // Double.
        assertEquals(Arrays.asList(true, 3, 12.5, 0.5f, "lobby"),
                     Arrays.asList(Crashlytics.getKeys().get("seated"), Crashlytics.getKeys().get("table"),
                                   Crashlytics.getKeys().get("stack"), Crashlytics.getKeys().get("blind"),
                                   Crashlytics.getKeys().get("room")));
    }
}
