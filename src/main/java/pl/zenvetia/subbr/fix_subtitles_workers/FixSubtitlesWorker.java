package pl.zenvetia.subbr.fix_subtitles_workers;

import android.os.Bundle;

import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.subtitle.Subtitle;

/**
 * One step of FixSubtitlesTask. Both calls get the FixSubtitlesTask.KEY_* options in ms (0 turns
 * a rule off) and return list indices, or null for none. Indices already in toDelete are left
 * alone. Instances are shared through FixSubtitlesTask.WORKERS, so workers keep no state.
 */
public abstract class FixSubtitlesWorker {

    /**
     * The title_fix_* string shown in FixSubtitlesDialogFragment.
     */
    public abstract int getTitleResourceId();

    /**
     * Returns the indices to delete. Nothing is removed from the list here.
     */
    public Set<Integer> doDelete(Bundle options, List<Subtitle> subtitles, Set<Integer> toDelete) {
        return null;
    }

    /**
     * Changes subtitles in place and returns the indices it changed.
     */
    public Set<Integer> doFix(Bundle options, List<Subtitle> subtitles, Set<Integer> toDelete) {
        return null;
    }
}
