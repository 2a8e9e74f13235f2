package com.dalledor.apps.iform.core.util;

/**
 * Hooks for terms screens to open the privacy agreement or close the free trial screen.
 */
public interface TermsCallback {

    // load privacy agreement
    void loadPrivacyAgreement();

    // close free trial activity
    void closeFreeTrialActivity();
}
