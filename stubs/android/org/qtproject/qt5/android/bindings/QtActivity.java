package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt for Android's QtActivity, which loads the Qt runtime and the native client.
 * Neither can run here, so this is a plain Activity.
 */
public class QtActivity extends Activity
{
}
