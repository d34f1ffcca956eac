/*
 * Writes raw bytes to a temporary file, loads them through SubtitleFile.fromFile, and checks three
 * behaviours: how the charset is picked, that entries sharing a start time without an end are both
 * kept, and that line style codes survive a load and write. The charset test depends on its step
 * order, because the default locale and the code page preference it sets stay in effect for the
 * later loads in that test.
 */
package pl.zenvetia.subbr.subtitle;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Locale;

import pl.zenvetia.subbr.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFormatsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call gets a fresh temporary file, so loads never see one another's bytes.
     */
    private SubtitleFile load(byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return SubtitleFile.fromFile(context, file.getPath(), null, true);
    }

    private static byte[] srt(String text, String charset) throws Exception {
        // Builds a one-entry SRT with CRLF line ends, encoded in the given charset.
        return ("1\r\n00:00:01,000 --> 00:00:02,000\r\n" + text + "\r\n").getBytes(charset);
    }

    @Test
    public void charsetIsDetectedElseTheChosenAnsiCodePageElseTheLocalesIsUsed() throws Exception {
        SubtitleFile utf8 = load(srt("Zażółć gęślą jaźń", "UTF-8"));
        assertEquals("UTF-8", utf8.getCharset().name());
        assertEquals("Zażółć gęślą jaźń", utf8.getSubtitles().get(0).getHtml());
        assertEquals("windows-1251", load(srt("Привет, как дела? Всё хорошо", "windows-1251")).getCharset().name());
        // The text is decoded and re-encoded so that U+FEFF becomes the three UTF-8 BOM bytes at
        // the start of the file.
        assertEquals("UTF-8", load(("\uFEFF" + new String(srt("Hi", "UTF-8"), "UTF-8")).getBytes("UTF-8")).getCharset().name());

        // Plain ASCII "Hi" gives the detector nothing to go on, so the fallback is expected here.
        assertEquals("windows-1252", load(srt("Hi", "UTF-8")).getCharset().name());
        Locale.setDefault(Locale.JAPAN); // a language without a Windows code page
        assertEquals("windows-1252", load(srt("Hi", "UTF-8")).getCharset().name());
        // commit() writes synchronously, so the next load already sees this code page.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_ansi_codepage), "1").commit();
        assertEquals("windows-1251", load(srt("Hi", "UTF-8")).getCharset().name());
    }

    @Test
    public void entriesSharingAStartWithoutEndsAreLoaded() throws Exception {
        assertEquals(2, load("00:00:01:One\r\n00:00:01:Two\r\n".getBytes("UTF-8")).getSubtitles().size());
        assertEquals(2, load("{25}{}One\r\n{25}{}Two\r\n".getBytes("UTF-8")).getSubtitles().size());
    }

    @Test
    public void lineStyleCodesAreReadAndWrittenBackUnchanged() throws Exception {
        // The last entry's unclosed colour code must come back unchanged too.
        String microDvd = "{25}{50}{Y:i}One|Two\r\n{75}{100}/One|{y:b}{y:u}Two\r\n{125}{150}{c:$ff0000}Red\r\n"
                + "{175}{200}{c:$ff0000 has no closing brace\r\n";
        String mpl2 = "[10][20]{Y:b}One|Two\r\n[30][40]/It|{c:$0000ff}Blue\r\n";
        String[] texts = {microDvd, mpl2};
        for (String text : texts) {
            SubtitleFile file = load(text.getBytes("windows-1252"));
            if (file.hasInvalidatedTimes())
                file.validateTimes(25);
            File written = folder.newFile();
            // The writer is picked by the format index the loader found, so each text is written
            // back in its own format.
            SubtitleFile.WRITERS[file.getFormatIndex()].write(written.getPath(), file.getSubtitles(),
                    Charset.forName("windows-1252"), 25);
            // An exact string match means codes, their order and the CRLF line ends must all come
            // back byte for byte.
            assertEquals(text, new String(Files.readAllBytes(written.toPath()), "windows-1252"));
        }
    }
}
