/*
 * Function whose apply forwards its argument, together with the object captured at construction,
 * to one of three static calls. The stored int picks the call: 0, 1, or any other value.
 */
package com.google.common.graph;

import com.google.common.base.Function;

public final class a implements Function {
    public final int b;
    public final Object c;

    public a(Object obj, int i) {
        this.b = i;
        this.c = obj;
    }

    @Override
    public final Object apply(Object obj) {
        int i = this.b;
        Object obj2 = this.c;
        switch (i) {
            case 0:
                return AbstractBaseGraph$2.a((AbstractBaseGraph$2) obj2, obj);
            case 1:
                return AbstractBaseGraph$2.c((AbstractBaseGraph$2) obj2, obj);
            default:
                return ImmutableNetwork.c((Network) obj2, obj);
        }
    }
}
