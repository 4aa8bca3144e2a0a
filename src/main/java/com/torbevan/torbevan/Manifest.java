/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.torbevan.torbevan;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.torbevan.torbevan.permission.C2D_MESSAGE";
    }
}
