/*
 * Callback through which a time-adjust dialog hands over a chosen offset.
 */
package pl.zenvetia.subbr;

public interface TimeAdjustableDialogFragment {
    void onAdjustTime(int direction, int minutes, int seconds, int milliseconds);
}
