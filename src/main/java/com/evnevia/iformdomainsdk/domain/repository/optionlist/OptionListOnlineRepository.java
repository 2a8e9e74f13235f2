/*
 * Declares an online Get contract that takes OptionListParams and returns an ApiResponse wrapping
 * a list of OptionList items.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist;

import com.evnevia.iformdomainsdk.domain.OptionListParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

import java.util.List;

public interface OptionListOnlineRepository extends Get<OptionListParams, ApiResponse<? extends List<? extends OptionList>>> {
}
