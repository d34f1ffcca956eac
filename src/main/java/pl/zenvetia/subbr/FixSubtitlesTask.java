/*
 * Runs a chosen set of subtitle-fixing workers in the background over one shared subtitle list,
 * then removes the subtitles they marked and records how many were fixed and deleted. Workers are
 * picked by a boolean array that lines up with WORKERS, then run in ascending priority order. Each
 * worker gets the same Bundle of integer limits read from the default shared preferences, plus the
 * set of indices marked for deletion so far. setSubtitles must be called before the task runs. The
 * updated list and both counts are handed to a SubtitleListFragment on success.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.fix_subtitles_workers.FixDeleteInvisible;
import pl.zenvetia.subbr.fix_subtitles_workers.FixDeleteTooShort;
import pl.zenvetia.subbr.fix_subtitles_workers.FixDeleteUnwantedSpaces;
import pl.zenvetia.subbr.fix_subtitles_workers.FixDuration;
import pl.zenvetia.subbr.fix_subtitles_workers.FixNegativeStartTime;
import pl.zenvetia.subbr.fix_subtitles_workers.FixSort;
import pl.zenvetia.subbr.fix_subtitles_workers.FixSubtitlesWorker;
import pl.zenvetia.subbr.subtitle.Subtitle;

/**
 * AsyncTask to perform subtitle checking and fixing
 */
public class FixSubtitlesTask extends FragmentTask {

	public final static String KEY_MIN_SUBTITLE_DURATION = "min_subtitle_duration";
	public final static String KEY_MIN_SUBTITLES_GAP = "min_subtitles_gap";
	public final static String KEY_MAX_SINGLELINE_DURATION = "max_singleline_duration";
	public final static String KEY_MAX_REST_DURATION = "max_rest_duration";
	
	/**
	 * Sorting by this class puts lower priority numbers first, because compareTo returns
	 * this.priority minus other.priority.
	 */
	public static class WorkerPriority implements Comparable<WorkerPriority> {
		public final int priority;
		public final FixSubtitlesWorker worker;
		
		public WorkerPriority(FixSubtitlesWorker worker, int priority) {
			this.worker = worker;
			this.priority = priority;
		}

		@Override
		public int compareTo(WorkerPriority other) {
			return this.priority - other.priority;
		}
	}
	
	/**
	 * Position in this array is the index used in mOptions, while priority sets run order:
	 * FixDeleteInvisible (1), FixNegativeStartTime (2), FixSort (3), FixDuration (4),
	 * FixDeleteTooShort (5), then FixDeleteUnwantedSpaces (6).
	 */
	public final static WorkerPriority[] WORKERS = {
		new WorkerPriority(new FixNegativeStartTime(), 2),
		new WorkerPriority(new FixDuration(), 4),
		new WorkerPriority(new FixDeleteTooShort(), 5),
		new WorkerPriority(new FixDeleteInvisible(), 1),
		new WorkerPriority(new FixDeleteUnwantedSpaces(), 6),
		new WorkerPriority(new FixSort(), 3)
	};
	
	private List<Subtitle> mSubtitles;
	/**
	 * When set, this needs at least WORKERS.length entries, or the selection loop throws.
	 */
	private boolean[] mOptions;
	
	private int mDeletedCount;
	private int mFixedCount;
	
	public FixSubtitlesTask(Context context) {
		super(context);
	}
	
	public void setSubtitles(List<Subtitle> subtitles) {
		mSubtitles = subtitles;
	}
	
	public void setOptions(boolean[] options) {
		mOptions = options;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<WorkerPriority> workers = new ArrayList<WorkerPriority>();
		for (int i = 0; i < WORKERS.length; ++i) {
			// A null options array selects every worker.
			if (mOptions == null || mOptions[i]) {
				workers.add(WORKERS[i]);
			}
		}
		Collections.sort(workers);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Each preference is stored as a string and must hold an integer, or Integer.parseInt
		// throws; a missing preference becomes 0.
		String minDurationStr = prefs.getString(getContext().getString(R.string.pref_min_subtitle_duration), "0");
		String minGapStr = prefs.getString(getContext().getString(R.string.pref_gap_duration), "0");
		String maxSinglelineStr = prefs.getString(getContext().getString(R.string.pref_singleline_duration), "0");
		String maxRestStr = prefs.getString(getContext().getString(R.string.pref_multiline_duration), "0");

		Bundle options = new Bundle();
		options.putInt(KEY_MIN_SUBTITLE_DURATION, Integer.parseInt(minDurationStr));
		options.putInt(KEY_MIN_SUBTITLES_GAP, Integer.parseInt(minGapStr));
		options.putInt(KEY_MAX_SINGLELINE_DURATION, Integer.parseInt(maxSinglelineStr));
		options.putInt(KEY_MAX_REST_DURATION, Integer.parseInt(maxRestStr));

		Set<Integer> fixed = new HashSet<Integer>();
		Set<Integer> toDelete = new HashSet<Integer>();
		
		for (WorkerPriority wp : workers) {
			FixSubtitlesWorker worker = wp.worker; 
			Set<Integer> set;
			// Both calls see the indices already marked by earlier workers, so later workers can
			// skip subtitles that are already doomed.
			set = worker.doDelete(options, mSubtitles, toDelete);
			if (set != null) {
				toDelete.addAll(set);
			}
			set = worker.doFix(options, mSubtitles, toDelete);
			if (set != null) {
				fixed.addAll(set);
			}
		}
		
		// Indices point into the unchanged list, so they are turned into Subtitle objects first;
		// removing by index one at a time would shift every later index.
		Set<Subtitle> subsToDelete = new HashSet<Subtitle>();
		for (int i : toDelete) {
			subsToDelete.add(mSubtitles.get(i));
		}

		// A subtitle both fixed and deleted counts only as deleted: fixed {2, 5} with toDelete {5}
		// gives a fixed count of 1 and a deleted count of 1.
		fixed.removeAll(toDelete);
		mSubtitles.removeAll(subsToDelete);
		mFixedCount = fixed.size();
		mDeletedCount = toDelete.size();
		
		return true;
	}

	@Override
	protected void onSucceeded(Fragment fragment) {
		// The fragment may be null, and a non-null one must be a SubtitleListFragment or the cast
		// throws.
		if (fragment != null) {
			((SubtitleListFragment)fragment).onFixSubtitlesTaskSucceeded(mSubtitles, mFixedCount, mDeletedCount);
		}
	}

	@Override
	protected void onFailed(Fragment fragment) {
		if (fragment != null) {
			((SubtitleListFragment)fragment).onFixSubtitlesTaskFailed();
		}
	}
}
