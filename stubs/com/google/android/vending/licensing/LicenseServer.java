/*
 * Stand-in for the licence server, which can't be reached here: it refuses every check, so no
 * expansion file is ever downloaded.
 */
package com.google.android.vending.licensing;

public class LicenseServer {
    public static boolean allows(String packageName, String publicKey, byte[] salt) {
        return false;
    }
}
