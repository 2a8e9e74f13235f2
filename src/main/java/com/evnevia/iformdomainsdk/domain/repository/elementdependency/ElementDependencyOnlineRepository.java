/*
 * Declares an online lookup contract, through the shared Get interface, that takes
 * ElementDependencyParams and yields an ApiResponse wrapping a list of ElementDependency items.
 */
package com.evnevia.iformdomainsdk.domain.repository.elementdependency;

import com.evnevia.iformdomainsdk.domain.ElementDependencyParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

import java.util.List;

public interface ElementDependencyOnlineRepository extends Get<ElementDependencyParams, ApiResponse<? extends List<? extends ElementDependency>>> {
}
