/*
 * Static entry points that forward each call to the StageOn singleton, so callers never hold an
 * instance, and the private constructor prevents creating one.
 */
package com.base.flotingplot;

import android.app.Activity;
import android.graphics.Point;

import java.util.Map;

public class GSAutoTranslateSDK {

    private GSAutoTranslateSDK(){

    }

    /**
     * The tab heights travel as the y values of two Points with fixed x values, 0 for the top and
     * -1 for the bottom.
     */
    public static void checkUserOpen(Activity activity,String userId,String accessKey, int topTabHight,int bottonTabHight){
        StageOn.getInstance().checkUserOpen(
                activity,
                userId,
                accessKey,
                new Point(0,topTabHight),
                new Point(-1,bottonTabHight)
        );
    }

    public static void showWindow(String storyId){
        StageOn.getInstance().showStory(storyId);
    }

    public static void hideWindow(){
        StageOn.getInstance().hideStory();
    }

    public static void closeUserDisplay(){
        // Closes the story with the RD_CALLED reason, which tells this close apart from re-init
        // and failure closes.
        StageOn.getInstance().closeStory(Constants.CloseReason.RD_CALLED);
    }

    /**
     * Returns whatever StageOn.isAutoSwitch returns, with no extra processing here.
     */
    public static Map<String,Boolean> fetchSwitchStatusAndRefreshSync(){
        return  StageOn.getInstance().isAutoSwitch();
    }

    public static void refreshAutoEstablishFloatingStatus(GSAutoEstablishButtonStatus status){
        StageOn.getInstance().refreshAutoEstablishFloatingStatus(status);
    }
    public static GSAutoEstablishButtonStatus getAutoEstablishFloatingStatus(){
        return StageOn.getInstance().getAutoEstablishFloatingStatus();
    }

    public static void registerAutoEstablishCallback(GSAutoEstablishClickListener callback){
        StageOn.getInstance().setGSAutoEstablishClickListener(callback);
    }
}
