package pl.zenvetia.subbr.fix_subtitles_workers;

import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.R;
import pl.zenvetia.subbr.subtitle.Subtitle;

/**
 * Deletes subtitles whose text, tags aside, is empty or only white space and line breaks.
 */
public class FixDeleteInvisible extends FixSubtitlesWorker {

    @Override
    public int getTitleResourceId() {
        return R.string.title_fix_delete_invisible;
    }

    @Override
    public Set<Integer> doDelete(Bundle options, List<Subtitle> subtitles, Set<Integer> toDelete) {
        Set<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < subtitles.size(); ++i) {
            if (!toDelete.contains(i) && isInvisible(subtitles.get(i).getSpanned())) {
                result.add(i);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * isSpaceChar also catches the no-break space that "&nbsp;" becomes.
     */
    private static boolean isInvisible(CharSequence text) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }
}
