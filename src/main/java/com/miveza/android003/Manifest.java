/*
 * Holds the name of the app's cloud-to-device message permission as a string constant.
 */
package com.miveza.android003;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.miveza.android003.permission.C2D_MESSAGE";
    }
}
