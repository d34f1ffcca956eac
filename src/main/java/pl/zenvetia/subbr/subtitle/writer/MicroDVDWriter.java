/*
 * Writes subtitles to a file, one line per cue as {start}{end}text, with both times given as frame
 * numbers at the given frameRate. Text comes from SpannedParser with MicroDVD styling and inline
 * breaks. The stream is closed by try-with-resources; an IOException, including failure to open
 * the path, is printed and yields false.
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

public class MicroDVDWriter implements SubtitleWriter {
    private static final String NAME = "MicroDVD";
    private static final String EXTENSION = "txt";
    private static final byte OPEN_PARENTHESIS = '{';
    private static final byte CLOSED_PARENTHESIS = '}';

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
        // Reports true; this is the only writer in this package whose output depends on frameRate.
        return true;
    }

    @Override
    public boolean write(String filePath, List<Subtitle> subtitles, Charset charset, double frameRate) {
        // FileOutputStream truncates any existing file at filePath before anything is written.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), charset))) {
            if (charset.equals(Charset.forName("UTF-8"))) {
                writer.write(0xfeff);
            }
            for (Subtitle subtitle : subtitles) {
                writer.write(OPEN_PARENTHESIS);
                // Math.round rounds half up, so 49.5 frames becomes 50 and 49.4 becomes 49.
                writer.write(Long.toString(Math.round(subtitle.getStart().getTotalFrames(frameRate))));
                writer.write(CLOSED_PARENTHESIS);
                writer.write(OPEN_PARENTHESIS);
                writer.write(Long.toString(Math.round(subtitle.getEnd().getTotalFrames(frameRate))));
                writer.write(CLOSED_PARENTHESIS);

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
}
