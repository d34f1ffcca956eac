package pl.zenvetia.subbr.fix_subtitles_workers;

import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.FixSubtitlesTask;
import pl.zenvetia.subbr.R;
import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

/**
 * Only shortens: an end running into the next kept subtitle's start less the minimum gap is
 * cut, but never below its own start, and a duration over the single-line or multi-line maximum
 * is cut to it. A maximum of 0 is no limit. The next subtitle is the next kept one in list order,
 * so FixSort should run first; one starting earlier than this is out of order and cuts nothing.
 */
public class FixDuration extends FixSubtitlesWorker {

    @Override
    public int getTitleResourceId() {
        return R.string.title_fix_duration;
    }

    @Override
    public Set<Integer> doFix(Bundle options, List<Subtitle> subtitles, Set<Integer> toDelete) {
        final int minGap = options.getInt(FixSubtitlesTask.KEY_MIN_SUBTITLES_GAP);
        final int maxSingleline = options.getInt(FixSubtitlesTask.KEY_MAX_SINGLELINE_DURATION);
        final int maxRest = options.getInt(FixSubtitlesTask.KEY_MAX_REST_DURATION);

        Set<Integer> result = new HashSet<Integer>();
        final int count = subtitles.size();
        for (int i = 0; i < count; ++i) {
            if (toDelete.contains(i)) {
                continue;
            }
            Subtitle subtitle = subtitles.get(i);
            double start = subtitle.getStart().getTotalMilliseconds();
            double end = subtitle.getEnd().getTotalMilliseconds();
            double newEnd = end;

            int next = i + 1;
            while (next < count && toDelete.contains(next)) {
                next++;
            }
            if (next < count) {
                double nextStart = subtitles.get(next).getStart().getTotalMilliseconds();
                if (nextStart >= start) {
                    newEnd = Math.min(newEnd, Math.max(start, nextStart - minGap));
                }
            }

            int maxDuration = getLineCount(subtitle) == 1 ? maxSingleline : maxRest;
            if (maxDuration > 0) {
                newEnd = Math.min(newEnd, start + maxDuration);
            }

            if (newEnd < end) {
                subtitle.setEnd(TimeSpan.fromMilliseconds(newEnd));
                result.add(i);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Counted as SubtitleFile.calculateMissingEndTimes does: one line plus one per "<br />".
     */
    private static int getLineCount(Subtitle subtitle) {
        int lineCount = 1;
        String text = subtitle.getHtml();
        int breakIndex;
        while ((breakIndex = text.indexOf("<br />")) >= 0) {
            lineCount++;
            text = text.substring(breakIndex + 6);
        }
        return lineCount;
    }
}
