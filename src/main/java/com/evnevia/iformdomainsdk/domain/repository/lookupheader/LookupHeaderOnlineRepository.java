/*
 * Declares an online contract, through the shared Get interface, that maps LookupHeaderParams to
 * an ApiResponse holding one LookupHeader.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader;

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

public interface LookupHeaderOnlineRepository extends Get<LookupHeaderParams, ApiResponse<? extends LookupHeader>> {
}
