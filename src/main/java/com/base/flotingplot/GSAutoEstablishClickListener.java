/*
 * Callback the host registers to hear auto-establish button taps; AutoEstScene passes OpenSwitch
 * when the image click reports the switch opened, and Setting otherwise.
 */
package com.base.flotingplot;

public interface GSAutoEstablishClickListener {

    /**
     * 开关交互类型
     */
    public static enum GSAutoEstablishButtonActionType {

        /**
         * 开启或暂停
         */
        GSAutoEstablishButtonActionTypeOpenSwitch,
        /**
         * 设置
         */
        GSAutoEstablishButtonActionTypeSetting,
    }

    /**
     * 点击回调
     *
     * @param actionType       交互类型
     */
    void onActionClick(GSAutoEstablishButtonActionType actionType);

}
