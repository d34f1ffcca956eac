/*
 * A mutable pair of public int bounds, start and end, with no validation.
 */
package pl.zenvetia.subbr.utils;

public class IntegerRange {
    public int start;
    public int end;

    public IntegerRange() {

    }

    public IntegerRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
