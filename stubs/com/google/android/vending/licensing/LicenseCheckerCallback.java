// Stand-in for the Google Play licensing library (not served by the registries here):
// the callback through which the licence answer reaches the app.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int policyReason);

    void dontAllow(int policyReason);

    /**
     * Declares none of the real interface's error-code constants.
     */
    void applicationError(int errorCode);
}
