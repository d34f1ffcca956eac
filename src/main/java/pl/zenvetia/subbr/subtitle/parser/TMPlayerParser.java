/*
 * Turns text holding cues of the form hours:minutes:seconds:text into Subtitles that carry a start
 * time and text. parse runs a regex over the whole input and passes each start string to
 * timeSpanFromString, which fills one TimeSpan reused across matches. A cue whose time fails to
 * parse is dropped, and no end time is set here.
 */
package pl.zenvetia.subbr.subtitle.parser;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

public class TMPlayerParser implements SubtitleParser {
    private static final String NAME = "TMPlayer";
    // hh:mm:ss:text
    private static final String SUBTITLE_REGEX = "(?<start>\\d+\\:\\d+\\:\\d+)(\\:)(?<text>.+)";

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
        List<Subtitle> result = new ArrayList<>();

        TimeSpan ts = TimeSpan.zero();
        // Without DOTALL, '.' stops at a line break, so the text group runs to the end of its
        // line.
        Pattern pattern = Pattern.compile(SUBTITLE_REGEX, java.util.regex.Pattern.CASE_INSENSITIVE);
        Matcher match = pattern.matcher(text);
        while (match.find()) {
            Subtitle sub = new Subtitle();
            sub.setTimeValid();
            sub.setText(match.group("text"), charset, parseLines);

            // TimeFrom
            String startStr = match.group("start");
            if (startStr != null) {
                if (!timeSpanFromString(startStr, ts)) {
                    continue;
                }
                // Each cue gets its own TimeSpan built from ts, since ts is overwritten by the
                // next match.
                sub.setStart(new TimeSpan(ts));
            }

            result.add(sub);
        }
        return result;
    }

    private static boolean timeSpanFromString(String text, TimeSpan ts) {
        if (text.length() < 5) {
            return false;
        }

        int offset = 0;
        final int sign;
        if (text.charAt(0) == '-') {
            offset++;
            sign = -1;
        } else {
            sign = 1;
        }

        try {
            int i0 = offset;
            // For "01:02:03", i1 = 3 and i2 = 6, giving "01", "02" and "03"; a missing colon makes
            // indexOf return -1, so the index becomes 0.
            int i1 = text.indexOf(':', i0 + 1) + 1;
            int i2 = text.indexOf(':', i1 + 1) + 1;

            if ((i1 == 0) || (i2 == 0)) {
                return false;
            }

            int hours = Integer.parseInt(text.substring(i0, i1 - 1));
            int minutes = Integer.parseInt(text.substring(i1, i2 - 1));
            int seconds = Integer.parseInt(text.substring(i2));
            ts.setTime(sign, hours, minutes, seconds, 0);
            return true;
        } catch (NumberFormatException e) {
            // A digit run too large for an int ends up here, and the cue is skipped.
            e.printStackTrace();
        }

        return false;
    }
}
