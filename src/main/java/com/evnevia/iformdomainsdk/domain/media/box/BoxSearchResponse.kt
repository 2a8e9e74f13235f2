package com.evnevia.iformdomainsdk.domain.media.box

import com.google.gson.JsonObject

/**
 * Box search answer: total_count and entries, read as plain JSON.
 */
typealias BoxSearchResponse = JsonObject
