package com.google.android.vending.licensing;

/** Stand-in for the Play licensing library's Policy: the reason given for an unlicensed app. */
public interface Policy {
    /**
     * The real Policy also declares LICENSED, RETRY and methods such as allowAccess.
     */
    int NOT_LICENSED = 0x0231;
}
