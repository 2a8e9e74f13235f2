package com.dalledor.apps.iform.core.repositories.elementattributes;

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ElementAttributeDao {
    Object getElementAttributes(long recordId, long elementId, Continuation<? super List<? extends DynamicAttribute>> continuation);
}
