/*
 * Parses lines of the form "{start}{end}text", whose numbers are frame counts. Those counts are
 * put straight into the millisecond field, and isFrameBased returns true, so SubtitleFile flags
 * the times as invalidated until validateTimes applies a frame rate.
 */
package pl.zenvetia.subbr.subtitle.parser;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

public class MicroDVDParser implements SubtitleParser {
	
	private static final String NAME = "MicroDVD";
	/**
	 * The end group accepts no digits, so "{100}{}text" is matched with no end time.
	 */
	private static final String SUBTITLE_REGEX = "(\\{)(?<start>\\d+)(\\})(\\{)(?<end>\\d*)(\\})(?<text>.+)";
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public boolean isFrameBased() {
		return true;
	}
	
	@Override
	public List<Subtitle> parse(String text, Charset charset, boolean parseLines) {
		List<Subtitle> result = new ArrayList<Subtitle>();
		Pattern pattern = Pattern.compile(SUBTITLE_REGEX, java.util.regex.Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(text);
		while(match.find()) {
			// Unlike the other parsers, no setTimeValid call is made here; validateTimes makes
			// that call after conversion.
			Subtitle sub = new Subtitle();
			sub.setText(match.group("text"), charset, parseLines);
			// frame numbers are stored as-is until validateTimes converts them
			String start = match.group("start");
			if(start != null && start.length() > 0)
				sub.setStart(TimeSpan.fromMilliseconds(Integer.parseInt(start)));
			String end = match.group("end");
			// An empty end leaves the end unset, for calculateMissingEndTimes to fill later.
			if(end != null && end.length() > 0)
				sub.setEnd(TimeSpan.fromMilliseconds(Integer.parseInt(end)));
			result.add(sub);
		}
		return result;
	}

}
