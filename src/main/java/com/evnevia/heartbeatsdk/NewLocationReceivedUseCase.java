/*
 * A suspend-style handler that takes one Location and resumes with Unit when it finishes.
 */
package com.evnevia.heartbeatsdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface NewLocationReceivedUseCase {

    Object newLocationReceived(Location location, Continuation<? super Unit> continuation);
}
