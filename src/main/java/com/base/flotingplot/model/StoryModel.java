/*
 * Holds the current story id in a mutable, chainable form. updateStoryId and reset modify this
 * instance and return it, while clone makes an independent copy.
 */
package com.base.flotingplot.model;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

public class StoryModel {

    public static ChangeQuickRedirect changeQuickRedirect;

    public String storyId;

    public StoryModel(String storyId){
        this.storyId = storyId;
    }

    public StoryModel updateStoryId(String storyId) {
        this.storyId = storyId;
        return this;
    }

    /**
     * A null model gives null. Otherwise the new instance shares the same immutable id String, so
     * later updates to either model do not affect the other.
     */
    public static StoryModel clone(StoryModel model) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{model}, null, "com.base.flotingplot.model.StoryModel",
                true, 10000195, new Class[]{StoryModel.class}, StoryModel.class);
        if (result.isSupported) {
            return (StoryModel) result.result;
        }
        if (model == null) {
            return null;
        } else {
            return new StoryModel(model.storyId);
        }
    }

    public StoryModel reset(){
        this.storyId = null;
        return this;
    }
}
