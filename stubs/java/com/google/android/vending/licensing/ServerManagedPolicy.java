package com.google.android.vending.licensing;

import android.content.Context;

/** Stand-in for the Play licensing library's ServerManagedPolicy: the server refuses, so it keeps nothing. */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
