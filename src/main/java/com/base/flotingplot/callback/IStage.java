/*
 * Contract for the controller that shows, hides and closes a story and exposes its floating-button
 * status, open and window flags, and position.
 */
package com.base.flotingplot.callback;

import android.app.Activity;
import android.graphics.Point;

import com.base.flotingplot.GSAutoEstablishButtonStatus;
import com.base.flotingplot.GSAutoEstablishClickListener;

import java.util.Map;

public interface IStage {
    void showStory(String storyId);

    /**
     * Takes a free-text reason; ViewScene passes its init, update and dispose error messages here.
     */
    void closeStory(String closeReason);

    void hideStory();

    void setGSAutoEstablishClickListener(GSAutoEstablishClickListener autoEstablishClickListener);

    void refreshAutoEstablishFloatingStatus(GSAutoEstablishButtonStatus autoEstablishButtonStatus);

    GSAutoEstablishButtonStatus getAutoEstablishFloatingStatus();

    Map<String, Boolean> isAutoSwitch();

    boolean isOpenFloating();

    boolean isEnterWindow();

    boolean isHiddenWindow();

    boolean isInited();

    boolean isClose();

    void checkUserOpen(Activity activity, String userId, String accessKey, Point floatPos, Point winPos);

    void setPosition(Point point);
}
