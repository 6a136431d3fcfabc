/*
 * Stand-in for the Adjust SDK's LogLevel: each level with its android.util.Log priority; SUPRESS has
 * a value no Android priority uses.
 */
package com.adjust.sdk;

import android.util.Log;

public enum LogLevel {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR),
    ASSERT(Log.ASSERT), SUPRESS(8);

    private final int androidLogLevel;

    LogLevel(int androidLogLevel) {
        this.androidLogLevel = androidLogLevel;
    }

    public int getAndroidLogLevel() {
        return androidLogLevel;
    }
}
