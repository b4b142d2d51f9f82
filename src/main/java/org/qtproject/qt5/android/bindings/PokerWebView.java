/*
 * WebView that acts as a poker view addressed by its Integer tag: each load result, intercepted
 * link, page command and window-close request goes to JavaToCPPCalls with that tag as the view id,
 * so the tag must be set before loading. The requested visibility is stored and applied again when
 * a load finishes. In banner mode an injected script returns the page HTML through the
 * PokerInterface bridge, and a touch opens its first single-quoted href in the browser. onDraw
 * resizes the view around the soft keyboard using state from onCreateInputConnection, and while
 * snapshotting is on it writes each frame to a lock-guarded PNG that removeSnapshot deletes.
 */
package org.qtproject.qt5.android.bindings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PokerWebView extends WebView implements IPokerView
{
    /**
     * Owner activity, used for window flags, for launching the browser and for locating snapshot
     * files.
     */
    private MainActivity m_activity;
    private String m_loadedUrl;
    /**
     * Banner HTML from the page's showHTML call; it stays empty until then, and while it is empty
     * touches reach the WebView normally.
     */
    private String m_html;
    private boolean m_isBanner;
    private boolean m_allowSetVisible;
    /**
     * Set by onReceivedError so that the onPageFinished that follows does not also report success;
     * cleared after every finish.
     */
    private boolean m_loadFailed;
    private boolean m_isEnabledSnapshooting;
    /**
     * Last value given to setVisibility; its default 0 equals View.VISIBLE, so a finished load
     * shows a view that was never hidden.
     */
    private int m_visibility;
    /**
     * Whether the last onCreateInputConnection returned a connection.
     */
    private boolean m_isInputCurrentConnect;
    /**
     * Set when that connection state flips; onDraw clears it once it has adjusted the height.
     */
    private boolean m_layoutChanged;
    /**
     * Layout height captured on the first ADJUST_PAN draw and restored when input detaches; 0
     * means nothing has been captured yet.
     */
    private int m_viewActualHeight;

    @SuppressLint("SetJavaScriptEnabled")
    public PokerWebView(Context context,MainActivity activity)
    {
        super(context);
        m_activity = activity;
        m_isBanner = false;
        m_allowSetVisible = true;
        m_loadFailed = false;
        m_isEnabledSnapshooting = false;
        m_loadedUrl = new String();
        m_html = new String();
        m_isInputCurrentConnect = false;
        m_layoutChanged = false;
        m_viewActualHeight = 0;

        this.setVerticalScrollBarEnabled(true);
        this.setHorizontalScrollBarEnabled(true);
        this.setScrollbarFadingEnabled(false);

        // JavaScript must be on for the PokerInterface bridge and the injected javascript: URLs to
        // run.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setAllowContentAccess(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setAllowFileAccessFromFileURLs(false);
        this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setLoadsImagesAutomatically(true);

        // An alpha of 1 out of 255 leaves the background almost fully transparent.
        this.setBackgroundColor(Color.argb(1, 0, 0, 0));

        // Exposes the bridge to page scripts as window.PokerInterface, which the banner script and
        // page calls to sendPokerCommand use.
        this.addJavascriptInterface( new PokerJavaScriptInterface(this), "PokerInterface");

        this.setWebChromeClient(new PokerWebChromeClient());

        this.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                m_allowSetVisible = true;
                view.setVisibility(m_visibility);

                if(m_isBanner)
                {
                    // Sends the whole document back through showHTML so that onTouchEvent can
                    // search it for a link.
                    view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }

                // onPageFinished also fires after onReceivedError; a failed load was already
                // reported as false, so only a load without an error reports true.
                if(!m_loadFailed)
                {
                    JavaToCPPCalls.webViewLoadingFinished((Integer) view.getTag(),true);
                }
                m_loadFailed = false;
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                m_loadFailed = true;
                JavaToCPPCalls.webViewLoadingFinished((Integer) view.getTag(),false);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // The default handling cancels the load, so the page is reported as failed.
                JavaToCPPCalls.webViewLoadingFinished((Integer) view.getTag(),false);
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                // The default handling cancels the request, so the authentication is never
                // answered and the load counts as failed.
                JavaToCPPCalls.webViewLoadingFinished((Integer)view.getTag(),false);
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from navigating, so the URL only goes to native
                // code.
                JavaToCPPCalls.webViewLinkClicked((Integer) view.getTag(),url);
                return true;
            }
        });
    }

    /**
     * Reports window close and re-applies visibility and the banner work when a page is loaded.
     * MainActivity's file chooser client extends it, so both keep working.
     */
    class PokerWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Progress 100 means the page has loaded; this repeats onPageFinished's visibility and
            // HTML capture, so whichever callback comes first shows the view.
            if(newProgress == 100)
            {
                m_allowSetVisible = true;
                view.setVisibility(m_visibility);

                if(m_isBanner)
                {
                    view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    // Gives the page's first iframe, if there is one, the view's layout-param
                    // height and width.
                    view.loadUrl(
                                 "javascript:(function() { "+
                                 "var iframe = document.getElementsByTagName('iframe')[0]; "+
                                 "if(iframe && iframe.nodeType) { "+
                                 "iframe.style.height = '"+view.getLayoutParams().height+"'; "+
                                 "iframe.style.width = '"+view.getLayoutParams().width+"'; "+
                                 "}})()");
                }
            }

            super.onProgressChanged(view,newProgress);
        }

        @Override
        public void onCloseWindow(WebView view)
        {
            // A page script closing its window is reported to native code; the view is not removed
            // here.
            JavaToCPPCalls.webViewWindowCloseRequested((Integer)view.getTag());
            super.onCloseWindow(view);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection IC = super.onCreateInputConnection(outAttrs);

        // Only a change between null and non-null marks the layout for onDraw; repeated calls with
        // the same state change nothing.
        boolean currentInput = IC != null;

        if (m_isInputCurrentConnect != currentInput)
        {
            m_isInputCurrentConnect = currentInput;
            m_layoutChanged = true;
        }

        return IC;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The banner branch leaves this false, and returning false on ACTION_DOWN means Android
        // sends no further events of that gesture here, so one touch normally opens the browser
        // once.
        boolean handled = false;

        // A banner forwards touches to the browser with the first link found in its HTML
        if(m_isBanner && !m_html.isEmpty())
        {
            String url = new String();
            Pattern pattern = Pattern.compile("href='([^']*)'");
            Matcher matcher = pattern.matcher(m_html);
            if(matcher.find())
            {
                // group(0) is the whole match, so href='page' becomes page once href= and the
                // quotes are removed.
                url = matcher.group(0).replace("href=", "").replaceAll("'", "");
            }

            if(!url.isEmpty())
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                m_activity.startActivity(browserIntent);
            }
        }
        else
        {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    class PokerJavaScriptInterface
    {
        /**
         * Kept so that sendPokerCommand can read the view's tag.
         */
        private WebView m_WebView;
        public PokerJavaScriptInterface(WebView pokerWebView) { m_WebView = pokerWebView; }

        @JavascriptInterface
        public void showHTML(String html)
        {
            // Stores the banner's HTML; if it contains a link like <a href='...'></a>,
            // touches on the WebView open the browser with that link
            m_html = html;
        }

        @JavascriptInterface
        public void sendPokerCommand(String command)
        {
            // Page commands share the link-clicked channel with intercepted URLs, so native code
            // receives both the same way.
            JavaToCPPCalls.webViewLinkClicked((Integer)m_WebView.getTag(),command);
        }
    }

    //////////////////////////////////////// EXTERNAL API

    public void setIsBanner(boolean isBanner)
    {
        // Takes effect at the next load completion and the next touch.
        m_isBanner = isBanner;
    }

    @Override
    public void loadUrl(String url)
    {
        // The injected javascript: calls from the callbacks also pass through this override, so
        // m_loadedUrl can hold a script rather than a page URL.
        m_loadedUrl = url;
        super.loadUrl(m_loadedUrl);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        boolean skipDraw = false;
        int w = canvas.getClipBounds().width();
        int h = canvas.getClipBounds().height();
        // A zero-size clip skips all drawing, including super.onDraw, and avoids creating a
        // zero-size snapshot bitmap.
        if(w <= 0 || h <= 0)
        {
            skipDraw = true;
        }

        if(!skipDraw)
        {
            // Keep FLAG_TRANSLUCENT_STATUS enabled for the main activity window
            if(0 == (m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS))
            {
                // Added again on any draw that finds the flag cleared.
                m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            /*
             *  With SOFT_INPUT_ADJUST_PAN the keyboard may hide the bottom of the WebView,
             *  so the WebView's height is changed here with accounting keyboard's height
             */
            if(m_activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            {
                if(0 == m_viewActualHeight)
                {
                    // Captured once, before any keyboard resize changes it.
                    m_viewActualHeight = getLayoutParams().height;
                }

                Rect r = new Rect();
                m_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = m_activity.getWindow().getDecorView().getHeight();
                // For example, a decor height of 1920 and a visible frame of 1120 give a keyboard
                // height of 800.
                int softKeyboardHeight = screenHeight - r.height();
                // With that keyboard and a captured height of 1800, 1800+800 > 1920; a drawn
                // height of 1500 gives 1500*100/1920 = 78, which is below 80, so this is true.
                boolean currentLayoutChanged = m_viewActualHeight + softKeyboardHeight > screenHeight
                                          && (h * 100) / screenHeight < 80;

                // m_layoutChanged stays set until some draw passes this test, so the resize may
                // land on a later frame; with input attached the height becomes 1920-800 = 1120,
                // and otherwise the captured height returns.
                if (m_layoutChanged && (currentLayoutChanged
                                        || (!m_isInputCurrentConnect && m_viewActualHeight != getLayoutParams().height)))
                {
                    m_layoutChanged = false;
                    getLayoutParams().height = m_isInputCurrentConnect
                                               ? screenHeight - softKeyboardHeight
                                               : m_viewActualHeight;
                    requestLayout();
                }
            }

            super.onDraw(canvas);

            if(m_isEnabledSnapshooting)
            {
                // render a snapshot into a separate bitmap
                Bitmap bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
                Canvas bmCanvas = new Canvas(bitmap);
                bmCanvas.setBitmap(bitmap);
                // Renders the page a second time, into the bitmap sized to the clip bounds
                // measured above, on every draw while snapshotting is on.
                super.onDraw(bmCanvas);

                try
                {
                    String snapshotFileName = m_activity.getFilesDir().getAbsolutePath();

                    if(!snapshotFileName.endsWith("/"))
                    {
                        snapshotFileName += "/";
                    }

                    // For example, tag 3 gives <filesDir>/<dir><prefix>3.png, with 3.lock beside
                    // it.
                    snapshotFileName += m_activity.pokerViewsSnapshotsDir +
                                        m_activity.webViewSnapshotFilePrefix +
                                        ((Integer) getTag()).intValue();

                    String lockFileName = snapshotFileName + ".lock";
                    snapshotFileName+=".png";

                    UnixFileLocker lock = new UnixFileLocker(lockFileName);

                    // If the lock is not obtained, the frame is skipped, not retried; the stream
                    // is closed before unlocking, so the file is complete by the time the lock is
                    // released.
                    if(lock.tryLock() >= 0)
                    {
                        FileOutputStream fos = new FileOutputStream(snapshotFileName);
                        bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
                        try { fos.close(); } catch (IOException e3) { e3.printStackTrace(); }
                        lock.unlock();
                    }
                }
                catch (FileNotFoundException e) { e.printStackTrace(); }
            }
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        m_visibility = visibility;
        // Only View.VISIBLE shows the view; GONE becomes INVISIBLE, so the view keeps its
        // layout space. The requested value is stored so the load callbacks can re-apply it.
        if(View.VISIBLE == visibility && m_allowSetVisible)
        {
            super.setVisibility(View.VISIBLE);
        }
        else
        {
            super.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void removeSnapshot()
    {
        String fileName = m_activity.getFilesDir().getAbsolutePath();
        if(!fileName.endsWith("/"))
        {
            fileName+="/";
        }
        // This is the same PNG path that onDraw builds; the .lock file is neither taken nor
        // deleted.
        fileName += m_activity.pokerViewsSnapshotsDir+m_activity.webViewSnapshotFilePrefix+getTag().toString()+".png";

        File pngFile = new File(fileName);
        if(pngFile.exists())
        {
            pngFile.delete();
        }
    }

    @Override
    public void enableSnapshooting(boolean isEnable)
    {
        // Takes effect at the next draw; turning it off leaves any written PNG in place until
        // removeSnapshot runs.
        m_isEnabledSnapshooting = isEnable;
    }
    //////////////////////////////////////// EXTERNAL API
}
