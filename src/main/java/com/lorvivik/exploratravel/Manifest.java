/*
 * Declares one app-defined permission name as a string constant.
 */
package com.lorvivik.exploratravel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorvivik.exploratravel.permission.C2D_MESSAGE";
    }
}
