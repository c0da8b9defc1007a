/*
 * Two nulls are equal, a null and a non-null are not, and otherwise a.equals(b) decides.
 */
package com.evvevan.andmesh.kamaleng.offline;

/**
 * Null-safe equality.
 */
public final class ObjectEquality {
    private ObjectEquality() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
