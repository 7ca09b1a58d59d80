/*
 * Builds the two service URLs and holds the close-reason strings. Each getter reads the
 * umav.base_url system property on every call, so setting it redirects later requests, and the
 * path is appended unchanged to whichever base applies.
 */
package com.base.flotingplot;

public class Constants {


    private static final String BASE_URL = "https://api.umav.example";

    // 检测开关的URL; the system property umav.base_url, when set, replaces BASE_URL
    public static String getStatusUrl(){
      return System.getProperty("umav.base_url", BASE_URL) + "/x/api/umav1/game/get_function_status";
    }

    //剧情的URL
    public static String getDetailsUrl(){
        return System.getProperty("umav.base_url", BASE_URL) + "/x/api/umav1/story/detail";
    }

    // 关闭原因
    public static class CloseReason{
        public static final String RE_INIT = "reInit";
        public static final String OPEN_FAILED = "open failed ";
        public static final String NETWORK_FAILED = "network failed";
        public static final String RD_CALLED = "RD called";
    }
    

}
