package com.google.android.vending.licensing;

/** Stand-in for the Play licensing library's AESObfuscator: no policy data is kept, so nothing is obfuscated. */
public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
