/*
 * Reads a list of Element objects for given ElementParams, with one ApiResponse wrapping the whole
 * list rather than each element.
 */
package com.evnevia.iformdomainsdk.domain.repository.element;

import com.evnevia.iformdomainsdk.domain.ElementParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

import java.util.List;

public interface ElementOnlineRepository extends Get<ElementParams, ApiResponse<? extends List<? extends Element>>> {
}
