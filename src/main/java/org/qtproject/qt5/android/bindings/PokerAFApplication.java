/*
 * Application subclass that, on creation, stores itself in a static field and starts AppsFlyer
 * with the developer key from the string resource af_dev_key. It attaches a listener whose four
 * callbacks only write debug logs. The static getAppsFlyerId reads the AppsFlyer UID through that
 * stored instance, so it depends on onCreate having run first.
 */
package org.qtproject.qt5.android.bindings;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class PokerAFApplication extends QtApplication
{
    private static final String TAG = "PokerAFApplication";
    /**
     * Set in onCreate and never cleared; null until then.
     */
    private static PokerAFApplication m_context;

    @Override
    public void onCreate() {
        super.onCreate();

        m_context = this;

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
        {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData)
            {
                for (String attrName : conversionData.keySet()) {
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // getIdentifier returns 0 when no af_dev_key string exists, and getString(0) then throws
        // Resources.NotFoundException, so onCreate fails.
        AppsFlyerLib
            .getInstance()
            .init(
                  getString(getResources().getIdentifier("af_dev_key", "string", getPackageName())),
                  conversionListener,
                  getApplicationContext()
            );
        // Tracking starts only after init has set the key and the listener.
        AppsFlyerLib.getInstance().startTracking(this);
    }

    static public String getAppsFlyerId()
    {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(m_context);
    }
};
