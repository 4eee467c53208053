/*
 * Holds a custom permission name as a string constant so other code can reference it.
 */
package com.cyveno.notebooks.pro;

/** Generated Manifest class */
public final class Manifest {
    /**
     * Permissions
     */
    public static final class permission {
        /**
         * As a compile-time constant, this literal is copied into every class that references it.
         */
        public static final java.lang.String C2D_MESSAGE = "com.cyveno.notebooks.pro.permission.C2D_MESSAGE";
    }
}
