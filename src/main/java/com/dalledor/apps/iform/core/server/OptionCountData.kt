/*
 * Immutable value pairing a notify element id with a page name and id.
 */
package com.dalledor.apps.iform.core.server

data class OptionCountData(val notifyElementId: Long, val pageName: String, val pageId: Long)
