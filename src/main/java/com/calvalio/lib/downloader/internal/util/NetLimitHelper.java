/*
 * Throttles a download loop: checkSpeedLimit compares bytes read over an elapsed window with a
 * KB/s cap and, once the observed rate reaches the cap, blocks the calling thread to bring the
 * average down; setNetLimitConfig only stores a value in shared static state.
 */
package com.calvalio.lib.downloader.internal.util;

/**
 * 限速控制
 */
public class NetLimitHelper {

    public static final String TAG = "NetLimitHelper";

    private static int mNetLimitLengthOneSecond = 819;

    public static final long DEFAULT_INTERVAL = 10;
    public static final long DEFAULT_SPEED = 819;
    public static final int DEFAULT_LIMIT = 819200;

    /**
     * @param netLimitSpeed - KB/s
     */
    public static void setNetLimitConfig(int netLimitSpeed) {
        mNetLimitLengthOneSecond = netLimitSpeed;
    }

    /**
     * @param netLimit       KB/s
     * @param nowTime        毫秒
     * @param lastTime       毫秒
     * @param loadFileLength bytes
     * @return 如果不需要限速等待, 则返回false
     */
    public static boolean checkSpeedLimit(int netLimit,
                                          long nowTime,
                                          long lastTime,
                                          int loadFileLength) throws InterruptedException {
        if (netLimit < 0) {
            return false;
        }
        netLimit = netLimit * 1024 / 1000; // KB/s 换算为 bytes/ms

        // Example: cap 100 becomes 102 bytes/ms; 10240 bytes in 50 ms gives 204 bytes/ms and an
        // ideal 100 ms, so it sleeps 50 ms and returns true. A zero interval or converted cap
        // makes a division throw ArithmeticException.
        long intervalTime = nowTime - lastTime;
        long nowLimit = loadFileLength / intervalTime;       // bytes/ms
        long shouldIntervalTime = loadFileLength / netLimit; // 毫秒

        if (nowLimit < netLimit) {
            return false;
        }
        Thread.sleep(Math.abs(shouldIntervalTime - intervalTime));

        return true;
    }
}
