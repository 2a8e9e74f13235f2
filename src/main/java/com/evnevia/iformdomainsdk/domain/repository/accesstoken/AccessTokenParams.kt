/*
 * Username and password passed to the access-token use case and its repositories.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

data class AccessTokenParams(val username: String, val password: String)
