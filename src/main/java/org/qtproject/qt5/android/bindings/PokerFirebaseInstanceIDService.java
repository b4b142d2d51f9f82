/*
 * Receives Firebase instance-ID token refreshes, logs each new token and hands it to native code
 * through JavaToCPPCalls.deviceTokenReceived. This happens only once
 * setHandleDeviceTokenUpdates(true) has been called; tokens that arrive earlier are dropped, not
 * queued.
 */
package org.qtproject.qt5.android.bindings;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PokerFirebaseInstanceIDService extends FirebaseInstanceIdService
{
    private static final String TAG = "PokerFirebaseIIDService";
    /**
     * Static, so a single call applies to every service instance; false by default.
     */
    private static boolean sm_handleDeviceTokenUpdates = false;

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Hand the token over to the native part.
        sendRegistrationToServer(refreshedToken);
    }

    static public void setHandleDeviceTokenUpdates(boolean value)
    {
        Log.d( TAG, "setHandleDeviceTokenUpdates" );
        // Affects only later refreshes; a token dropped before this call is not sent again.
        sm_handleDeviceTokenUpdates = value;
    }

    private void sendRegistrationToServer(String token)
    {
        // The native call may fail; such errors are ignored.
        try
        {
            if (sm_handleDeviceTokenUpdates)
            {
                Log.d(TAG,"Token Deivce" + token);
                JavaToCPPCalls.deviceTokenReceived(token);
            }
        }
        catch (Exception e)
        {
        }
    }
}
