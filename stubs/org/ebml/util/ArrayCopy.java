// Stands in for the jebml library: only the members this app calls.
package org.ebml.util;

public final class ArrayCopy {
    private ArrayCopy() {
    }

    /**
     * Copies the first length elements of src to the start of dest.
     */
    public static void arraycopy(int[] src, int[] dest, int length) {
        System.arraycopy(src, 0, dest, 0, length);
    }
}
