/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package ru.pelraro.search;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.pelraro.search.permission.C2D_MESSAGE";
    }
}
