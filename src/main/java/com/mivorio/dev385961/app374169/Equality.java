/*
 * Null-tolerant equality helper: a null equals only another null, and otherwise a's equals
 * decides.
 */
package com.mivorio.dev385961.app374169;

final class Equality {
    private Equality() {
    }

    /** equals that takes nulls: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
