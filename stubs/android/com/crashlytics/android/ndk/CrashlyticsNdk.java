package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics' NDK kit, which reports native crashes. It is not served by any
 * registry and there is no native code to watch here.
 */
public class CrashlyticsNdk extends Kit
{
}
