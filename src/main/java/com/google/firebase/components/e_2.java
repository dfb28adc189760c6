/*
 * Runnable that hands its two captured objects to one of three static calls chosen by the stored
 * int: 0 and 1 go to ComponentRuntime, anything else to EventBus. The constructor's first argument
 * is stored in d and always passed first, the second is stored in c and passed second, and each is
 * cast to the type its branch needs.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class e_2 implements Runnable {
    public final int b;
    public final Object d;
    public final Object c;

    public e_2(Object obj, Object obj2, int i) {
        this.b = i;
        this.d = obj;
        this.c = obj2;
    }

    @Override
    public final void run() {
        int i = this.b;
        Object obj = this.c;
        Object obj2 = this.d;
        switch (i) {
            case 0:
                ComponentRuntime.d((OptionalProvider) obj2, (Provider) obj);
                return;
            case 1:
                ComponentRuntime.c((LazySet) obj2, (Provider) obj);
                return;
            default:
                EventBus.a((Map.Entry) obj2, (Event) obj);
                return;
        }
    }
}
