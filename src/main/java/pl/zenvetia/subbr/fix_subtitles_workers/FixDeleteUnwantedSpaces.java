package pl.zenvetia.subbr.fix_subtitles_workers;

import android.os.Bundle;
import android.text.SpannableStringBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.R;
import pl.zenvetia.subbr.subtitle.Subtitle;

/**
 * Removes leading, trailing and doubled spaces in each line of the styled text. Characters are
 * deleted from a SpannableStringBuilder, so the spans move with the text and styling is kept.
 */
public class FixDeleteUnwantedSpaces extends FixSubtitlesWorker {

    @Override
    public int getTitleResourceId() {
        return R.string.title_fix_delete_unwanted_spaces;
    }

    @Override
    public Set<Integer> doFix(Bundle options, List<Subtitle> subtitles, Set<Integer> toDelete) {
        Set<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < subtitles.size(); ++i) {
            if (toDelete.contains(i)) {
                continue;
            }
            Subtitle subtitle = subtitles.get(i);
            SpannableStringBuilder ssb = new SpannableStringBuilder(subtitle.getSpanned());
            boolean changed = false;
            // Walks backwards so a deletion does not shift the characters still to be checked. Of
            // two doubled spaces the later one goes.
            for (int j = ssb.length() - 1; j >= 0; --j) {
                if (ssb.charAt(j) == ' ' && (j == 0 || ssb.charAt(j - 1) == ' ' || ssb.charAt(j - 1) == '\n'
                        || j == ssb.length() - 1 || ssb.charAt(j + 1) == '\n')) {
                    ssb.delete(j, j + 1);
                    changed = true;
                }
            }
            if (changed) {
                subtitle.setSpanned(ssb);
                result.add(i);
            }
        }
        return result.isEmpty() ? null : result;
    }
}
