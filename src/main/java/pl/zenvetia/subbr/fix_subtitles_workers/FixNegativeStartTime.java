/*
 * Clamps negative start and end times of kept subtitles to 0 in place. It returns the changed
 * indices, or null when nothing changed.
 */
package pl.zenvetia.subbr.fix_subtitles_workers;

import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.R;
import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

/**
 * Moves a negative start, and a negative end, to 0. Either one alone counts as a fix.
 */
public class FixNegativeStartTime extends FixSubtitlesWorker {

    @Override
    public int getTitleResourceId() {
        return R.string.title_fix_negative_start_time;
    }

    @Override
    public Set<Integer> doFix(Bundle options, List<Subtitle> subtitles, Set<Integer> toDelete) {
        Set<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < subtitles.size(); ++i) {
            if (toDelete.contains(i)) {
                continue;
            }
            Subtitle subtitle = subtitles.get(i);
            // Start and end are checked separately. A subtitle from -500 to -100 gets both set to
            // 0 and becomes zero-length, while one from -500 to 2000 keeps its end.
            if (subtitle.getStart().getTotalMilliseconds() < 0) {
                subtitle.setStart(TimeSpan.zero());
                result.add(i);
            }
            if (subtitle.getEnd().getTotalMilliseconds() < 0) {
                subtitle.setEnd(TimeSpan.zero());
                // Adding an index a second time leaves the set unchanged, so each index is
                // reported once.
                result.add(i);
            }
        }
        return result.isEmpty() ? null : result;
    }
}
