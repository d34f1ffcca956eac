/*
 * Loads a subtitle file into memory, decodes it with a given or detected charset, and offers the
 * text to each entry of PARSERS in turn until one returns at least one subtitle. That result is
 * sorted and kept with the charset name, the path and the position of the matching parser.
 * Frame-based formats leave raw frame counts in the time fields, so validateTimes must run with a
 * frame rate before those times mean milliseconds. calculateMissingEndTimes adds millisecond
 * durations to start times, so on such files it belongs after validateTimes.
 */
package pl.zenvetia.subbr.subtitle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import pl.zenvetia.subbr.R;
import pl.zenvetia.subbr.charset.CharsetDetector;
import pl.zenvetia.subbr.subtitle.parser.MPlayer2Parser;
import pl.zenvetia.subbr.subtitle.parser.MicroDVDParser;
import pl.zenvetia.subbr.subtitle.parser.SubRipParser;
import pl.zenvetia.subbr.subtitle.parser.SubViewer1Parser;
import pl.zenvetia.subbr.subtitle.parser.SubViewer2Parser;
import pl.zenvetia.subbr.subtitle.parser.SubtitleParser;
import pl.zenvetia.subbr.subtitle.parser.TMPlayerParser;
import pl.zenvetia.subbr.subtitle.writer.MPlayer2Writer;
import pl.zenvetia.subbr.subtitle.writer.MicroDVDWriter;
import pl.zenvetia.subbr.subtitle.writer.SubRipWriter;
import pl.zenvetia.subbr.subtitle.writer.SubViewer1Writer;
import pl.zenvetia.subbr.subtitle.writer.SubViewer2Writer;
import pl.zenvetia.subbr.subtitle.writer.SubtitleWriter;
import pl.zenvetia.subbr.subtitle.writer.TMPlayerWriter;

public class SubtitleFile implements Serializable {
	
	/**
	 * Files above this size are rejected, which also keeps the later cast of the length to int
	 * within range.
	 */
	private static final long MAX_FILE_SIZE = 10 * 1024 * 1024; // 10MB
	
	/**
	 * Array order is the order parsers are tried, and the first one that returns any subtitle
	 * wins, so a looser pattern placed earlier would claim files of other formats.
	 */
	public static final SubtitleParser[] PARSERS = {
		new SubRipParser(),
		new MicroDVDParser(),
		new MPlayer2Parser(),
		new TMPlayerParser(),
		new SubViewer1Parser(),
		new SubViewer2Parser(),
	};
	
	/**
	 * Lists the formats in the same order as PARSERS.
	 */
	public static final SubtitleWriter[] WRITERS = {
		new SubRipWriter(),
		new MicroDVDWriter(),
		new MPlayer2Writer(),
		new TMPlayerWriter(),
		new SubViewer1Writer(),
		new SubViewer2Writer(),
	};
	
	/**
	 * Charset does not implement Serializable, so only the name is kept and getCharset looks the
	 * charset up again.
	 */
	private String mCharset;
	private String mFilePath;
	private List<Subtitle> mSubtitles;
	/**
	 * Copied from isFrameBased of the matching parser; true means start and end still hold frame
	 * counts rather than milliseconds.
	 */
	private boolean mHasInvalidatedTimes;
	/**
	 * Position in PARSERS of the parser that produced the subtitles.
	 */
	private int mFormatIndex;
	
