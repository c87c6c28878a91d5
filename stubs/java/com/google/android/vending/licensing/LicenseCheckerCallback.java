package com.google.android.vending.licensing;

/** Stand-in for the Play licensing library's LicenseCheckerCallback, the answer of a licence check. */
public interface LicenseCheckerCallback {

    /**
     * Only this error code is declared here; the real interface declares several more.
     */
    int ERROR_CHECK_IN_PROGRESS = 4;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
