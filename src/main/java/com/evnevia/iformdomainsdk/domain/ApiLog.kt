package com.evnevia.iformdomainsdk.domain

/**
 * Marks an ApiEndpoints call whose request and response LoggingInterceptor writes to the API log.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiLog
