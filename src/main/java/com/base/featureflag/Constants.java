package com.base.featureflag;

public class Constants {

    /**
     * Disk cache key of the last flag response.
     */
    public static final String FEATURE_FLAG_CONFIG = "feature_flag_config";
}
