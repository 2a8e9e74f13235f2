/*
 * Takes one log message string per call and returns nothing.
 */
package com.evnevia.iformdomainsdk.domain

interface ApiLogger {
    fun log(message: String)
}
