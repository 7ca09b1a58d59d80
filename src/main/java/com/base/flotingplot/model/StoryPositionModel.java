/*
 * Holds the floating and window positions, using Integer.MIN_VALUE in both coordinates to mean not
 * yet set. The update methods store the caller's Point objects directly and return this for
 * chaining. reset writes the sentinel back into those same objects.
 */
package com.base.flotingplot.model;

import android.graphics.Point;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

public class StoryPositionModel {

    public static ChangeQuickRedirect changeQuickRedirect;

    //Integer.MIN_VALUE 表示尚未设置坐标
    public Point floatingPosition = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

    public Point windowPosition = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

    /**
     * The caller's Point is stored by reference, not copied, so later changes by the caller show
     * up here.
     */
    public StoryPositionModel updateWindowPosition(Point point) {
        this.windowPosition = point;
        return this;
    }

    public StoryPositionModel update(Point floatingPosition, Point windowPosition) {
        this.floatingPosition = floatingPosition;
        this.windowPosition = windowPosition;
        return this;
    }

    public StoryPositionModel updateFloatingPosition(Point floatingPosition) {
        this.floatingPosition = floatingPosition;
        return this;
    }

    public StoryPositionModel reset(){
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.model.StoryPositionModel",
                false, 10000196, new Class[0], StoryPositionModel.class);
        if (result.isSupported) {
            return (StoryPositionModel) result.result;
        }
        // reset mutates the stored Points with set instead of creating new ones, so any Point
        // previously handed to an update method is also overwritten with the sentinel.
        floatingPosition.set(Integer.MIN_VALUE, Integer.MIN_VALUE);
        windowPosition.set(Integer.MIN_VALUE, Integer.MIN_VALUE);
        return this;
    }
}
