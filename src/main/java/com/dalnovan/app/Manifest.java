/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.dalnovan.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalnovan.myaccount.permission.C2D_MESSAGE";
    }
}
