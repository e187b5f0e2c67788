/*
 * Holds a nested constant naming the app's C2D_MESSAGE permission string.
 */
package com.calsalin.repost;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calsalin.repost.permission.C2D_MESSAGE";
    }
}
