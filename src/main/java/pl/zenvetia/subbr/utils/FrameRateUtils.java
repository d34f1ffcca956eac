package pl.zenvetia.subbr.utils;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import pl.zenvetia.subbr.R;

public class FrameRateUtils {

    /**
     * Fills lists with frame rates, returns index of selected frame rate (or of preferred frame rate,
     * if selected one is not found; -1 if neither is found).
     */
    public static int fillFrameRates(Context context, List<String> displayList, List<Double> valueList,
            double preferredFrameRate, double selectedFrameRate) {
        displayList.clear();
        valueList.clear();
        String[] frameRateStrings = context.getResources().getStringArray(R.array.array_framerates);
        for (String fr : frameRateStrings) {
            valueList.add(Double.parseDouble(fr));
        }
        // Matches on values rounded to 3 decimals. For example, a selected 23.9760239 replaces a
        // listed 23.976 instead of being added as a near duplicate.
        if (selectedFrameRate > 0) {
            int index = indexOfRoundedFrameRate(valueList, selectedFrameRate);
            if (index >= 0) {
                // Save more precise frame rate to value list, if selected one is in the list
                valueList.set(index, selectedFrameRate);
            } else {
                valueList.add(selectedFrameRate);
            }
        }
        // Runs after the selected rate. If both round to the same entry, the preferred value
        // overwrites it, and the lookup below falls back to the preferred index.
        if (preferredFrameRate > 0) {
            int index = indexOfRoundedFrameRate(valueList, preferredFrameRate);
            if (index >= 0) {
                // Save more precise frame rate to value list, if preferred one is in the list
                valueList.set(index, preferredFrameRate);
            } else {
                valueList.add(preferredFrameRate);
            }
        }
        // Sorted before the lookup so the returned index matches the order of displayList.
        Collections.sort(valueList);
        // Exact Double equality works here because the exact values were stored above.
        int result = valueList.indexOf(selectedFrameRate);
        if (result < 0) {
            // If selected frame rate is not found, use preferred frame rate
            result = valueList.indexOf(preferredFrameRate);
        }
        for (double val : valueList) {
            displayList.add(getReadableFrameRate(val));
        }
        return result;
    }

    /** Returns human readable frame rate (3 decimal places, period separator). */
    public static String getReadableFrameRate(double frameRate) {
        // The default locale may produce a comma, hence the replace. For example, 25 gives
        // "25.000".
        return String.format("%.3f", roundFrameRate(frameRate)).replace(',', '.');
    }

    private static double roundFrameRate(double frameRate) {
        // For example, 23.9760239 * 1000 = 23976.0239, which rounds to 23976 and gives 23.976.
        return Math.round(frameRate * 1000) / 1000d;
    }

    private static boolean containsRoundedFrameRate(List<Double> list, double frameRate) {
        return indexOfRoundedFrameRate(list, frameRate) >= 0;
    }

    /**
     * Returns the first index whose rounded value equals the rounded input, or -1.
     */
    private static int indexOfRoundedFrameRate(List<Double> list, double frameRate) {
        frameRate = roundFrameRate(frameRate);
        for (int i = 0; i < list.size(); i++) {
            if (roundFrameRate(list.get(i)) == frameRate) {
                return i;
            }
        }
        return -1;
    }
}
