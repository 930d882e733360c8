/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package dev.garsator.music;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.openmusichka.permission.C2D_MESSAGE";
    }
}
