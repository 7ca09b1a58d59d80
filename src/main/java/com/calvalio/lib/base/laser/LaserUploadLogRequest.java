/*
 * Holds the parameters of a log-upload request, which are set through a nested Builder. The
 * setters fill the builder, build() copies its four fields into a new request, and newBuilder()
 * goes the other way, so an existing request can be changed into a fresh one. Both build() and
 * newBuilder() first ask PatchProxy and return its result when isSupported is set.
 */
package com.calvalio.lib.base.laser;

import com.base.autopathbase.ChangeQuickRedirect;
import com.calvalio.cobbler.patch.PatchProxy;
import com.calvalio.cobbler.patch.PatchProxyResult;

import java.io.File;
import java.util.List;

public class LaserUploadLogRequest {
    public static ChangeQuickRedirect changeQuickRedirect;
    public List<File> attaches;
    public String date;
    public String taskFrom;
    public String taskType;

    /**
     * Copies references only, so the request and the builder share the same attaches list object.
     */
    private LaserUploadLogRequest(Builder builder) {
        this.attaches = builder.attaches;
        this.date = builder.date;
        this.taskFrom = builder.taskFrom;
        this.taskType = builder.taskType;
    }

    public static class Builder {
        public static ChangeQuickRedirect changeQuickRedirect;
        public List<File> attaches;
        /**
         * Starts as an empty string rather than null, so a request built without setDate() carries
         * "" as its date.
         */
        public String date = "";
        public String taskFrom;
        public String taskType;

        public LaserUploadLogRequest build() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 15977, new Class[0], LaserUploadLogRequest.class);
            return proxy.isSupported ? (LaserUploadLogRequest) proxy.result : new LaserUploadLogRequest(this);
        }

        public Builder setAttaches(List<File> attaches) {
            this.attaches = attaches;
            return this;
        }

        public Builder setDate(String date) {
            this.date = date;
            return this;
        }

        public Builder setTaskFrom(String taskFrom) {
            this.taskFrom = taskFrom;
            return this;
        }

        public Builder setTaskType(String taskType) {
            this.taskType = taskType;
            return this;
        }
    }

    public List<File> getAttaches() {
        return this.attaches;
    }

    public String getDate() {
        return this.date;
    }

    public String getTaskFrom() {
        return this.taskFrom;
    }

    public String getTaskType() {
        return this.taskType;
    }

    /**
     * Returns a builder preloaded with this request's four values; calling build() on it unchanged
     * yields a request with the same values.
     */
    public Builder newBuilder() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 15976, new Class[0], Builder.class);
        if (proxy.isSupported) {
            return (Builder) proxy.result;
        }
        Builder builder = new Builder();
        builder.setDate(this.date);
        builder.setAttaches(this.attaches);
        builder.setTaskFrom(this.taskFrom);
        builder.setTaskType(this.taskType);
        return builder;
    }
}
