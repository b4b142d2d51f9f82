package org.qtproject.qt5.android.bindings;

import android.app.Application;

/**
 * Stand-in for Qt for Android's QtApplication. The Qt runtime can't run here, so this is a plain
 * Application.
 */
public class QtApplication extends Application
{
}
