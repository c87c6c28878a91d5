/*
 * Holds one shared instance whose a() reads i3.c and returns whatever i90.k() gives.
 */
package com.google.android.gms.measurement.internal;

import android.support.v7.i90;

public final class l1 implements f3 {
    public static final l1 a = new l1();

    private l1() {
    }

    @Override
    public final Object a() {
        h3 ignored = i3.c;
        return i90.k();
    }
}
