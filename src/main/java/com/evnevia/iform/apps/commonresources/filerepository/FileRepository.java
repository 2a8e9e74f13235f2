/*
 * A single suspend-style operation that takes a File and a subdirectory name and resumes with Unit
 * when done.
 */
package com.evnevia.iform.apps.commonresources.filerepository;

import java.io.File;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface FileRepository {

    Object saveMediaToExternalStorage(File file, String subDirectory, Continuation<? super Unit> continuation);
}
