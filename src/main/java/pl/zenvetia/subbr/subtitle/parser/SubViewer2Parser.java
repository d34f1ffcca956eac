/*
 * Parses entries made of an "h:m:s.ff,h:m:s.ff" line, one text line and a blank line, separated by
 * CRLF. The part after the seconds is read as hundredths of a second. Each entry becomes one
 * subtitle marked valid; a bad start drops it, while a bad end only leaves the end unset.
 */
package pl.zenvetia.subbr.subtitle.parser;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

public class SubViewer2Parser implements SubtitleParser {
	
	private static final String NAME = "SubViewer 2.0";
	/**
	 * The ',' between the two times is its own group, and text is one '.+' line, so multi-line
	 * text does not match.
	 */
	private static final String SUBTITLE_REGEX = "(?<start>\\d+\\:\\d+\\:\\d+.\\d+)(\\,)(?<end>\\d+\\:\\d+\\:\\d+.\\d+)\r\n(?<text>.+)\r\n\r\n";
	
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
		TimeSpan ts = TimeSpan.zero();
		Pattern pattern = Pattern.compile(SUBTITLE_REGEX, java.util.regex.Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(text);
		while(match.find()) {
			Subtitle sub = new Subtitle();
			sub.setTimeValid();
			sub.setText(match.group("text"), charset, parseLines);
			String start = match.group("start");
			if(start != null) {
				if(!timeSpanFromString(start, ts))
					continue;
				sub.setStart(new TimeSpan(ts));
			}
			String end = match.group("end");
			if(end != null) {
				if(timeSpanFromString(end, ts))
					sub.setEnd(new TimeSpan(ts));
			}
			result.add(sub);
		}
		return result;
	}
	
	/**
	 * Splits at two ':' and the following '.'; "00:01:02.50" gives cut points 3, 6 and 9, so 0 h,
	 * 1 min, 2 s and 50 hundredths, which is 62500 ms.
	 */
	private static boolean timeSpanFromString(String text, TimeSpan ts) {
		if(text.length() < 7) //00:00:00.00 - format verification
			return false;
		try {
			int offset = 0;
			int sign = 1;
			if(text.charAt(0) == '-') {
				sign = -1;
				offset = 1;
			}
			int offset1 = offset;
			int offset2 = text.indexOf(':', offset1 + 1) + 1;
			int offset3 = text.indexOf(':', offset2 + 1) + 1;
			int offset4 = text.indexOf('.', offset3 + 1) + 1;
			if(offset2 == 0 || offset3 == 0 || offset4 == 0) //format verification
				return false;
			int hours = Integer.parseInt(text.substring(offset1, offset2 - 1));
			int minutes = Integer.parseInt(text.substring(offset2, offset3 - 1));
			int seconds = Integer.parseInt(text.substring(offset3, offset4 - 1));
			// The fraction counts hundredths, so 50 becomes 500 ms.
			int milliseconds = Integer.parseInt(text.substring(offset4)) * 10;
			ts.setTime(sign, hours, minutes, seconds, milliseconds);
			return true;
		} catch(NumberFormatException e) { //format verification
			e.printStackTrace();
			return false;
		}
	}

}
