/*
 * Writes subtitles one per line as hh:mm:ss:text, the layout that TMPlayerParser's pattern reads.
 * Only the start time is written and end times are dropped. Text goes through SpannedParser with
 * MicroDVD styling and inline breaks, and frameRate is not used. Returns true after a flush, false
 * after an IOException, which is printed.
 */
package pl.zenvetia.subbr.subtitle.writer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

import pl.zenvetia.subbr.subtitle.SpannedParser;
import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;
import pl.zenvetia.subbr.utils.StringUtils;

public class TMPlayerWriter implements SubtitleWriter {
    private static final String NAME = "TMPlayer";
    private static final String EXTENSION = "txt";
    private static final String TIME_TEXT_SEPARATOR = ":";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getExtension() {
        return EXTENSION;
    }

    @Override
    public boolean isFrameBased() {
        return false;
    }

    @Override
    public boolean write(String filePath, List<Subtitle> subtitles, Charset charset, double frameRate) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), charset))) {
            if (charset.equals(Charset.forName("UTF-8"))) {
                // Only UTF-8 gets the U+FEFF mark; the charset encoder turns that char into its
                // bytes.
                writer.write(0xfeff);
            }
            for (Subtitle subtitle : subtitles) {
                writer.write(timeSpanToString(subtitle.getStart()));
                // This colon after the seconds is the one TMPlayerParser's pattern needs between
                // the time and the text.
                writer.write(TIME_TEXT_SEPARATOR);

                String text = SpannedParser.parseSpanned(subtitle.getSpanned(), SpannedParser.TEXTSTYLING_MICRODVD, SpannedParser.LINEBREAK_INLINE);
                writer.write(text);
                writer.write(StringUtils.NEW_LINE);
            }
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hours 0, minutes 1 and seconds 5 give "00:01:05", so a cue reads "00:01:05:Hello". A sign
     * not above zero prefixes '-'.
     */
    private static String timeSpanToString(TimeSpan timeSpan) {
        return timeSpan.getSign() > 0
                ? String.format("%02d:%02d:%02d",
                timeSpan.getHours(TimeSpan.MILLISECONDS_IN_SEC),
                timeSpan.getMinutes(TimeSpan.MILLISECONDS_IN_SEC),
                timeSpan.getSeconds(TimeSpan.MILLISECONDS_IN_SEC))
                : String.format("-%02d:%02d:%02d",
                timeSpan.getHours(TimeSpan.MILLISECONDS_IN_SEC),
                timeSpan.getMinutes(TimeSpan.MILLISECONDS_IN_SEC),
                timeSpan.getSeconds(TimeSpan.MILLISECONDS_IN_SEC));
    }
}
