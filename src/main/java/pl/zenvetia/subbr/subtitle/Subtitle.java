/*
 * Holds one subtitle line as raw text, as an HTML string and as a lazily built Spanned, together
 * with its start and end TimeSpans. setText turns brace markup into HTML through toHtml, and
 * getSpanned parses that HTML on first use and caches it. Each style edit copies the Spanned into
 * a SpannableStringBuilder, changes its spans and hands it to setSpanned, which rebuilds mHtml
 * through SpannedParser so the HTML and the spans stay in step. Because mSpanned is transient, a
 * deserialized instance rebuilds it from mHtml on the next getSpanned call.
 */
package pl.zenvetia.subbr.subtitle;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

public class Subtitle implements Serializable, Comparable<Subtitle> {

    /**
     * Raw text as last passed to setText; setSpanned and the style edits do not update it.
     */
    private String mText;
    /**
     * Serialized form of the styling; setSpanned and setCharset regenerate it, and getSpanned
     * parses it again when the cache is empty.
     */
    private String mHtml;
    /**
     * Cache of Html.fromHtml(mHtml); null means it must be rebuilt, as after setText with
     * encodeHtml or after deserialization.
     */
    private transient Spanned mSpanned;
    /**
     * Kept as a charset name and resolved with Charset.forName on each getCharset call, since
     * java.nio.charset.Charset itself is not Serializable.
     */
    private String mCharset;
    private TimeSpan mStart;
    private TimeSpan mEnd;
    /**
     * Starts false and only setTimeValid changes it, so it can never be reset to false.
     */
    private boolean mValidTime = false;

    public Charset getCharset() {
        return Charset.forName(mCharset);
    }

    public String getText() {
        return mText;
    }

    public String getHtml() {
        return mHtml;
    }
    /**
     * Builds the Spanned at most once per cache reset, so setText must have stored mHtml before
     * the first call.
     */
    public Spanned getSpanned() {
        if (mSpanned == null)
            mSpanned = Html.fromHtml(mHtml);
        return mSpanned;
    }

    public TimeSpan getStart() {
        return mStart;
    }

    public TimeSpan getEnd() {
        return mEnd;
    }

    public boolean isTimeValid() {
        return mValidTime;
    }

    /**
     * Returns the colour that covers the most characters, adding the lengths of every
     * ForegroundColorSpan with that colour; with no colour spans it returns white.
     */
    public int getColor() {
        int mainColor = Color.WHITE;
        Spanned spannedCaption = getSpanned();
        ForegroundColorSpan[] colorSpans = getSpanned().getSpans(0, spannedCaption.length(), ForegroundColorSpan.class);
        if (colorSpans != null && colorSpans.length != 0) {
            SparseIntArray captionColorSpans = new SparseIntArray();
            for (ForegroundColorSpan colorSpan : colorSpans) {
                int key = colorSpan.getForegroundColor();
                int length = spannedCaption.getSpanEnd(colorSpan) - spannedCaption.getSpanStart(colorSpan);
                // Example: two red spans of 3 and 4 characters and one blue span of 5 give red 7
                // and blue 5, so red wins.
                if (captionColorSpans.indexOfKey(key) >= 0)
                    captionColorSpans.put(key, captionColorSpans.get(key) + length);
                else
                    captionColorSpans.put(key, length);
            }
            // Because the comparison is a strict greater-than, a tie keeps the first colour met,
            // and SparseIntArray keeps its keys in ascending order.
            int maxLength = 0;
            for (int i = 0; i < captionColorSpans.size(); i++) {
                int currentSpanLength = captionColorSpans.valueAt(i);
                if (currentSpanLength > maxLength) {
                    mainColor = captionColorSpans.keyAt(i);
                    maxLength = currentSpanLength;
                }
            }
        }
        return mainColor;
    }

    /**
     * When encodeHtml is false, mHtml is left as it was. Otherwise the cached mSpanned is dropped,
     * so getSpanned rebuilds it from the new mHtml.
     */
    public void setText(String text, Charset charset, boolean encodeHtml) {
        mCharset = charset.name();
        mText = text;
        if (encodeHtml) {
            mHtml = toHtml(text);
            mSpanned = null;
        }
    }

