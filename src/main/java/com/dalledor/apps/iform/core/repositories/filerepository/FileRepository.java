package com.dalledor.apps.iform.core.repositories.filerepository;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface FileRepository {
    Object saveBitmap(Bitmap bitmap, String fileName, Continuation<? super Unit> continuation);
}
