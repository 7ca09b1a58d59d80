/*
 * Source-only network bit flags: Wi-Fi is 1, mobile 2, and the range check allows 1 through 3,
 * where 3 means both.
 */
package com.calvalio.lib.downloader.annotation;

import androidx.annotation.IntRange;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntRange(from = NetWorkOn.NETWORK_WIFI, to = NetWorkOn.NETWORK_MOBILE | NetWorkOn.NETWORK_WIFI)
public @interface NetWorkOn {
    int NETWORK_WIFI = 0x1;

    int NETWORK_MOBILE = 0x1 << 1;
}
