package pl.zenvetia.subbr.charset;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pl.zenvetia.subbr.R;

/**
 * Maps two-letter language codes to Windows ANSI code pages and turns those into "windows-NNNN"
 * charset names.
 */
public class LanguageCodePage {

    /**
     * This MAP stores the Windows code page number for each language code
     */
    private final static Map<String, Integer> CODEPAGE_MAP = new HashMap<String, Integer>() {{
        // Keys must be lower case, as Locale.getLanguage() returns them; lookups match exactly.
        put("af", 1252);
        put("sq", 1250);
        put("ar", 1256);
        put("az", 1254);
        put("eu", 1252);
        put("be", 1251);
        put("bg", 1251);
        put("ca", 1252);
        put("hr", 1250);
        put("cs", 1250);
        put("da", 1252);
        put("nl", 1252);
        put("en", 1252);
        put("et", 1257);
        put("fo", 1252);
        put("fa", 1256);
        put("fi", 1252);
        put("fr", 1252);
        put("mk", 1251);
        put("gl", 1252);
        put("de", 1252);
        put("el", 1253);
        put("he", 1255);
        put("iw", 1255); // Hebrew's legacy code, which Android's Locale.getLanguage() returns
        put("hu", 1250);
        put("is", 1252);
        put("id", 1252);
        put("in", 1252); // Indonesian's legacy code
        put("it", 1252);
        put("kk", 1251);
        put("lv", 1257);
        put("lt", 1257);
        put("ms", 1252);
        put("mn", 1251);
        put("nb", 1252);
        put("nn", 1252);
        put("pl", 1250);
        put("pt", 1252);
        put("ro", 1250);
        put("ru", 1251);
        put("sr", 1250);
        put("sk", 1250);
        put("sl", 1250);
        put("es", 1252);
        put("sw", 1252);
        put("sv", 1252);
        put("tt", 1251);
        put("tr", 1254);
        put("uk", 1251);
        put("ur", 1256);
        put("uz", 1254);
        put("vi", 1258);
    }};


    /**
     * Check is available MAP information about provided Language code
     * For example: en, lv, ru and so on
     *
     * @param language Language code
     * @return true if a code page is known for the language
     */
    public static boolean isLanguageSupported(String language) {
        return CODEPAGE_MAP.containsKey(language);
    }


    /**
     * Only the language part of the locale is used, so pl_PL and pl both give 1250.
     */
    public static boolean isLanguageSupported(Locale locale) {
        return isLanguageSupported(locale.getLanguage());
    }

    public static boolean isLanguageSupported() {
        return isLanguageSupported(Locale.getDefault());
    }

    /**
     * Return CodePage Number if language exists, otherwise return 0
     *
     * @param language - Language code like: lv, ru, en and so on
     * @return codepage number, or 0 if codepage not exists
     */
    public static int getCodePage(String language) {
        // Checking containsKey first keeps get from handing null to the int unboxing.
        if (CODEPAGE_MAP.containsKey(language)) return CODEPAGE_MAP.get(language);
        return 0;
    }

    public static int getCodePage(Locale locale) {
        return getCodePage(locale.getLanguage());
    }

    public static int getCodePage() {
        return getCodePage(Locale.getDefault());
    }

    /**
     * A language missing from the map gets Western European, windows-1252, as there is no
     * windows-0.
     */
    public static Charset getCharset(String language) {
        int codePage = getCodePage(language);
        return Charset.forName(getCharsetName(codePage != 0 ? codePage : 1252));
    }

    public static Charset getCharset(Locale locale) {
        return getCharset(locale.getLanguage());
    }

    public static Charset getCharset() {
        return getCharset(Locale.getDefault());
    }

    public static String getCharsetName(String language) {
        return getCharsetName(getCodePage(language));
    }

    public static String getCharsetName(Locale locale) {
        return getCharsetName(locale.getLanguage());
    }

    public static String getCharsetName() {
        return getCharsetName(Locale.getDefault());
    }

    /**
     * Example: 1251 gives "windows-1251"; a language missing from the map gives "windows-0".
     */
    private static String getCharsetName(int codePage) {
        return "windows-" + codePage;
    }

    /**
     * The preference holds, as a string, an index into R.array.array_codepages; the default "-1"
     * or any negative value falls back to the device locale's code page.
     */
    public static Charset getUserCharset(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userCodePage = preferences.getString(context.getString(R.string.pref_ansi_codepage), "-1");
        // The stored value must be a decimal integer, or parseInt throws NumberFormatException.
        int userCodePageIndex = Integer.parseInt(userCodePage);

        Charset charset;
        if (userCodePageIndex < 0) {
            charset = LanguageCodePage.getCharset();
        } else {
            String[] codePages = context.getResources().getStringArray(R.array.array_codepages);
            // A non-negative index must be below the array length, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            charset = Charset.forName(codePages[userCodePageIndex]);
        }


        return charset;
    }
}
