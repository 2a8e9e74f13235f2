/*
 * Printer contract in the Java form of Kotlin suspend functions, with print and disconnect each
 * taking a Continuation and returning Object.
 */
package com.dalledor.apps.iform.core.interfaces;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Printer<T> {
  Object print(T t, Continuation<? super Unit> cont);
  Object disconnect(Continuation<? super Unit> cont);
}
