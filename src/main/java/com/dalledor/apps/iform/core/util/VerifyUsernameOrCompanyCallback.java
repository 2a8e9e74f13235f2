/*
 * Receives the results of separate username and company-name verifications.
 */
package com.dalledor.apps.iform.core.util;

public interface VerifyUsernameOrCompanyCallback {

    void onUsernameVerified(Boolean isVerified);
    void onCompanyNameVerified(Boolean isVerified);
}
