/*
 * Stand-in for the common lib's device helper: it keeps the application it is given.
 */
package com.base.commonlib.device;

import android.app.Application;

public class DeviceUtil {
    private static final DeviceUtil INSTANCE = new DeviceUtil();
    private Application application;

    public static DeviceUtil getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }
}
