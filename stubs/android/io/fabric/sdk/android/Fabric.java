package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, which is not served by any registry. with() starts nothing: the kits here
 * do their work without Fabric's reporting servers, which can't be reached.
 */
public class Fabric
{
    private static final String TAG = "Fabric";

    /**
     * Returns nothing, whereas Fabric's with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits)
    {
        for (Kit kit : kits) {
            Log.d(TAG, "kit " + kit.getClass().getSimpleName());
        }
    }
}
