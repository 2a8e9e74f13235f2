package com.evnevia.iformdomainsdk.domain

/**
 * Parameters of one server call; the call sets token to "Bearer …" before it is sent.
 */
open class BaseParams(open var token: String? = null)
