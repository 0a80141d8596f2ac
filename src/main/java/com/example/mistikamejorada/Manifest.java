/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.example.mistikamejorada;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.mistikamejorada.permission.C2D_MESSAGE";
    }
}
