/*
 * Counts or lists the indices of one character in a string from a start index; getOccurrences
 * counts first to size its array, then scans again to fill it.
 */
package pl.zenvetia.subbr.utils;

public class StringUtils {
    public static final String NEW_LINE = "\r\n";

    public static int countOccurrences(String str, char character) {
        return countOccurrences(str, character, 0);
    }

    public static int countOccurrences(String str, char character, int fromIndex) {
        int result = 0;
        while (true) {
            fromIndex = str.indexOf(character, fromIndex);
            if (fromIndex >= 0) {
                result++;
                // Stepping past each match keeps indexOf from finding it again: 'a' in "banana" is
                // found at 1, 3 and 5, giving 3.
                fromIndex++;
            } else {
                break;
            }
        }
        return result;
    }

    public static int[] getOccurrences(String str, char character) {
        return getOccurrences(str, character, 0);
    }

    public static int[] getOccurrences(String str, char character, int fromIndex) {
        int count = countOccurrences(str, character, fromIndex);
        // No match yields null, not an empty array, so callers must check for it.
        if (count == 0) {
            return null;
        }

        int index = 0;
        int[] occurrences = new int[count];
        while (true) {
            fromIndex = str.indexOf(character, fromIndex);
            if (fromIndex >= 0) {
                occurrences[index++] = fromIndex;
                fromIndex++;
            } else {
                break;
            }
        }
        return occurrences;
    }
}
