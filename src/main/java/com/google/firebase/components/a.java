/*
 * ComponentFactory that passes the captured object and the ComponentContainer to one of four
 * static calls picked by the stored int. Selectors 0 to 2 go to Component, and any other value
 * goes to FirebasePerfRegistrar, which needs the captured object to be a Qualified or the cast
 * throws ClassCastException.
 */
package com.google.firebase.components;

import com.google.firebase.perf.FirebasePerfRegistrar;

public final class a implements ComponentFactory {
    public final int a;
    public final Object b;

    public a(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        int i = this.a;
        Object obj = this.b;
        switch (i) {
            case 0:
                return Component.d(obj, componentContainer);
            case 1:
                return Component.b(obj, componentContainer);
            case 2:
                return Component.c(obj, componentContainer);
            default:
                return FirebasePerfRegistrar.b((Qualified) obj, componentContainer);
        }
    }
}
