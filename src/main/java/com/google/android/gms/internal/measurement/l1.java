package com.google.android.gms.internal.measurement;

import android.support.v7.i40;
import android.support.v7.m70;

final class l1 implements m70 {
    /**
     * Shared stateless instance; the private constructor keeps it the only one.
     */
    static final m70 a = new l1();

    private l1() {
    }

    // true when the value maps to a non-zero code
    @Override
    public final boolean a(int i) {
        return i40.a(i) != 0;
    }
}
