/*
 * Fetches pages from the server through ApiEndpoints.getPages inside the inherited safeCall,
 * returning an ApiResponse list of Page.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.page.PageOnlineRepository

class PageApiRepository(private val apiEndpoints: ApiEndpoints) : BaseApiRepository(), PageOnlineRepository {

    /**
     * Builds a field string that filters id to the requested ids joined by |, then lists the
     * fields to return. For ids 5 and 9 it starts id((="5")|(="9")), and an empty list gives id().
     * The token must be non-null, or !! throws.
     */
    override suspend fun get(params: PageParams): ApiResponse<List<Page>> {
        return safeCall { apiEndpoints.getPages(params.token!!, buildString {
            append("id(")
            var separator = ""
            params.pageIds.forEach {
                append(separator)
                append("(=\"$it\")")
                separator = "|"
            }
            append("),label,description,version,created_date,created_by,modified_date,modified_by,is_disabled,reference_id_1," +
                    "reference_id_2,reference_id_3,reference_id_4,reference_id_5,icon,sort_order,page_javascript," +
                    "label_icons,localizations,dynamic_attributes")
        }) }
    }
}
