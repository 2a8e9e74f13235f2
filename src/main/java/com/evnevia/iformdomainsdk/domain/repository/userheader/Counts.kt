/*
 * Holds three Int counts and has no Gson key mappings.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

data class Counts(
    val userPageCount: Int,
    val userGroupCount: Int,
    val pageGroupCount: Int
)
