/*
 * Writes subtitles in a tagged text layout. It starts with a header of [TAG] lines, each followed
 * by its value on the next line, then a [BEGIN] marker and a start banner, one block per cue, and
 * finally an [end] marker and an end banner. The header's TITLE is the output file name without
 * extension; the other header values are fixed. Each cue block is the bracketed start time, the
 * text, the bracketed end time and a blank line, with times shown only to whole seconds. Returns
 * true after a flush, false after an IOException, which is printed.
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
import pl.zenvetia.subbr.utils.PathUtils;
import pl.zenvetia.subbr.utils.StringUtils;

public class SubViewer1Writer implements SubtitleWriter {
    private static final String NAME = "SubViewer 1.0";
    private static final String EXTENSION = "sub";
    /**
     * Bytes are widened to int, so writer.write emits '[' and ']' as characters.
     */
    private static final byte OPEN_PARENTHESIS = '[';
    private static final byte CLOSED_PARENTHESIS = ']';

    private static final String TITLE = "TITLE";
    private static final String AUTHOR = "AUTHOR";
    private static final String SOURCE = "SOURCE";
    private static final String PRG = "PRG";
    private static final String FILEPATH = "FILEPATH";
    private static final String DELAY = "DELAY";
    private static final String CD_TRACK = "CD TRACK";
    private static final String BEGIN = "BEGIN";
    private static final String START_SCRIPT = "******** START SCRIPT ********";
    private static final String END = "end";
    private static final String END_SCRIPT = "******** END SCRIPT ********";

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
                writer.write(0xfeff);
            }
            // Header tags must come before [BEGIN]; writeTag puts each value on its own line even
            // when it is empty, so AUTHOR yields "[AUTHOR]" followed by an empty line.
            writeTag(writer, TITLE, PathUtils.getFileNameWithoutExtension(filePath));
            writeTag(writer, AUTHOR, "");
            writeTag(writer, SOURCE, "");
            writeTag(writer, PRG, "");
            writeTag(writer, FILEPATH, "");
            writeTag(writer, DELAY, "0");
            writeTag(writer, CD_TRACK, "0");

            writer.write(OPEN_PARENTHESIS);
            writer.write(BEGIN);
            writer.write(CLOSED_PARENTHESIS);
            writer.write(StringUtils.NEW_LINE);
            writer.write(START_SCRIPT);
            writer.write(StringUtils.NEW_LINE);

            // Start and end sit on separate bracketed lines around the text, so each cue takes
            // four lines counting the blank one.
            for (Subtitle subtitle : subtitles) {
                writer.write(OPEN_PARENTHESIS);
                writer.write(timeSpanToString(subtitle.getStart()));    // timeFrom
                writer.write(CLOSED_PARENTHESIS);
                writer.write(StringUtils.NEW_LINE);

                String text = SpannedParser.parseSpanned(subtitle.getSpanned(), SpannedParser.TEXTSTYLING_NONE, SpannedParser.LINEBREAK_INLINE);
                writer.write(text);
                writer.write(StringUtils.NEW_LINE);

                writer.write(OPEN_PARENTHESIS);
                writer.write(timeSpanToString(subtitle.getEnd()));    // timeTo
                writer.write(CLOSED_PARENTHESIS);
                writer.write(StringUtils.NEW_LINE);
                writer.write(StringUtils.NEW_LINE);
            }

            writer.write(OPEN_PARENTHESIS);
            writer.write(END);
            writer.write(CLOSED_PARENTHESIS);
            writer.write(StringUtils.NEW_LINE);
            // END_SCRIPT is the last thing written, with no line break after it.
            writer.write(END_SCRIPT);

            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Formats hours, minutes and seconds as two-digit fields joined by ':', so hours 1, minutes 2
     * and seconds 3 give "01:02:03". %02d widens rather than truncates, so 123 hours prints "123".
     * Any sign not above zero, including zero, adds a leading '-'.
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

    /**
     * Writes "[name]", a line break, the value and another line break, so each tag takes two
     * lines.
     */
    private static void writeTag(BufferedWriter writer, String tagName, String tagValue) throws IOException {
        writer.write(OPEN_PARENTHESIS);
        writer.write(tagName);
        writer.write(CLOSED_PARENTHESIS);
        writer.write(StringUtils.NEW_LINE);
        writer.write(tagValue);
        writer.write(StringUtils.NEW_LINE);
    }
}
