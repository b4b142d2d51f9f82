/*
 * Tests poker views as the native side drives them through MainActivity, by view kind and integer
 * tag. Views are created, attached to the activity's content FrameLayout with margins giving their
 * position, then moved, resized, shown, hidden and removed. Web content and script go only to the
 * view with the given tag. Page callbacks and script calls come back to native code with that tag.
 * Banner touches and snapshot files are covered too.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PokerViewTest
{
    private static final int WEB = MainActivity.POKER_WEB_VIEW;
    private MainActivity m_activity;

    @Before
    public void launch()
    {
        ShadowJavaToCPPCalls.reset();
        // A new activity for each test, with the recorded native calls cleared before it is built.
        m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FrameLayout content()
    {
        // The FrameLayout that attached views go into; the tests find views in it by tag.
        return m_activity.findViewById(android.R.id.content);
    }

    // As the native side makes a view: created, then attached to the main layout.
    private PokerWebView attached(int tag, int x, int y, int w, int h)
    {
        // Creation alone does not place the view; attaching does, and the lookup below gives null
        // if it was never attached.
        m_activity.createNewPokerView(WEB, tag);
        m_activity.attachPokerViewToMainLayout(WEB, tag, x, y, w, h);
        idle();
        return (PokerWebView) content().findViewWithTag(tag);
    }

    private static String geometry(View view)
    {
        // x and y are kept as left and top margins; for example attached(7, 10, 20, 300, 200)
        // gives [10, 20, 300, 200].
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        return Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height).toString();
    }

    // Page script reaches window.PokerInterface as WebView lets it from API 17: through methods
    // marked @JavascriptInterface only.
    private static void callFromPage(PokerWebView view, String method, String argument) throws Exception
    {
        // Looked up by reflection, as the page would reach it by name through the interface.
        Object pokerInterface = shadowOf(view).getJavascriptInterface("PokerInterface");
        Method called = pokerInterface.getClass().getMethod(method, String.class);
        // A method without the annotation would be out of the page's reach, so the test fails on
        // it before calling it.
        assertTrue(method + " is open to page script", called.isAnnotationPresent(JavascriptInterface.class));
        called.invoke(pokerInterface, argument);
    }

    /**
     * For example tag 9 with ".png" gives pokerViewsSnapshots/webView9.png in the files directory;
     * ".lock" names the file locked while a snapshot is written.
     */
    private File snapshot(int tag, String suffix)
    {
        return new File(m_activity.getFilesDir(), "pokerViewsSnapshots/webView" + tag + suffix);
    }

    @Test
    public void viewIsPlacedMovedResizedShownAndRemoved() throws Exception
    {
        PokerWebView view = attached(7, 10, 20, 300, 200);
        assertEquals("[10, 20, 300, 200]", geometry(view));

        m_activity.movePokerView(WEB, 7, 30, 40);
        m_activity.resizePokerView(WEB, 7, 100, 50);
        // GONE is asked for but reads back as INVISIBLE.
        m_activity.setVisibilityForPokerView(WEB, 7, View.GONE);
        idle();
        assertEquals("[30, 40, 100, 50]", geometry(view));
        assertEquals(View.INVISIBLE, m_activity.getVisibilityForPokerView(WEB, 7));
        m_activity.setVisibilityForPokerView(WEB, 7, View.VISIBLE);
        idle();
        assertEquals(View.VISIBLE, m_activity.getVisibilityForPokerView(WEB, 7));
        // A tag with no view gives -1.
        assertEquals(-1, m_activity.getVisibilityForPokerView(WEB, 8));

        File png = snapshot(7, ".png");
        png.getParentFile().mkdirs();
        png.createNewFile();
        // Removing the view also deletes its snapshot PNG, and the tag then reads as -1.
        m_activity.removePokerView(WEB, 7);
        idle();
        assertNull(content().findViewWithTag(7));
        assertEquals(-1, m_activity.getVisibilityForPokerView(WEB, 7));
        assertFalse(png.exists());

        // Visibility for a removed view, and for one made but not yet attached.
        m_activity.setVisibilityForPokerView(WEB, 7, View.VISIBLE);
        m_activity.createNewPokerView(WEB, 8);
        m_activity.setVisibilityForPokerView(WEB, 8, View.VISIBLE);
        idle();
        // Visibility can be set on a view that has been created but not attached, and setting it
        // on a removed tag does not throw.
        assertEquals(View.VISIBLE, m_activity.getVisibilityForPokerView(WEB, 8));
    }

    /**
     * Checks that each web call lands only on the view with the given tag.
     */
    @Test
    public void webContentReachesOnlyTheViewWithThatTag()
    {
        PokerWebView other = attached(1, 0, 0, 100, 100);
        PokerWebView view = attached(2, 0, 0, 100, 100);
        m_activity.loadUrlAtWebView(2, "https://example.com/lobby");
        m_activity.loadHtmlAtWebView(2, "<p>Lobby</p>");
        m_activity.runJavaScriptAtWebView(2, "refresh()");
        m_activity.setVerticalScrollBarEnabledForWebView(2, false);
        m_activity.setHorizontalScrollBarEnabledForWebView(2, false);
        idle();

        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://example.com/lobby", shadow.getLastLoadedUrl());
        assertEquals("<p>Lobby</p>", shadow.getLastLoadData().data);
        assertEquals("refresh()", shadow.getLastEvaluatedJavascript());
        assertFalse(view.isVerticalScrollBarEnabled() || view.isHorizontalScrollBarEnabled());

        // View 1 got none of the calls, and its scroll bars still have their default, enabled.
        assertNull(shadowOf(other).getLastLoadedUrl());
        assertNull(shadowOf(other).getLastLoadData());
        assertNull(shadowOf(other).getLastEvaluatedJavascript());
        assertTrue(other.isVerticalScrollBarEnabled() && other.isHorizontalScrollBarEnabled());
    }

    /**
     * Checks that each page or script event reaches the native side with the view's tag.
     */
    @Test
    public void pageCallbacksReachTheNativeSideWithTheViewsTag() throws Exception
    {
        PokerWebView view = attached(5, 0, 0, 100, 100);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The error and the finish after it give a single false between the two true results.
        client.onPageFinished(view, "https://example.com/");
        // A failed load also finishes; it stays failed, and the next load reports again.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", "https://example.com/");
        client.onPageFinished(view, "https://example.com/");
        client.onPageFinished(view, "https://example.com/");
        // An SSL error and an HTTP auth request each report loading as failed.
        client.onReceivedSslError(view, new SslErrorHandler(), null);
        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler(), "example.com", "poker");
        // A clicked link is reported to the native side, and true keeps the view from loading it
        // itself, as the null at the end shows.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/table/3"));
        shadowOf(view).getWebChromeClient().onCloseWindow(view);
        // A command from page script is reported with the same link-clicked call, with the command
        // in place of a URL.
        callFromPage(view, "sendPokerCommand", "fold");

        assertEquals("[webViewLoadingFinished(5, true), webViewLoadingFinished(5, false), webViewLoadingFinished(5, true), "
                     + "webViewLoadingFinished(5, false), webViewLoadingFinished(5, false), "
                     + "webViewLinkClicked(5, https://example.com/table/3), webViewWindowCloseRequested(5), "
                     + "webViewLinkClicked(5, fold)]", ShadowJavaToCPPCalls.calls().toString());
        assertNull(shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Checks that a touch on a banner view opens its first link and that a touch on a plain view
     * opens nothing.
     */
    @Test
    public void bannerTouchOpensItsFirstLinkAndOtherViewsKeepTheirTouches() throws Exception
    {
        String html = "<html><a href='https://example.com/promo'>Promo</a><a href='https://example.com/b'></a></html>";
        PokerWebView banner = attached(3, 0, 0, 320, 50);
        PokerWebView plain = attached(4, 0, 60, 320, 50);
        // Only view 3 is a banner; both views get the same full progress and HTML, so only this
        // flag sets them apart.
        m_activity.setIsBanner(3, true);
        idle();
        for (PokerWebView view : Arrays.asList(banner, plain)) {
            shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
            callFromPage(view, "showHTML", html);
        }

        // An ACTION_DOWN at (5, 5) inside each view.
        plain.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNull(shadowOf(m_activity).getNextStartedActivity());
        banner.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Intent opened = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/promo", opened.getDataString());
    }

    /**
     * Checks that a snapshot is skipped while its lock file is held, written once the lock is
     * free, and deleted by removeSnapshot.
     */
    @Test
    public void snapshotIsWrittenUnderItsLockAndRemoved() throws Exception
    {
        PokerWebView view = attached(9, 0, 0, 40, 30);
        // Snapshots are written on draw only once this is on for the view.
        m_activity.enableSnapshootingForPokerView(WEB, 9, true);
        idle();
        File png = snapshot(9, ".png");
        png.getParentFile().mkdirs();
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));

        // Holds the view's lock file, so drawing during that time must not write the PNG.
        try (FileChannel lockFile = FileChannel.open(snapshot(9, ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock held = lockFile.lock()) {
            view.draw(canvas);
            assertFalse(png.exists());
        }

        // With the lock free, drawing writes a 40 by 30 PNG, the size of the view.
        view.draw(canvas);
        Bitmap written = BitmapFactory.decodeFile(png.getPath());
        assertEquals(40, written.getWidth());
        assertEquals(30, written.getHeight());
        view.removeSnapshot();
        assertFalse(png.exists());
    }
}
