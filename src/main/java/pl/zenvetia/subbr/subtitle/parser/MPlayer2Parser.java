/*
 * Parses lines of the form "[start][end]text", where both numbers count tenths of a second, into
 * subtitles whose times are already in milliseconds. Each match yields one subtitle, marked valid.
 */
package pl.zenvetia.subbr.subtitle.parser;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

public class MPlayer2Parser implements SubtitleParser {
	
	private static final String NAME = "MPL";
	private static final String SUBTITLE_REGEX = "(\\[)(?<start>\\d+)(\\])(\\[)(?<end>\\d+)(\\])(?<text>.+)";
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public boolean isFrameBased() {
		return false;
	}
	
	@Override
	public List<Subtitle> parse(String text, Charset charset, boolean parseLines) {
		List<Subtitle> result = new ArrayList<Subtitle>();
		// '.' does not match line terminators, so each subtitle's text stops at the end of its
		// line; "[25][40]Hi" becomes 2500 to 4000 ms.
		Pattern pattern = Pattern.compile(SUBTITLE_REGEX, java.util.regex.Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(text);
		while(match.find()) {
			// A number too large for int throws NumberFormatException here, which escapes parse.
			int start = Integer.parseInt(match.group("start"));
			int end = Integer.parseInt(match.group("end"));
			Subtitle sub = new Subtitle();
			sub.setTimeValid();
			sub.setText(match.group("text"), charset, parseLines);
			// times are given in tenths of a second
			sub.setStart(TimeSpan.fromMilliseconds(start * 100));
			sub.setEnd(TimeSpan.fromMilliseconds(end * 100));
			result.add(sub);
		}
		return result;
	}

}
