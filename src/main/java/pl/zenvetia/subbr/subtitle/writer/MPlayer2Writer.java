/*
 * Writes subtitles to a file, one line per cue as [start][end]text, with both times in tenths of a
 * second. Times come from each Subtitle's start and end, and text from SpannedParser with MicroDVD
 * styling and inline breaks; frameRate is not used. Returns true once everything is flushed, false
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
import pl.zenvetia.subbr.utils.StringUtils;

public class MPlayer2Writer implements SubtitleWriter {
    private static final String NAME = "MPL";
    private static final String EXTENSION = "txt";
    /**
     * Byte constants are widened to int, so writer.write(int) emits the bracket character itself.
     */
    private static final byte OPEN_PARENTHESIS = '[';
    private static final byte CLOSED_PARENTHESIS = ']';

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
                // U+FEFF becomes a byte order mark only when the charset is UTF-8; other charsets
                // get none.
                writer.write(0xfeff);
            }
            for (Subtitle subtitle : subtitles) {
                writer.write(OPEN_PARENTHESIS);
                // Milliseconds times 0.01, floored: 12345 ms gives 123, and a negative total such
                // as -150 gives -2, since floor rounds down.
                writer.write(Long.toString((long) Math.floor(subtitle.getStart().getTotalMilliseconds() * 1e-2)));
                writer.write(CLOSED_PARENTHESIS);
                writer.write(OPEN_PARENTHESIS);
                writer.write(Long.toString((long) Math.floor(subtitle.getEnd().getTotalMilliseconds() * 1e-2)));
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
