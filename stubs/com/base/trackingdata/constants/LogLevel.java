/*
 * Stand-in for the tracking SDK's log levels.
 */
package com.base.trackingdata.constants;

public enum LogLevel {
    normal(1);

    public final int level;

    LogLevel(int level) {
        this.level = level;
    }
}
