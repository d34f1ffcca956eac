/*
 * Writes subtitles in a header-plus-blocks text layout. The header is a run of [TAG]value lines
 * from [INFORMATION] to [END INFORMATION], then [SUBTITLE] and one style line. TITLE is the output
 * file name without extension, and the rest of the header is fixed. Each cue is start,end on one
 * line with times to hundredths, then the text in SubViewer2 break mode with no styling, then a
 * blank line. Returns true after a flush, false after an IOException, which is printed.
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

public class SubViewer2Writer implements SubtitleWriter {
    private static final String NAME = "SubViewer 2.0";
    private static final String EXTENSION = "sub";
    private static final byte OPEN_PARENTHESIS = '[';
    private static final byte CLOSED_PARENTHESIS = ']';
    /**
     * Widened to int when written, so the time line reads start,end with no spaces.
     */
    private static final byte TIME_SEPARATOR = ',';

    private static final String INFORMATION = "INFORMATION";
    private static final String TITLE = "TITLE";
    private static final String AUTHOR = "AUTHOR";
    private static final String SOURCE = "SOURCE";
    private static final String PRG = "PRG";
    private static final String FILEPATH = "FILEPATH";
    private static final String DELAY = "DELAY";
    private static final String CD_TRACK = "CD TRACK";
    private static final String COMMENT = "COMMENT";
    private static final String END_INFORMATION = "END INFORMATION";
    private static final String SUBTITLE = "SUBTITLE";
    private static final String COLOR = "COLF";
    private static final String STYLE = "STYLE";
    private static final String SIZE = "SIZE";
    private static final String FONT = "FONT";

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
            // writeLineTag keeps the value on the tag's own line, so INFORMATION yields just
            // "[INFORMATION]" and DELAY yields "[DELAY]0".
            writeLineTag(writer, INFORMATION, "");
            writeLineTag(writer, TITLE, PathUtils.getFileNameWithoutExtension(filePath));
            writeLineTag(writer, AUTHOR, "");
            writeLineTag(writer, SOURCE, "");
            writeLineTag(writer, PRG, "");
            writeLineTag(writer, FILEPATH, "");
            writeLineTag(writer, DELAY, "0");
            writeLineTag(writer, CD_TRACK, "0");
            writeLineTag(writer, COMMENT, "");
            writeLineTag(writer, END_INFORMATION, "");
            writeLineTag(writer, SUBTITLE, "");
            // writeTag adds no line break, so these four calls form the single line
            // "[COLF]&H000000,[STYLE]bd,[SIZE]25,[FONT]Arial". The commas inside the values
            // separate the parts, and only FONT ends the line.
            writeTag(writer, COLOR, "&H000000,");
            writeTag(writer, STYLE, "bd,");
            writeTag(writer, SIZE, "25,");
            writeLineTag(writer, FONT, "Arial");

            for (Subtitle subtitle : subtitles) {
                // With hours 0, minutes 1, seconds 2 and hundredths 34, the line starts
                // "00:01:02.34," before the end time.
                writer.write(timeSpanToString(subtitle.getStart()));
                writer.write(TIME_SEPARATOR);
                writer.write(timeSpanToString(subtitle.getEnd()));
                writer.write(StringUtils.NEW_LINE);

                String text = SpannedParser.parseSpanned(subtitle.getSpanned(), SpannedParser.TEXTSTYLING_NONE, SpannedParser.LINEBREAK_SUBVIEWER2);
                writer.write(text);
                writer.write(StringUtils.NEW_LINE);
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
     * Times are rounded to hundredths, the format's precision, e.g. 456 ms -> 460 -> "46". Any
     * sign not above zero gets a leading '-'.
     */
    private static String timeSpanToString(TimeSpan timeSpan) {
        // The two branches differ only in the leading '-', so any change to the fields or
        // precision must be made in both.
        return timeSpan.getSign() > 0
                ? String.format("%02d:%02d:%02d.%02d",
                timeSpan.getHours(10),
                timeSpan.getMinutes(10),
                timeSpan.getSeconds(10),
                timeSpan.getMilliseconds(10)/10)
                : String.format("-%02d:%02d:%02d.%02d",
                timeSpan.getHours(10),
                timeSpan.getMinutes(10),
                timeSpan.getSeconds(10),
                timeSpan.getMilliseconds(10)/10);
    }

    /**
     * The value follows the closing bracket directly, then a line break ends the tag.
     */
    private static void writeLineTag(BufferedWriter writer, String tagName, String tagValue) throws IOException {
        writer.write(OPEN_PARENTHESIS);
        writer.write(tagName);
        writer.write(CLOSED_PARENTHESIS);
        writer.write(tagValue);
        writer.write(StringUtils.NEW_LINE);
    }

    /**
     * Same as writeLineTag without the line break, for tags that share one line.
     */
    private static void writeTag(BufferedWriter writer, String tagName, String tagValue) throws IOException {
        writer.write(OPEN_PARENTHESIS);
        writer.write(tagName);
        writer.write(CLOSED_PARENTHESIS);
        writer.write(tagValue);
    }
}
