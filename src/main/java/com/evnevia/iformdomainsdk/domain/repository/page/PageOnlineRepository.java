/*
 * Declares an online Get contract from PageParams to an ApiResponse that wraps a list of Page
 * items.
 */
package com.evnevia.iformdomainsdk.domain.repository.page;

import com.evnevia.iformdomainsdk.domain.PageParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

import java.util.List;

public interface PageOnlineRepository extends Get<PageParams, ApiResponse<? extends List<? extends Page>>> {
}
