/*
 * Contract for turning subtitle text into Subtitle objects, given a charset and a parseLines flag.
 */
package pl.zenvetia.subbr.subtitle.parser;

import java.nio.charset.Charset;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;

public interface SubtitleParser {
    String getName();
    boolean isFrameBased();
    List<Subtitle> parse(String input, Charset charset, boolean parseLines);
}