    /**
     * Reinterprets text that was decoded with the wrong charset: the current HTML is encoded back
     * to bytes with the old charset and decoded with the new one. mCharset must already be set by
     * setText, and nothing happens when the names match.
     */
    public void setCharset(Charset charset) {
        if (!mCharset.equals(charset.name())) {
            // Works from the Spanned rather than mHtml so that style edits made since the last
            // setText are carried over.
            String currentHtml = SpannedParser.parseSpanned(getSpanned(), SpannedParser.TEXTSTYLING_HTML, SpannedParser.LINEBREAK_HTML);
            byte[] bytes = currentHtml.getBytes(Charset.forName(mCharset));
            String convertedHtml = new String(bytes, charset);
            mHtml = convertedHtml;
            mSpanned = Html.fromHtml(convertedHtml);
            mCharset = charset.name();
        }
    }

    /**
     * Replaces the spans and regenerates mHtml from them; mText and mCharset stay as they were.
     */
    public void setSpanned(Spanned spanned) {
        mSpanned = spanned;
        mHtml = SpannedParser.parseSpanned(mSpanned, SpannedParser.TEXTSTYLING_HTML, SpannedParser.LINEBREAK_HTML);
    }

    // Set time data
    public void setStart(TimeSpan span) { mStart = span; }

    public void setEnd(TimeSpan span) {
        mEnd = span;
    }

    public void setTimeValid(){
        mValidTime = true;
    }

    /**
     * Turns brace markup into HTML. Line breaks become "|", inline codes become tags, and then
     * each line is handled on its own: leading control codes are consumed and the line is wrapped
     * in its tags. Lines are joined with "<br />", and whole-subtitle styles wrap the result last.
     */
    private static String toHtml(String source) {
        // Both line separators become "|" so the tokenizer below can split on a single delimiter.
        source = source.replace("\r\n", "|");
        source = source.replace("[br]", "|");
        // Doubled angle brackets are escaped so that Html.fromHtml shows them as text; single "<"
        // and ">" pass through unchanged.
        source = source.replace("<<", "&lt;&lt;");
        source = source.replace(">>", "&gt;&gt;");
        source = source.replace("{b}", "<b>");
        source = source.replace("{B}", "<B>");
        source = source.replace("{/b}", "</b>");
        source = source.replace("{/B}", "</B>");
        source = source.replace("{i}", "<i>");
        source = source.replace("{I}", "<I>");
        source = source.replace("{/i}", "</i>");
        source = source.replace("{/I}", "</I>");
        source = source.replace("{u}", "<u>");
        source = source.replace("{U}", "<U>");
        source = source.replace("{/u}", "</u>");
        source = source.replace("{/U}", "</U>");

        // StringTokenizer skips empty tokens, so consecutive "|" yield no empty lines.
        StringTokenizer tok = new StringTokenizer(source, "|");
        // The full* flags and fullColorValue persist across lines because they apply to the whole
        // subtitle, while the per-line flags are reset for each token.
        boolean fullItalic = false, fullBold = false, fullUnderline = false, fullColor = false;
        String fullColorValue = "";
        boolean italicOn;
        boolean boldOn;
        boolean underlineOn;
        StringBuilder sb = new StringBuilder();
        String token;
        int nLengthWithoutMetaInfo;
        String colorTag = "";
        while (tok.hasMoreTokens()) {
            italicOn = boldOn = underlineOn = false;
            boolean colorOn = false;
            token = tok.nextToken();
            boolean isToken = true;
            // Strips any number of leading codes, slashes and spaces in any order until ordinary
            // text or an unclosed code is reached. Example: "{y:i}Hello|/World" gives
            // "<i>Hello</i><br /><i>World</i>".
            while (isToken) {
                int bracketPosition;
                // A code without its closing brace is kept as text.
                if (token.startsWith("{") && token.indexOf('}') < 0) {
                    isToken = false;
                } else if (token.startsWith("{Y:i")) {
                    fullItalic = true;
                    bracketPosition = token.indexOf('}', 4);
                    nLengthWithoutMetaInfo = bracketPosition + 1;
                    token = token.substring(nLengthWithoutMetaInfo);
                } else if (token.startsWith("{Y:b")) {
                    fullBold = true;
                    bracketPosition = token.indexOf('}', 4);
                    nLengthWithoutMetaInfo = bracketPosition + 1;
                    token = token.substring(nLengthWithoutMetaInfo);
                } else if (token.startsWith("{Y:u")) {
                    fullUnderline = true;
                    bracketPosition = token.indexOf('}', 4);
                    nLengthWithoutMetaInfo = bracketPosition + 1;
                    token = token.substring(nLengthWithoutMetaInfo);
                } else if (token.startsWith("{y:i")) {
                    italicOn = true;
                    bracketPosition = token.indexOf('}', 4);
                    nLengthWithoutMetaInfo = bracketPosition + 1;
                    token = token.substring(nLengthWithoutMetaInfo);
                } else if (token.startsWith("{y:b")) {
                    boldOn = true;
                    bracketPosition = token.indexOf('}', 4);
                    nLengthWithoutMetaInfo = bracketPosition + 1;
                    token = token.substring(nLengthWithoutMetaInfo);
                } else if (token.startsWith("{y:u")) {
                    underlineOn = true;
                    bracketPosition = token.indexOf('}', 4);
                    nLengthWithoutMetaInfo = bracketPosition + 1;
                    token = token.substring(nLengthWithoutMetaInfo);
                } else if (token.startsWith("{c:$")) {
                    colorOn = true;
                    int nMetaInfoPos = token.indexOf('}', 4);
                    colorTag = token.substring(4, nMetaInfoPos);
                    token = token.substring(nMetaInfoPos + 1);
                } else if (token.startsWith("{C:$")) {
                    fullColor = true;
                    int nMetaInfoPos = token.indexOf('}', 4);
                    fullColorValue = token.substring(4, nMetaInfoPos);
                    token = token.substring(nMetaInfoPos + 1);
                } else if (token.startsWith("/")) {
                    italicOn = true;
                    token = token.substring(1);
                }  else if (token.startsWith(" ")) {
                    token = token.substring(1);
                }  else {
                    isToken = false;
                }
            }
            // Opening tags are written colour, bold, italic, underline and closed in reverse
            // order, so they nest properly.
            if (colorOn)
                sb.append("<font color=\"#").append(colorTag).append("\">");
            if (boldOn)
                sb.append("<b>");
            if (italicOn)
                sb.append("<i>");
            if (underlineOn)
                sb.append("<u>");
            sb.append(token);
            if (underlineOn)
                sb.append("</u>");
            if (italicOn)
                sb.append("</i>");
            if (boldOn)
                sb.append("</b>");
            if (colorOn)
                sb.append("</font>");
            if (tok.hasMoreTokens())
                sb.append("<br />");
        }

        source = sb.toString();
        source = source.replace("|", "<br />");
        // Whole-subtitle wrappers nest with underline innermost and colour outermost.
        if (fullUnderline)
            source = "<u>" + source + "</u>";
        if (fullItalic)
            source = "<i>" + source + "</i>";
        if (fullBold)
            source = "<b>" + source + "</b>";
        if (fullColor)
            source = "<font color=\"#" + fullColorValue + "\">" + source + "</font>";
        return source;
    }

