/*
 * Stand-in for the publisher base lib's service that decides whether an agreement page may be
 * skipped. The router serves an implementation at "/init/agreement".
 */
package com.calvalio.base.service;

public interface IgnoreAgreementService {
    boolean shouldAndIgnoreAgreement(String reason);

    void ignoreAgreement(Throwable cause);
}
