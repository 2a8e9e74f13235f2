package com.evnevia.iformdomainsdk.domain

/**
 * Parameters of a paged server call: limit items from offset.
 */
open class PagingParams(open var limit: Int, open var offset: Int, token: String?) : BaseParams(token)
