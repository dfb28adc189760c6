/*
 * Supplier that builds a lock on each call: selector 0 yields a new Striped.WeakSafeReadWriteLock,
 * and any other value returns whatever Striped.b() produces.
 */
package com.google.common.util.concurrent;

import com.google.common.base.Supplier;

public final class l_2 implements Supplier {
    public final int b;

    public l_2(int i) {
        this.b = i;
    }

    @Override
    public final Object get() {
        switch (this.b) {
            case 0:
                return new Striped.WeakSafeReadWriteLock();
            default:
                return Striped.b();
        }
    }
}
