/*
 * Carries the message and integer code of a failed login.
 */
package com.dalledor.apps.iform.core.server

class UserLoginException(override val message: String, val code: Int) : Exception()
