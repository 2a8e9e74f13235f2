/*
 * Private cloud parameters with a retry flag that defaults to false and a mutable token.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudRequestBody

data class PrivateCloudParams(
    val requester: String,
    val country: String,
    val region: String,
    val retry: Boolean = false,
    override var token: String? = null
) : BaseParams(token) {

    /**
     * The body carries only country, region and retry, so requester and token are not included.
     */
    fun toRequestParams(): PrivateCloudRequestBody =
        PrivateCloudRequestBody(country, region, retry)
}
