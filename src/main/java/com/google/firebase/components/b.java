/*
 * Component factory that holds a single object and hands that same object back from every create
 * call.
 */
package com.google.firebase.components;

public final class b implements ComponentFactory {
    public final Object a;

    public b(Object obj) {
        this.a = obj;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        Object obj = this.a;
        // The call's return value is ignored, and the stored object is returned.
        Component.access$2700(obj, componentContainer);
        return obj;
    }
}
