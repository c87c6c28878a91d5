package com.google.android.vending.licensing;

/** Stand-in for the Play licensing library's Obfuscator, the type a Policy is given. */
public interface Obfuscator {
}
