/*
 * The two states of the auto-establish floating button: AutoEstScene shows the pause drawable for
 * Pause and the start drawable for Resume.
 */
package com.base.flotingplot;

public enum GSAutoEstablishButtonStatus {
    /**
     * 可以继续
     */
    GSAutoEstablishButtonStatusResume,
    /**
     * 可以暂停
     */
    GSAutoEstablishButtonStatusPause,
}
