package pl.zenvetia.subbr.fix_subtitles_workers;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.R;
import pl.zenvetia.subbr.subtitle.Subtitle;

/**
 * Sorts the list in place by Subtitle.compareTo. Indices in toDelete are renumbered to the new
 * positions, and every kept subtitle that changed position is returned as fixed. Reporting the
 * moved ones also keeps indices fixed by earlier workers right: a position whose subtitle moved
 * away now holds another moved subtitle.
 */
public class FixSort extends FixSubtitlesWorker {

    @Override
    public int getTitleResourceId() {
        return R.string.title_fix_sort;
    }

    @Override
    public Set<Integer> doFix(Bundle options, final List<Subtitle> subtitles, Set<Integer> toDelete) {
        final int count = subtitles.size();
        // order[i] is the old index of the subtitle that goes to position i. The object sort is
        // stable, so equal subtitles keep their order and are not counted as moved.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; ++i) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return subtitles.get(a).compareTo(subtitles.get(b));
            }
        });

        List<Subtitle> sorted = new ArrayList<Subtitle>(count);
        Set<Integer> deleted = new HashSet<Integer>();
        Set<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < count; ++i) {
            sorted.add(subtitles.get(order[i]));
            if (toDelete.contains(order[i])) {
                deleted.add(i);
            } else if (order[i] != i) {
                result.add(i);
            }
        }
        subtitles.clear();
        subtitles.addAll(sorted);
        toDelete.clear();
        toDelete.addAll(deleted);
        return result.isEmpty() ? null : result;
    }
}
