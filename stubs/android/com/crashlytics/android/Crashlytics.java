package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Fabric's Crashlytics, which is not served by any registry. Log lines go to logcat
 * with their priority and tag; the keys set are kept for a crash report, which nothing sends here.
 */
public class Crashlytics extends Kit
{
    private static final Map<String, Object> sm_keys = new ConcurrentHashMap<String, Object>();

    public static void log(int priority, String tag, String msg)
    {
        // Only logcat gets the line here. Fabric's Crashlytics also keeps it for the next crash
        // report.
        Log.println(priority, tag, msg);
    }

    public static void setBool(String key, boolean value)
    {
        sm_keys.put(key, value);
    }

    public static void setInt(String key, int value)
    {
        sm_keys.put(key, value);
    }

    public static void setDouble(String key, double value)
    {
        sm_keys.put(key, value);
    }

    public static void setFloat(String key, float value)
    {
        sm_keys.put(key, value);
    }

    public static void setString(String key, String value)
    {
        sm_keys.put(key, value);
    }

    /**
     * The keys and values a crash report would carry.
     */
    public static Map<String, Object> getKeys()
    {
        return sm_keys;
    }
}
