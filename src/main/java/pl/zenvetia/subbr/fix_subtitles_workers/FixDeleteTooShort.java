/*
 * Marks kept subtitles that are too short for deletion and returns their indices, or null if none.
 * It reads only the minimum-duration option and never edits a subtitle.
 */
package pl.zenvetia.subbr.fix_subtitles_workers;

import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.FixSubtitlesTask;
import pl.zenvetia.subbr.R;
import pl.zenvetia.subbr.subtitle.Subtitle;

/**
 * Deletes subtitles lasting less than the minimum duration; one of exactly the minimum stays.
 * A minimum of 0 deletes nothing.
 */
public class FixDeleteTooShort extends FixSubtitlesWorker {

    @Override
    public int getTitleResourceId() {
        return R.string.title_fix_delete_too_short;
    }

    @Override
    public Set<Integer> doDelete(Bundle options, List<Subtitle> subtitles, Set<Integer> toDelete) {
        final int minDuration = options.getInt(FixSubtitlesTask.KEY_MIN_SUBTITLE_DURATION);
        // A negative minimum is treated like 0, so nothing is deleted.
        if (minDuration <= 0) {
            return null;
        }
        Set<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < subtitles.size(); ++i) {
            Subtitle subtitle = subtitles.get(i);
            // Duration is end minus start in ms. For example, 1000 to 1300 with a minimum of 500
            // gives 300, which is marked. An end before its start gives a negative duration, which
            // is always below a positive minimum.
            double duration = subtitle.getEnd().getTotalMilliseconds() - subtitle.getStart().getTotalMilliseconds();
            if (!toDelete.contains(i) && duration < minDuration) {
                result.add(i);
            }
        }
        return result.isEmpty() ? null : result;
    }
}
