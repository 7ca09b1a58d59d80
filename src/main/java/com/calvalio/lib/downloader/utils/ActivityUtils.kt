/*
 * Looks up the class of the app's launcher activity through the package manager.
 */
package com.calvalio.lib.downloader.utils

import android.annotation.SuppressLint
import android.content.Context
import com.calvalio.lib.downloader.internal.Logger

class ActivityUtils {
    companion object {
        @JvmStatic
        fun getCurrentActivity() {

        }

        /**
         * If the package has no launch intent, the name becomes the string "null", Class.forName
         * then throws, and the catch logs it and returns null; every lookup failure ends the same
         * way.
         */
        @JvmStatic
        @SuppressLint("QueryPermissionsNeeded")
        fun getLauncherActivity(context: Context): Class<out Any>? {
            try {
                val launcherIntent =
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                val componentName = launcherIntent?.component
                val launcherActivityName = componentName?.className
                return Class.forName(launcherActivityName.toString())
            } catch (e: Exception) {
                Logger.get().error("ActivityUtils", "getLauncherActivity error ,e:" + e.message)
                return null
            }
        }

    }
}
