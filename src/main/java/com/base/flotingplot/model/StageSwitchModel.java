/*
 * Holds three feature switches and exports them as a map for reporting. update enforces one rule:
 * when autoEduSwitch is on, the other two are forced off. The constructor stores all three values
 * as given without applying that rule. reset turns all three off. update and reset return this, so
 * calls can be chained.
 */
package com.base.flotingplot.model;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

import java.util.HashMap;
import java.util.Map;

public class StageSwitchModel {

    public static ChangeQuickRedirect changeQuickRedirect;

    public boolean isOpenFloating = false;

    public boolean automaticSwitch = false;

    public boolean autoEduSwitch = false;

    /**
     * Unlike update, this does not apply the override: new StageSwitchModel(true, true, true)
     * keeps all three true, while update(true, true, true) yields true, false, false.
     */
    public StageSwitchModel(boolean autoEduSwitch, boolean isOpenFloating, boolean automaticSwitch) {
        this.autoEduSwitch = autoEduSwitch;
        this.isOpenFloating = isOpenFloating;
        this.automaticSwitch = automaticSwitch;
    }

    public StageSwitchModel update(boolean autoEduSwitch, boolean isOpenFloating, boolean automaticSwitch) {
        this.autoEduSwitch = autoEduSwitch;
        //autoEduSwitch开启，StageSwitch重置为关闭
        if (autoEduSwitch) {
            this.isOpenFloating = false;
            this.automaticSwitch = false;
        } else {
            this.isOpenFloating = isOpenFloating;
            this.automaticSwitch = automaticSwitch;
        }
        return this;
    }

    public StageSwitchModel reset() {
        isOpenFloating = false;
        automaticSwitch = false;
        autoEduSwitch = false;
        return this;
    }

    public Map<String, Boolean> toMap() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.model.StageSwitchModel",
                false, 10000194, new Class[0], Map.class);
        if (result.isSupported) {
            return (Map<String, Boolean>) result.result;
        }
        // Builds a new HashMap on each call. Changing the returned map does not affect this model,
        // and the keys are fixed strings that callers read by name.
        Map<String, Boolean> resultMap = new HashMap<>();
        resultMap.put("is_auto_edu_enabled", autoEduSwitch);
        resultMap.put("is_popup_enabled", isOpenFloating);
        resultMap.put("is_assistant_enabled", automaticSwitch);
        return resultMap;
    }
}
