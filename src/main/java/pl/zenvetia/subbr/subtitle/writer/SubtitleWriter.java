/*
 * Contract for writing Subtitle lists to a file path in a charset, with success returned as a
 * boolean.
 */
package pl.zenvetia.subbr.subtitle.writer;

import java.nio.charset.Charset;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;

public interface SubtitleWriter {
    String getName();
    String getExtension();
    boolean isFrameBased();
    boolean write(String filePath, List<Subtitle> subtitles, Charset charset, double frameRate);
}
