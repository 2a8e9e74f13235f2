/*
 * Storage for Location records with save, read-all and delete-all operations, each in the Java
 * form of a Kotlin suspend function: a trailing Continuation and an Object return.
 */
package com.evnevia.heartbeatsdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface LocalLocationRepository {

    Object saveLocation(Location location, Continuation<? super Unit> continuation);

    Object getAll(Continuation<? super List<Location>> continuation);

    Object deleteAll(Continuation<? super Unit> continuation);
}
