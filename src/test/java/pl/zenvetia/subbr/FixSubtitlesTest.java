/*
 * Tests the subtitle fixes in two ways. The first test opens a crafted SRT, stores the duration
 * and gap limits in preferences, and shows the fix dialog directly to its list fragment, because
 * the menu item stops at the pro-only dialog; it then checks the resulting rows and the toast's
 * counts. The other tests call one worker at a time with an options bundle and a set of indices
 * already marked for deletion. They check the set each worker returns, which the tests expect to
 * be null when nothing changed, and the times or text left behind. Indices marked for deletion are
 * expected to be left alone.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.zenvetia.subbr.fix_subtitles_workers.FixDeleteInvisible;
import pl.zenvetia.subbr.fix_subtitles_workers.FixDeleteTooShort;
import pl.zenvetia.subbr.fix_subtitles_workers.FixDeleteUnwantedSpaces;
import pl.zenvetia.subbr.fix_subtitles_workers.FixDuration;
import pl.zenvetia.subbr.fix_subtitles_workers.FixNegativeStartTime;
import pl.zenvetia.subbr.fix_subtitles_workers.FixSort;
import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fix subtitles is pro-only in this build, so the app test starts behind the check, where the
 * fix dialog's positive button hands its options to the subtitle list.
 */
@RunWith(RobolectricTestRunner.class)
public class FixSubtitlesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String srt(int number, String start, String end, String text) {
        // Builds a single SRT cue with CRLF line ends and the blank line that ends the cue.
        return number + "\r\n" + start + " --> " + end + "\r\n" + text + "\r\n\r\n";
    }

    @Test
    public void allSixRunInPriorityOrderAndTheListShowsTheResult() throws Exception {
        // Each cue targets a rule: A and B have negative starts, cue 3 is blank, Short lasts only
        // 300 ms, cue 5 and the last one are too long, Gap overlaps its successor, and the styled
        // text has doubled spaces.
        String text = srt(1, "-00:00:02,000", "00:00:01,000", "A")
                + srt(2, "-00:00:01,000", "00:00:00,800", "B")
                + srt(3, "00:00:00,900", "00:00:01,400", " ")
                + srt(4, "00:00:02,000", "00:00:02,300", "Short")
                + srt(5, "00:00:03,000", "00:00:08,000", "Too  long ")
                + srt(6, "00:00:07,000", "00:00:13,000", "Gap")
                + srt(7, "00:00:10,000", "00:00:17,000", "{b} Bold{/b}  text\r\nline two ");
        SubbrActivity activity = AppDriver.open(SubbrActivityTest.write(folder.newFile("fix.srt"), text)).get();
        // Values are in milliseconds and stored as strings.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_min_subtitle_duration), "500")
                .putString(activity.getString(R.string.pref_gap_duration), "100")
                .putString(activity.getString(R.string.pref_singleline_duration), "3000")
                .putString(activity.getString(R.string.pref_multiline_duration), "5000").commit();

        SubtitleListFragment fragment = (SubtitleListFragment)
                activity.getSupportFragmentManager().findFragmentByTag("SubtitleListFragment");
        // The free build's menu item stops at the pro-only dialog.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_fix_subtitles));
        assertEquals("Pro only", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No fix dialog fragment may appear while the pro check fails.
        assertNull(fragment.getFragmentManager().findFragmentByTag("FixSubtitlesDialogFragment"));

        // What showFixSubtitlesDialog does once the pro check has passed; every rule is checked.
        FixSubtitlesDialogFragment dialog = new FixSubtitlesDialogFragment();
        // The target fragment is where the positive button delivers the options, which makes the
        // list fragment run the fixes.
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getFragmentManager(), "FixSubtitlesDialogFragment");
        AppDriver.idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // Negative times go to 0 before the sort, so B (0-800) sorts before A (0-1000) and is cut
        // to A's start, then deleted as too short. The invisible one is gone before durations are
        // cut, so A keeps its end.
        assertEquals(Arrays.asList("1 00:00:00,000 00:00:01,000 A",
                "2 00:00:03,000 00:00:06,000 Too long",
                "3 00:00:07,000 00:00:09,900 Gap",
                "4 00:00:10,000 00:00:15,000 Bold text\nline two"), AppDriver.rows(AppDriver.list(activity)));
        // The four kept cues were all changed, and B, the blank cue and Short make up the three
        // deletions.
        assertEquals("Fixed : 4\nDeleted : 3", ShadowToast.getTextOfLatestToast());
    }

    private static Subtitle sub(double start, double end, String text) {
        Subtitle subtitle = new Subtitle();
        // Text is set as UTF-8, and the times are whole milliseconds passed as doubles.
        subtitle.setText(text, Charset.forName("UTF-8"), true);
        subtitle.setStart(TimeSpan.fromMilliseconds(start));
        subtitle.setEnd(TimeSpan.fromMilliseconds(end));
        return subtitle;
    }

    private static Bundle options(int minDuration, int minGap, int maxSingleline, int maxRest) {
        // The parameters follow the option keys: minimum duration, minimum gap, single-line
        // maximum, and maximum for everything else.
        Bundle options = new Bundle();
        options.putInt(FixSubtitlesTask.KEY_MIN_SUBTITLE_DURATION, minDuration);
        options.putInt(FixSubtitlesTask.KEY_MIN_SUBTITLES_GAP, minGap);
        options.putInt(FixSubtitlesTask.KEY_MAX_SINGLELINE_DURATION, maxSingleline);
        options.putInt(FixSubtitlesTask.KEY_MAX_REST_DURATION, maxRest);
        return options;
    }

    private static Set<Integer> set(Integer... indices) {
        return new HashSet<Integer>(Arrays.asList(indices));
    }

    private static String times(List<Subtitle> subtitles) {
        StringBuilder builder = new StringBuilder();
        for (Subtitle subtitle : subtitles)
            builder.append((long) subtitle.getStart().getTotalMilliseconds()).append('-')
                    .append((long) subtitle.getEnd().getTotalMilliseconds()).append(' ');
        return builder.toString().trim();
    }

    @Test
    public void deleteInvisibleTakesTextWithoutVisibleCharacters() {
        List<Subtitle> subs = Arrays.asList(sub(0, 1, "A"), sub(0, 1, " "), sub(0, 1, "{i} {/i}"),
                sub(0, 1, "&nbsp;"), sub(0, 1, " \r\n "), sub(0, 1, " "));

        // Markup-only text, a non-breaking space entity and whitespace on two lines are all
        // invisible; index 5 is also blank but already marked, so it is not returned again.
        assertEquals(set(1, 2, 3, 4), new FixDeleteInvisible().doDelete(options(0, 0, 0, 0), subs, set(5)));
        assertNull(new FixDeleteInvisible().doDelete(options(0, 0, 0, 0), subs.subList(0, 1), set()));
    }

    @Test
    public void negativeStartAndEndGoToZero() {
        List<Subtitle> subs = Arrays.asList(sub(-500, 1000, "a"), sub(-900, -100, "b"), sub(100, 200, "c"),
                sub(-300, 400, "d"));

        // Index 1 has both times negative, so both become 0; index 3 is marked for deletion and
        // keeps -300.
        assertEquals(set(0, 1), new FixNegativeStartTime().doFix(options(0, 0, 0, 0), subs, set(3)));
        assertEquals("0-1000 0-0 100-200 -300-400", times(subs));
    }

    @Test
    public void sortOrdersByTimeAndRenumbersToDelete() {
        List<Subtitle> subs = new ArrayList<Subtitle>(Arrays.asList(sub(3000, 4000, "c"), sub(1000, 2000, "a"),
                sub(2000, 2500, "b"), sub(5000, 6000, "d"), sub(1000, 1500, "a0"), sub(5000, 6000, "d2")));
        Set<Integer> toDelete = set(0);

        // Only moved kept subtitles count; equal ones keep their order.
        assertEquals(set(0, 4), new FixSort().doFix(options(0, 0, 0, 0), subs, toDelete));
        // Equal starts are ordered by end, so a0 comes before a, and the equal d and d2 keep their
        // original order.
        assertEquals("1000-1500 1000-2000 2000-2500 3000-4000 5000-6000 5000-6000", times(subs));
        assertEquals("d2", subs.get(5).getText());
        // The deletion mark follows c to its new position, 3.
        assertEquals(set(3), toDelete);
        assertNull(new FixSort().doFix(options(0, 0, 0, 0), subs, toDelete));
    }

    @Test
    public void durationCutsAtTheNextKeptStartAndAtTheMaximum() {
        List<Subtitle> subs = Arrays.asList(sub(0, 2000, "gap"), sub(500, 9000, "deleted"),
                sub(1500, 1800, "start"), sub(1550, 9000, "one line"), sub(20000, 30000, "two\r\nlines"),
                sub(5000, 5100, "out of order"));

        // Index 0 ends 100 before 1500, the next kept start, skipping the deleted index 1. Index 2
        // would end at 1450, before its own start, so it ends at its start. Index 3 has no later
        // start nearby and is capped at 3000; index 4 is capped at 5000, and the earlier start of
        // index 5 does not cut it.
        assertEquals(set(0, 2, 3, 4), new FixDuration().doFix(options(0, 100, 3000, 5000), subs, set(1)));
        assertEquals("0-1400 500-9000 1500-1500 1550-4550 20000-25000 5000-5100", times(subs));

        // No gap cuts at the next start; maxima of 0 are no limit.
        subs = Arrays.asList(sub(0, 2000, "gap"), sub(1500, 9000, "long"));
        assertEquals(set(0), new FixDuration().doFix(options(0, 0, 0, 0), subs, set()));
        assertEquals("0-1500 1500-9000", times(subs));
    }

    @Test
    public void deleteTooShortKeepsTheMinimumAndZeroTurnsItOff() {
        List<Subtitle> subs = Arrays.asList(sub(0, 499, "a"), sub(1000, 1500, "b"), sub(2000, 2100, "c"),
                sub(3000, 3000, "d"));

        // 499 ms is too short, while exactly 500 ms is kept; index 2 is already marked, and index
        // 3 lasts zero ms.
        assertEquals(set(0, 3), new FixDeleteTooShort().doDelete(options(500, 0, 0, 0), subs, set(2)));
        assertNull(new FixDeleteTooShort().doDelete(options(0, 0, 0, 0), subs, set()));
    }

    @Test
    public void unwantedSpacesGoPerLineAndStylingStays() {
        // Set as spans, since HTML parsing would already fold the doubled spaces.
        SpannableStringBuilder styled = new SpannableStringBuilder(" Bold  text\n next ");
        // The bold span starts on the leading space, so it has to shrink to cover just Bold once
        // that space is removed.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        List<Subtitle> subs = Arrays.asList(sub(0, 1, ""), sub(0, 1, ""), sub(0, 1, "fine"), sub(0, 1, ""));
        subs.get(0).setSpanned(new SpannableStringBuilder("  a  b  "));
        subs.get(1).setSpanned(styled);
        subs.get(3).setSpanned(new SpannableStringBuilder(" deleted "));

        // Spaces are trimmed and collapsed on each line separately; fine needs no change, and the
        // marked index 3 keeps its spaces.
        assertEquals(set(0, 1), new FixDeleteUnwantedSpaces().doFix(options(0, 0, 0, 0), subs, set(3)));
        assertEquals("a b", subs.get(0).getSpanned().toString());
        styled = new SpannableStringBuilder(subs.get(1).getSpanned());
        assertEquals("Bold text\nnext", styled.toString());
        StyleSpan bold = styled.getSpans(0, styled.length(), StyleSpan.class)[0];
        assertEquals("Bold", styled.subSequence(styled.getSpanStart(bold), styled.getSpanEnd(bold)).toString());
        assertEquals(" deleted ", subs.get(3).getSpanned().toString());
    }
}
