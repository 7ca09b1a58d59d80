/*
 * Works out the name of the current Android process and whether it is the main one.
 * getProcessName(Context) tries its sources in a fixed order and stops at the first non-empty
 * answer: Application.getProcessName() on API 28 and later, ActivityThread.currentProcessName() by
 * reflection, /proc/<pid>/cmdline, and finally the ActivityManager list of running processes. The
 * ActivityThread object is itself found through three reflective fallbacks. The answer is cached
 * in the static processName field so later calls skip the lookups, and every method first returns
 * PatchProxy's result when isSupported is set.
 */
package com.calvalio.lib.base.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.base.autopathbase.ChangeQuickRedirect;
import com.calvalio.cobbler.patch.PatchProxy;
import com.calvalio.cobbler.patch.PatchProxyResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class ProcessUtils2 {
    /**
     * Cache shared by every caller; it is reused only when non-empty, so a null or "" result is
     * looked up again on the next call.
     */
    public static String processName;
    public static ChangeQuickRedirect changeQuickRedirect;

    public static String getProcessName() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 15979, new Class[0], String.class);
        // Passes a null context, so only the API 28 call and the /proc read can run; the
        // reflection and ActivityManager steps need a context.
        return proxy.isSupported ? (String) proxy.result : getProcessName(null);
    }

    public static String getProcessName(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 15980, new Class[]{Context.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            processName = Application.getProcessName();
        }
        // Reflection failures yield "" rather than null, and TextUtils.isEmpty treats both alike,
        // so the chain moves on either way.
        if (TextUtils.isEmpty(processName) && context != null) {
            processName = getProcessNameByReflection(context);
        }
        if (TextUtils.isEmpty(processName)) {
            processName = getMyProcessNameFromProc();
        }
        // Last resort, tried only when the earlier steps, including /proc, gave nothing.
        if (TextUtils.isEmpty(processName) && context != null) {
            processName = getProcessNameFromActivityManager(context);
        }
        return processName;
    }

    public static String getProcessNameFromActivityManager(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 15986, new Class[]{Context.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return null;
            }
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                return null;
            }
            // Matches on this process's pid; an entry with an empty name is skipped, and no match
            // gives null.
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                if (info.pid == android.os.Process.myPid() && !TextUtils.isEmpty(info.processName)) {
                    return info.processName;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String getProcessNameByReflection(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 15981, new Class[]{Context.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        Object activityThread = getActivityThread(context);
        if (activityThread == null) {
            // Returns "" rather than null when no ActivityThread could be found, matching the
            // failure value of the catch below.
            return "";
        }
        try {
            Method method = activityThread.getClass().getMethod("currentProcessName");
            method.setAccessible(true);
            // A missing method, an access error or a ClassCastException all land in the catch and
            // yield "".
            return (String) method.invoke(activityThread);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Tries the static field, then the static method, then the context's LoadedApk; the first
     * non-null object wins, and null comes back only when all three fail.
     */
    public static Object getActivityThread(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 15982, new Class[]{Context.class}, Object.class);
        if (proxy.isSupported) {
            return proxy.result;
        }
        Object activityThreadFromStaticField = getActivityThreadFromStaticField();
        if (activityThreadFromStaticField != null) {
            return activityThreadFromStaticField;
        }
        Object activityThreadFromStaticMethod = getActivityThreadFromStaticMethod();
        if (activityThreadFromStaticMethod != null) {
            return activityThreadFromStaticMethod;
        }
        return getActivityThreadFromLoadedApk(context);
    }

    public static Object getActivityThreadFromStaticField() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 15983, new Class[0], Object.class);
        if (proxy.isSupported) {
            return proxy.result;
        }
        try {
            Field declaredField = Class.forName("android.app.ActivityThread").getDeclaredField("sCurrentActivityThread");
            declaredField.setAccessible(true);
            return declaredField.get(null);
        } catch (Exception e) {
            Log.e("ProcessUtils", "getActivityThreadInActivityThreadStaticField: " + e.getMessage());
            return null;
        }
    }

    public static Object getActivityThreadFromStaticMethod() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 15984, new Class[0], Object.class);
        if (proxy.isSupported) {
            return proxy.result;
        }
        try {
            // Invoked with a null receiver, as a static method; any reflection failure is logged
            // and gives null.
            return Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        } catch (Exception e) {
            Log.e("ProcessUtils", "getActivityThreadInActivityThreadStaticMethod: " + e.getMessage());
            return null;
        }
    }

    public static Object getActivityThreadFromLoadedApk(Context context) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 15985, new Class[]{Context.class}, Object.class);
        if (proxy.isSupported) {
            return proxy.result;
        }
        try {
            // Reads Application's mLoadedApk field from the given context; if the context is not
            // an Application instance, Field.get throws and the method returns null.
            Field declaredField = Application.class.getDeclaredField("mLoadedApk");
            declaredField.setAccessible(true);
            Object loadedApk = declaredField.get(context);
            // Looks up mActivityThread on the runtime class of the LoadedApk object; a null
            // loadedApk throws NullPointerException, which the catch also turns into null.
            Field threadField = loadedApk.getClass().getDeclaredField("mActivityThread");
            threadField.setAccessible(true);
            return threadField.get(loadedApk);
        } catch (Exception e) {
            Log.e("UtilsActivityLifecycle", "getActivityThreadInLoadedApkField: " + e.getMessage());
            return null;
        }
    }

    public static String getMyProcessNameFromProc() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 15987, new Class[0], String.class);
        return proxy.isSupported ? (String) proxy.result : getProcessNameFromProc(android.os.Process.myPid());
    }

    /**
     * True when the resolved name has no ':'; for example "com.example.app" counts as main and
     * "com.example.app:push" does not.
     */
    public static boolean isMainProcess() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 15989, new Class[0], Boolean.TYPE);
        // secondary processes are named "package:suffix"
        return proxy.isSupported ? (Boolean) proxy.result : getProcessName().indexOf(':') < 0;
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline and returns it trimmed, or null if the file is
     * empty, blank or unreadable.
     */
    public static String getProcessNameFromProc(int pid) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{pid}, null, changeQuickRedirect, true, 15988, new Class[]{Integer.TYPE}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        // Declared outside the try so that every exit path, including both catch blocks, can close
        // it; close errors are ignored each time.
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            // cmdline separates arguments with NUL bytes, so the line read can end in NUL
            // characters; trim() strips them because it removes every char at or below U+0020.
            String line = bufferedReader.readLine();
            if (!TextUtils.isEmpty(line)) {
                String name = line.trim();
                if (!TextUtils.isEmpty(name)) {
                    try {
                        bufferedReader.close();
                    } catch (Exception ignored) {
                    }
                    return name;
                }
            }
            try {
                bufferedReader.close();
            } catch (Exception ignored) {
            }
            return null;
        } catch (Exception e) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        } catch (Throwable throwable) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
            throw throwable;
        }
    }
}
