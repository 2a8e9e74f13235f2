/*
 * Declares an online Get contract that maps OptionParams to an ApiResponse wrapping a list of
 * Option items.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions;

import com.evnevia.iformdomainsdk.domain.OptionParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

import java.util.List;

public interface OptionOnlineRepository extends Get<OptionParams, ApiResponse<? extends List<? extends Option>>> {
}