    /**
     * True only if every character is covered by a BOLD or BOLD_ITALIC span, marked one index at a
     * time; text split between several bold spans still counts. Empty text gives true.
     */
    public boolean isBold(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        boolean result = true;
        boolean arr[] = new boolean[ssb.length()];

        StyleSpan styles[] = ssb.getSpans(0, ssb.length(), StyleSpan.class);
        if (styles != null){
            for (StyleSpan s : styles){
                if (s.getStyle() == Typeface.BOLD || s.getStyle() == Typeface.BOLD_ITALIC){
                    int start = ssb.getSpanStart(s);
                    int end = ssb.getSpanEnd(s);
                    for (int i=start; i<end; i++)
                        arr[i] = true;
                }
            }
        }

        // A single uncovered character makes the result false.
        for (boolean val : arr){
            if (!val){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Same coverage test as isBold, counting ITALIC and BOLD_ITALIC spans.
     */
    public boolean isItalic(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        boolean result = true;
        boolean arr[] = new boolean[ssb.length()];

        StyleSpan styles[] = ssb.getSpans(0, ssb.length(), StyleSpan.class);
        if (styles != null){
            for (StyleSpan s : styles){
                if (s.getStyle() == Typeface.ITALIC || s.getStyle() == Typeface.BOLD_ITALIC){
                    int start = ssb.getSpanStart(s);
                    int end = ssb.getSpanEnd(s);
                    for (int i=start; i<end; i++)
                        arr[i] = true;
                }
            }
        }

        for (boolean val : arr){
            if (!val){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Same coverage test, counting any UnderlineSpan.
     */
    public boolean isUnderline(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        boolean result = true;
        boolean arr[] = new boolean[ssb.length()];

        UnderlineSpan styles[] = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
        if (styles != null){
            for (UnderlineSpan s : styles){
                int start = ssb.getSpanStart(s);
                int end = ssb.getSpanEnd(s);
                for (int i=start; i<end; i++)
                    arr[i] = true;
            }
        }

        for (boolean val : arr){
            if (!val){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * clearSpans also drops colour spans, so this removes colour as well as bold, italic and
     * underline.
     */
    public void removeStyle(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        ssb.clearSpans();
        setSpanned(ssb);
    }

    public void removeColor(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        ForegroundColorSpan fgs[] = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);

        if (fgs != null){
            for (ForegroundColorSpan s : fgs)
                ssb.removeSpan(s);
        }
        setSpanned(ssb);
    }

    /**
     * Pure BOLD spans are dropped, while BOLD_ITALIC ones are replaced by ITALIC over the same
     * range so the italic part survives.
     */
    public void removeBold(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        StyleSpan styles[] = ssb.getSpans(0, ssb.length(), StyleSpan.class);
        if (styles != null){
            for (StyleSpan s : styles){
                if (s.getStyle() == Typeface.BOLD){
                    ssb.removeSpan(s);
                } else if (s.getStyle() == Typeface.BOLD_ITALIC){
                    int start = ssb.getSpanStart(s);
                    int end = ssb.getSpanEnd(s);
                    ssb.removeSpan(s);
                    ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        setSpanned(ssb);
    }

    /**
     * Mirror of removeBold: BOLD_ITALIC becomes BOLD over the same range.
     */
    public void removeItalic(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        StyleSpan styles[] = ssb.getSpans(0, ssb.length(), StyleSpan.class);
        if (styles != null){
            for (StyleSpan s : styles){
                if (s.getStyle() == Typeface.ITALIC){
                    ssb.removeSpan(s);
                } else if (s.getStyle() == Typeface.BOLD_ITALIC){
                    int start = ssb.getSpanStart(s);
                    int end = ssb.getSpanEnd(s);
                    ssb.removeSpan(s);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        setSpanned(ssb);
    }

    public void removeUnderline(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        UnderlineSpan styles[] = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
        if (styles != null){
            for (UnderlineSpan s : styles)
                ssb.removeSpan(s);
        }
        setSpanned(ssb);
    }

    /**
     * Passing Color.WHITE only strips the colour spans, and getColor then falls back to white
     * anyway.
     */
    public void setColor(int colorInt){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        ForegroundColorSpan fgs[] = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);
        if (fgs != null){
            for (ForegroundColorSpan s : fgs)
                ssb.removeSpan(s);
        }
        if (colorInt != Color.WHITE)
            ssb.setSpan(new ForegroundColorSpan(colorInt), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSpanned(ssb);
    }

    /**
     * Removes existing BOLD spans first so that repeated calls do not stack duplicates;
     * BOLD_ITALIC spans are kept.
     */
    public void setBold(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        StyleSpan styles[] = ssb.getSpans(0, ssb.length(), StyleSpan.class);
        if (styles != null){
            for (StyleSpan s : styles){
                if (s.getStyle() == Typeface.BOLD)
                    ssb.removeSpan(s);
            }
        }
        // One span covering the whole text, from 0 to its length; on empty text it is a
        // zero-length span.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSpanned(ssb);
    }

    public void setItalic(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        StyleSpan styles[] = ssb.getSpans(0, ssb.length(), StyleSpan.class);
        if (styles != null){
            for (StyleSpan s : styles){
                if (s.getStyle() == Typeface.ITALIC)
                    ssb.removeSpan(s);
            }
        }
        ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSpanned(ssb);
    }

    public void setUnderline(){
        SpannableStringBuilder ssb = new SpannableStringBuilder(getSpanned());
        UnderlineSpan styles[] = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
        if (styles != null){
            for (UnderlineSpan s : styles)
                ssb.removeSpan(s);
        }
        ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSpanned(ssb);
    }

    /**
     * A subtitle with a null start sorts before any timed one. Equal starts are ordered by end,
     * unless one is missing (TMPlayer, MicroDVD "{}"), as when fromFile sorts before
     * calculateMissingEndTimes.
     */
    @Override
    public int compareTo(Subtitle subtitle) {
        int result;
        if (mStart == null && subtitle.getStart() == null)
            result = 0;
        else if (mStart == null)
            result = -1;
        else if (subtitle.getStart() == null)
            result = 1;
        else {
            result = mStart.compareTo(subtitle.getStart());
            if (result == 0 && mEnd != null && subtitle.getEnd() != null) {
                result = mEnd.compareTo(subtitle.getEnd());
            }
        }
        return result;
    }
}
