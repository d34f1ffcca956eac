/*
 * Writes subtitles as numbered blocks. Each block holds a counter starting at 1, then start -->
 * end from TimeSpan.toString, then the text with HTML styling and SpannedParser's newline-return
 * breaks, then a blank line. frameRate is not used. Returns true after the flush, false after an
 * IOException, which is printed.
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
import pl.zenvetia.subbr.utils.StringUtils;

public class SubRipWriter implements SubtitleWriter {
    private static final String NAME = "SubRip";
    private static final String EXTENSION = "srt";
    private static final String TIME_SEPARATOR = " --> ";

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
            // The mark is written as a char, so the charset encoder turns it into the UTF-8 byte
            // order mark; other charsets skip it.
            if (charset.equals(Charset.forName("UTF-8"))) {
                writer.write(0xfeff);
            }

            // Cue numbers follow list order, not any field of Subtitle, so three cues are numbered
            // 1, 2 and 3 whatever their times.
            int i = 1;
            for (Subtitle subtitle : subtitles) {
                writer.write(Integer.toString(i));    // number
                writer.write(StringUtils.NEW_LINE);

                writer.write(subtitle.getStart().toString());    // timeFrom
                writer.write(TIME_SEPARATOR);
                writer.write(subtitle.getEnd().toString());  // timeTo
                writer.write(StringUtils.NEW_LINE);

                String text = SpannedParser.parseSpanned(subtitle.getSpanned(), SpannedParser.TEXTSTYLING_HTML, SpannedParser.LINEBREAK_NEWLINE_RETURN);
                writer.write(text);
                writer.write(StringUtils.NEW_LINE);
                // The second NEW_LINE leaves the blank line that separates one block from the
                // next.
                writer.write(StringUtils.NEW_LINE);
                i++;
            }
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