	/**
	 * Returns null for a null path, a missing or oversized file, any exception, or text that no
	 * parser matches; a null charset triggers detection from the raw bytes.
	 */
	public static SubtitleFile fromFile(Context context, String filePath, Charset charset, boolean parseLines) {
		try {
			if(filePath == null)
				return null;
			File file = new File(filePath);
			if(!file.exists())
				return null;
			long fileSize = file.length();
			if(fileSize > MAX_FILE_SIZE)
				return null;
			byte[] bytes = new byte[(int)fileSize];
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
				in.read(bytes);
			}
			if(charset == null)
				charset = CharsetDetector.detect(context, bytes);
			String text = new String(bytes, charset);
			text = text + "\r\n\r\n"; //terminate the last entry so the parsers can match it
			int i = 0;
			for(SubtitleParser parser : PARSERS) {
				List<Subtitle> subtitles = parser.parse(text, charset, parseLines);
				// The first parser returning a non-empty list decides the format, and later
				// parsers are not tried.
				if(subtitles.size() > 0) {
					// calculateMissingEndTimes treats the next list element as the next subtitle
					// in time, so it depends on this sort.
					Collections.sort(subtitles);
					SubtitleFile sub = new SubtitleFile();
					sub.mCharset = charset.name();
					sub.mFilePath = filePath;
					sub.mSubtitles = subtitles;
					sub.mHasInvalidatedTimes = parser.isFrameBased();
					sub.mFormatIndex = i;
					return sub;
				}
				i++;
			}
		} catch(Exception e) { }
		return null;
	}
	
	public Charset getCharset() {
		return Charset.forName(mCharset);
	}
	
	public String getFilePath() {
		return mFilePath;
	}
	
	public List<Subtitle> getSubtitles() {
		return mSubtitles;
	}
	
	public int getFormatIndex() {
		return mFormatIndex;
	}
	
	public void setSubtitles(List<Subtitle> subtitles) {
		mSubtitles = subtitles;
	}
	
	/**
	 * A charset with the same name as the current one changes nothing; otherwise each subtitle
	 * receives the new charset before the name is recorded.
	 */
	public void setCharset(Charset charset) {
		if(!charset.name().equals(mCharset)) {
			for(Subtitle subtitle : mSubtitles) {
				subtitle.setCharset(charset);
			}
			mCharset = charset.name();
		}
	}
	
	public boolean hasInvalidatedTimes() {
		return mHasInvalidatedTimes;
	}
	
	/**
	 * Turns each stored frame count into milliseconds and marks the subtitle valid; at 25 fps,
	 * frame 250 becomes 1000 / 25 * 250 = 10000 ms, and a frame rate of 0 makes every time 0.
	 */
	public void validateTimes(double frameRate) {
		for(Subtitle subtitle : mSubtitles) {
			TimeSpan tsStart = subtitle.getStart();
			if(tsStart != null)
				subtitle.setStart(TimeSpan.fromFrames(tsStart.getTotalMilliseconds(), frameRate));
			TimeSpan tsEnd = subtitle.getEnd();
			if(tsEnd != null)
				subtitle.setEnd(TimeSpan.fromFrames(tsEnd.getTotalMilliseconds(), frameRate));
			subtitle.setTimeValid();
		}
	}
	
	private SubtitleFile() { }
	
	public void calculateMissingEndTimes(Context context) {
		// Preferences hold the durations as strings in milliseconds; a non-numeric value makes
		// parseDouble throw NumberFormatException.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String strGapDuration = preferences.getString(context.getString(R.string.pref_gap_duration), "0");
		String strSingleLineDuration = preferences.getString(context.getString(R.string.pref_singleline_duration), "3500");
		String strRestDuration = preferences.getString(context.getString(R.string.pref_multiline_duration), "6000");
		double minGap = Double.parseDouble(strGapDuration);
		double singleLineDuration = Double.parseDouble(strSingleLineDuration);
		double restDuration = Double.parseDouble(strRestDuration);
		
		// Acts as "no limit" for the last subtitle, which has no successor, so only the line-count
		// duration caps it.
		final double maxDuration = Long.MAX_VALUE;
		
		int count = mSubtitles.size();
		for(int i = 0; i < count; i++) {
			Subtitle thisSubtitle = mSubtitles.get(i);
			Subtitle nextSubtitle = (i < count - 1) ? mSubtitles.get(i + 1) : null;
			if(thisSubtitle.getEnd() == null) {
				double duration = maxDuration;
				if(nextSubtitle != null) { // the fastest one of:
					// Example with gap 0: this start 10000, next start 12000 gives 2000; the
					// single-line cap of 3500 then leaves 2000, so the end is 12000. Starts too
					// close together clamp to 0.
					double diff = nextSubtitle.getStart().getTotalMilliseconds() // start time of next subtitle
								- thisSubtitle.getStart().getTotalMilliseconds() // this one
								- minGap; // gap duration
					if(diff < 0) // negative value is invalid
						diff = 0;
					duration = diff;
				}
				// Lines are counted as one plus the number of "<br />" markers in the HTML text; 6
				// is that marker's length.
				int lineCount = 1;
				String text = thisSubtitle.getHtml();
				int breakIndex;
				while((breakIndex = text.indexOf("<br />")) >= 0) {
					lineCount++;
					text = text.substring(breakIndex + 6);
				}
				// One line uses the single-line duration, and two or more use the multi-line one,
				// whichever is shorter than the gap-based value.
				switch(lineCount) { // and the shortest one of:
					case 1:	duration = Math.min(duration, singleLineDuration); break;
					default: duration = Math.min(duration, restDuration); break;
				}
				TimeSpan tsEnd = TimeSpan.fromMilliseconds(thisSubtitle.getStart().getTotalMilliseconds() + duration);
				thisSubtitle.setEnd(tsEnd);
			}
		}
	}
}
