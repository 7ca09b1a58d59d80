/*
 * Stand-in for the publisher base lib's agreement state flag.
 */
package com.calvalio.base.utils;

public class TagUtils {
    public static volatile boolean agreementShowing = true;

    public static void clearAgreementState() {
        agreementShowing = false;
    }
}
