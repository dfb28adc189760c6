/*
 * Supplier creating a fresh lock on every get: selector 0 gives a new Striped.PaddedLock, and any
 * other value gives a plain new ReentrantReadWriteLock, so no instance is shared between calls.
 */
package com.google.common.util.concurrent;

import com.google.common.base.Supplier;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class m_2 implements Supplier {
    public final int b;

    public m_2(int i) {
        this.b = i;
    }

    @Override
    public final Object get() {
        switch (this.b) {
            case 0:
                return new Striped.PaddedLock();
            default:
                return new ReentrantReadWriteLock();
        }
    }
}
