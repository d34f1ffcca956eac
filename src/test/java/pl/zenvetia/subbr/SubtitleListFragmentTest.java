/*
 * Exercises the subtitle list screen end to end. Each test writes a subtitle file into a temporary
 * folder and opens it with a VIEW intent. It then drives menus, dialogs and the select-mode bar
 * through AppDriver, and reads the rows back as "number start end text". Dialogs are found by the
 * tags of their dialog fragments, and the NumberPicker wheels are turned with key events so the
 * adjust dialogs see real value changes. Several tests reopen saved files or restart the activity
 * through a parcel, to show that times, encodings and styles survive.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubtitleListFragmentTest {

    /**
     * Unlike SubbrActivityTest.SRT, the first cue starts at 1,250 ms and the second has two lines.
     * This exposes rounding in other formats and shows the newline kept inside a row.
     */
    private static final String SRT = "1\r\n00:00:01,250 --> 00:00:02,500\r\nHello <b>world</b>\r\n\r\n"
            + "2\r\n00:00:03,000 --> 00:00:04,000\r\nTwo\r\nlines\r\n\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SubtitleListFragment fragment(SubbrActivity activity) {
        return (SubtitleListFragment) activity.getSupportFragmentManager().findFragmentByTag("SubtitleListFragment");
    }

    /**
     * Fails, with the tag as message, when no such fragment was added; otherwise it answers the
     * dialog that fragment shows.
     */
    private static AlertDialog dialog(SubbrActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** Starts the app with a VIEW intent for the file. */
    private static SubbrActivity open(File file) {
        return AppDriver.open(file).get();
    }

    /** Picks the item from the action bar. */
    private static void menu(SubbrActivity activity, int id) {
        AppDriver.pick(AppDriver.actionBar(activity), id);
    }

    /** Picks the item from select mode's bar. */
    private static void action(SubbrActivity activity, int id) {
        AppDriver.pick(AppDriver.actionModeBar(activity), id);
    }

    /** Turns the picker's wheel down by steps, as the D-pad does. */
    private static void turn(AlertDialog dialog, int pickerId, int steps) {
        NumberPicker picker = (NumberPicker) dialog.findViewById(pickerId);
        for (int i = 0; i < steps; i++) {
            // Each step is a full press and release of D-pad down. The one-second idle lets the
            // wheel's scroll animation finish, and computeScroll settles it on the next value. In
            // the tests below, one step of the second picker adds 1 s and one step of the
            // millisecond picker adds 50 ms.
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            picker.computeScroll();
        }
    }

    private static List<String> rows(SubbrActivity activity) {
        return AppDriver.rows(AppDriver.list(activity));
    }

    private static Subtitle item(SubbrActivity activity, int position) {
        // Reads the model object behind a row, to check style flags and colour that the row text
        // does not show.
        return (Subtitle) AppDriver.list(activity).getAdapter().getItem(position);
    }

    @Test
    public void subRipFileListsItsSubtitlesWithTimesAndStyledText() throws Exception {
        SubbrActivity activity = open(SubbrActivityTest.write(folder.newFile("film.srt"), SRT));

        assertEquals("Loaded : 2", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 00:00:01,250 00:00:02,500 Hello world", "2 00:00:03,000 00:00:04,000 Two\nlines"),
                rows(activity));
        ListView list = AppDriver.list(activity);
        // The adapter builds row 0 afresh so its text can be inspected as a Spanned; the b tag
        // becomes a bold StyleSpan over "world".
        Spanned shown = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.subtitle_item_content_text)).getText();
        StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("world", shown.subSequence(shown.getSpanStart(bold[0]), shown.getSpanEnd(bold[0])).toString());
    }

    @Test
    public void microDvdTakesTheSameNamedAvisFrameRateElseAsksAndCancelLeaves() throws Exception {
        // The second cue has an empty end frame.
        String sub = "{25}{50}One\r\n{75}{}Two\r\n";
        AppDriver.write(folder.newFile("movie.avi"), FileManagerFragmentTest.avi(1, 25));
        SubbrActivity activity = open(SubbrActivityTest.write(folder.newFile("movie.sub"), sub));
        // movie.avi supplies 25 frames a second, so frame 25 is 1 s and frame 75 is 3 s. The empty
        // end comes out 3,500 ms after the start, equal to the default maximum single-line
        // duration.
        assertEquals(Arrays.asList("1 00:00:01,000 00:00:02,000 One", "2 00:00:03,000 00:00:06,500 Two"), rows(activity));

        // other.sub has no video of the same name, so the frame rate dialog appears.
        File other = SubbrActivityTest.write(folder.newFile("other.sub"), sub);
        activity = open(other);
        shadowOf(dialog(activity, "FramerateDialogFragment")).clickOnItem(0);
        AppDriver.press(dialog(activity, "FramerateDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        // The chosen rate puts frame 25 at 1,043 ms and frame 50 at 2,085 ms, which matches 25 /
        // 23.976 and 50 / 23.976 seconds.
        assertEquals("1 00:00:01,043 00:00:02,085 One", rows(activity).get(0));

        activity = open(other);
        // Negative cancels the load: a toast says so and the activity finishes.
        AppDriver.press(dialog(activity, "FramerateDialogFragment"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.msg_load_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowEditsItsTextStartAndEndThroughTheAdjustPickers() throws Exception {
        SubbrActivity activity = open(SubbrActivityTest.write(folder.newFile("film.srt"), SRT));

        AppDriver.click(AppDriver.list(activity), 0);
        AlertDialog edit = dialog(activity, "SubtitleEditDialogFragment");
        ((EditText) edit.findViewById(R.id.subtitle_edit_text)).setText("New\ntext");
        // The start button opens an adjust dialog on the start time, and two steps of the second
        // picker move 1,250 to 3,250.
        edit.findViewById(R.id.subtitle_edit_start_button).performClick();
        AppDriver.idle();
        AlertDialog adjust = dialog(activity, "AdjustSyncDialogFragment");
        turn(adjust, R.id.adjust_sync_second_picker, 2);
        AppDriver.press(adjust, AlertDialog.BUTTON_POSITIVE);
        edit.findViewById(R.id.subtitle_edit_end_button).performClick();
        AppDriver.idle();
        adjust = dialog(activity, "AdjustSyncDialogFragment");
        // The direction button makes the change a subtraction, so three 50 ms steps take the end
        // from 2,500 to 2,350.
        adjust.findViewById(R.id.adjust_sync_dir_button).performClick();
        turn(adjust, R.id.adjust_sync_millisecond_picker, 3);
        AppDriver.press(adjust, AlertDialog.BUTTON_POSITIVE);
        AppDriver.press(edit, AlertDialog.BUTTON_POSITIVE);

        // The edited start now lies after the edited end, and both are kept as entered.
        assertEquals("1 00:00:03,250 00:00:02,350 New\ntext", rows(activity).get(0));
    }

    @Test
    public void adjustSyncShiftsAndChangeSpeedRescalesEveryTime() throws Exception {
        SubbrActivity activity = open(SubbrActivityTest.write(folder.newFile("film.srt"), SRT));

        menu(activity, R.id.menu_item_adjust_sync);
        AlertDialog adjust = dialog(activity, "AdjustSyncDialogFragment");
        // One minute plus one 50 ms step shifts every cue, so 1,250 becomes 1:01,300.
        turn(adjust, R.id.adjust_sync_minute_picker, 1);
        turn(adjust, R.id.adjust_sync_millisecond_picker, 1);
        AppDriver.press(adjust, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1 00:01:01,300 00:01:02,550 Hello world", "2 00:01:03,050 00:01:04,050 Two\nlines"),
                rows(activity));

        menu(activity, R.id.menu_item_change_speed);
        AlertDialog speed = dialog(activity, "ChangeSpeedDialogFragment");
        ((Spinner) speed.findViewById(R.id.change_speed_current_framerate_spinner)).setSelection(2);
        ((Spinner) speed.findViewById(R.id.change_speed_destination_framerate_spinner)).setSelection(0);
        // Runs whatever the spinner selections queued on the main looper before OK is pressed.
        AppDriver.idle();
        AppDriver.press(speed, AlertDialog.BUTTON_POSITIVE);
        // The speed change multiplies every time by the same factor, about 1.0427: 61,300 ms
        // becomes 63,918 and 64,050 becomes 66,786.
        assertEquals(Arrays.asList("1 00:01:03,918 00:01:05,221 Hello world", "2 00:01:05,743 00:01:06,786 Two\nlines"),
                rows(activity));
    }

    @Test
    public void codepageWindows1250ReDecodesAFileShownWrongly() throws Exception {
        String text = "Zażółć gęślą jaźń";
        File file = folder.newFile("pl.srt");
        // The bytes are windows-1250 while the default ANSI code page in settings is windows-1252,
        // so the first reading garbles the letters.
        Files.write(file.toPath(), ("1\r\n00:00:01,000 --> 00:00:02,000\r\n" + text + "\r\n\r\n").getBytes("windows-1250"));
        ActivityController<SubbrActivity> controller = AppDriver.open(file);
        SubbrActivity activity = controller.get();
        assertFalse(rows(activity).get(0).endsWith(text));

        menu(activity, R.id.menu_item_codepage);
        AlertDialog codepage = dialog(activity, "CodepageDialogFragment");
        // Item 0 of the code page list is windows-1250, as the toast then reports.
        shadowOf(codepage).clickOnItem(0);
        AppDriver.press(codepage, AlertDialog.BUTTON_POSITIVE);

        assertEquals("1 00:00:01,000 00:00:02,000 " + text, rows(activity).get(0));
        assertEquals(activity.getString(R.string.msg_changed_encoding) + " windows-1250", ShadowToast.getTextOfLatestToast());
        // The re-decoded text survives a restart through a saved-state parcel.
        assertEquals("1 00:00:01,000 00:00:02,000 " + text, rows(AppDriver.restartThroughParcel(controller).get()).get(0));
    }

    @Test
    public void saveWritesEveryFormatThatTheAppReadsBackAndBacksUpAnExistingFile() throws Exception {
        // A same-named video at 25 frames a second gives any format that needs a frame rate one,
        // without asking.
        AppDriver.write(folder.newFile("film.avi"), FileManagerFragmentTest.avi(1, 25));
        File source = SubbrActivityTest.write(folder.newFile("film.srt"), SRT);
        SubbrActivity activity = open(source);
        // One row per save format, in spinner order: the extension written, then the two cues'
        // times as read back. Times that differ from 1,250 and 2,500 show the precision each
        // format keeps.
        String[][] expected = {
            {"srt", "00:00:01,250 00:00:02,500", "00:00:03,000 00:00:04,000"},
            {"txt", "00:00:01,240 00:00:02,520", "00:00:03,000 00:00:04,000"},
            {"txt", "00:00:01,200 00:00:02,500", "00:00:03,000 00:00:04,000"},
            {"txt", "00:00:01,000 00:00:03,000", "00:00:03,000 00:00:09,000"},
            {"sub", "00:00:01,000 00:00:03,000", "00:00:03,000 00:00:04,000"},
            {"sub", "00:00:01,250 00:00:02,500", "00:00:03,000 00:00:04,000"},
        };
        // Each save overwrites the file of that extension if it already exists.
        for (int format = 0; format < expected.length; format++) {
            menu(activity, R.id.menu_item_save_subtitles);
            AlertDialog save = dialog(activity, "SaveDialogFragment");
            ((Spinner) save.findViewById(R.id.save_format_spinner)).setSelection(format);
            AppDriver.idle();
            AppDriver.press(save, AlertDialog.BUTTON_POSITIVE);
            SubbrActivity reopened = AppDriver.open(new File(folder.getRoot(), "film." + expected[format][0])).get();
            assertEquals("format " + format, Arrays.asList("1 " + expected[format][1] + " Hello world",
                    "2 " + expected[format][2] + " Two\nlines"), rows(reopened));
        }
        // Saving SubRip over the source backs the source up first, so .001.bak holds the original
        // bytes.
        assertEquals(SRT, new String(Files.readAllBytes(new File(folder.getRoot(), "film.srt.001.bak").toPath()), "UTF-8"));
        // The first sub save was backed up when the second one overwrote it.
        assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "film.sub.001.bak").toPath()), "UTF-8")
                .contains("[00:00:01]\r\nHello world\r\n[00:00:03]"));
        // Three txt saves overwrite the file twice, which gives .001 and .002 backups and no .003.
        assertTrue(new File(folder.getRoot(), "film.txt.002.bak").exists());
        assertFalse(new File(folder.getRoot(), "film.txt.003.bak").exists());
    }

    @Test
    public void stylesKeepTheirTagsInTheEditDialogAndTheSavedFile() throws Exception {
        String styled = "1\r\n00:00:01,000 --> 00:00:02,000\r\nSay <i>hello</i>\r\nto me\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\nHello <b>world</b>\r\n\r\n"
                + "3\r\n00:00:05,000 --> 00:00:06,000\r\n<b>One</b><i>two</i> <font color=\"#0000ff\">blue</font>\r\n\r\n"
                + "4\r\n00:00:07,000 --> 00:00:08,000\r\nA <u>part\r\nand a line</u>\r\n\r\n"
                + "5\r\n00:00:09,000 --> 00:00:10,000\r\n<i>Two\r\nlines</i>\r\nof three\r\n\r\n";
        File file = SubbrActivityTest.write(folder.newFile("film.srt"), styled);
        SubbrActivity activity = open(file);

        AppDriver.click(AppDriver.list(activity), 0);
        AlertDialog edit = dialog(activity, "SubtitleEditDialogFragment");
        // The edit box shows the tags as raw text, with CRLF turned into \n.
        assertEquals("Say <i>hello</i>\nto me", ((EditText) edit.findViewById(R.id.subtitle_edit_text)).getText().toString());
        AppDriver.press(edit, AlertDialog.BUTTON_POSITIVE);

        menu(activity, R.id.menu_item_save_subtitles);
        AlertDialog save = dialog(activity, "SaveDialogFragment");
        ((Spinner) save.findViewById(R.id.save_format_spinner)).setSelection(0);
        AppDriver.idle();
        AppDriver.press(save, AlertDialog.BUTTON_POSITIVE);
        // Saving the unchanged cues as format 0, SubRip, reproduces the input byte for byte,
        // including nested, multi-line and coloured tags.
        assertEquals(styled, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void selectModeSelectsAllClearsStylesAndDeletesAfterAsking() throws Exception {
        ActivityController<SubbrActivity> controller = AppDriver.open(SubbrActivityTest.write(folder.newFile("film.srt"), SRT
                + "3\r\n00:00:05,000 --> 00:00:06,000\r\nThird\r\n\r\n"));
        SubbrActivity activity = controller.get();
        menu(activity, R.id.menu_item_select_mode);
        // Select mode disables sync adjustment in the action bar.
        assertFalse(AppDriver.item(AppDriver.actionBar(activity), R.id.menu_item_adjust_sync).isEnabled());
        Spinner spinner = (Spinner) activity.getWindow().getDecorView().findViewById(R.id.action_selected_spinner);
        SubtitleListAdapter adapter = (SubtitleListAdapter) AppDriver.list(activity).getAdapter();

        // Position 0 of the selection spinner selects all rows when none are selected, and clears
        // them when all are.
        spinner.setSelection(0);
        assertEquals(3, adapter.getSelectedCount());
        spinner.setSelection(0);
        assertEquals(0, adapter.getSelectedCount());

        ListView list = AppDriver.list(activity);
        // A long press on row 0 starts the selection, and a click adds row 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AppDriver.click(list, 1);
        action(activity, R.id.menu_item_text_style_bold);
        action(activity, R.id.menu_item_text_style_italic);
        action(activity, R.id.menu_item_text_style_underline);
        // Style actions apply only to the selected rows 0 and 1; row 2 stays plain.
        assertTrue(item(activity, 0).isBold() && item(activity, 0).isItalic() && item(activity, 0).isUnderline());
        assertTrue(item(activity, 1).isBold() && !item(activity, 2).isBold());
        // Styles and the selection both survive the parcel restart, since the next bold action
        // still reaches row 1.
        activity = AppDriver.restartThroughParcel(controller).get();
        assertTrue(item(activity, 0).isBold() && item(activity, 0).isItalic() && item(activity, 0).isUnderline());
        // A second bold action turns bold off for the selected rows.
        action(activity, R.id.menu_item_text_style_bold);
        assertFalse(item(activity, 1).isBold());
        // Default removes italic and underline.
        action(activity, R.id.menu_item_text_style_default);
        assertFalse(item(activity, 0).isItalic() || item(activity, 0).isUnderline());

        action(activity, R.id.menu_item_delete_selected);
        AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Deleting after the confirmation leaves only the third cue, and sync adjustment is
        // enabled again.
        assertEquals(activity.getString(R.string.msg_deleted_subtitles) + " : 2", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 00:00:05,000 00:00:06,000 Third"), rows(activity));
        assertTrue(AppDriver.item(AppDriver.actionBar(activity), R.id.menu_item_adjust_sync).isEnabled());
    }

    @Test
    public void fixSubtitlesAndColourAreProOnlyAndTheMenuOpensPreferencesAndTheMarket() throws Exception {
        SubbrActivity activity = open(SubbrActivityTest.write(folder.newFile("film.srt"), SRT));

        // Fix subtitles is pro only: a dialog says so, and its positive button opens the pro
        // market page.
        menu(activity, R.id.menu_item_fix_subtitles);
        AlertDialog proOnly = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_pro_only), shadowOf(proOnly).getMessage());
        AppDriver.press(proOnly, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.market_pro_uri), shadowOf(activity).getNextStartedActivity().getDataString());

        menu(activity, R.id.menu_item_preferences);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(activity, R.id.menu_item_become_pro);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        menu(activity, R.id.menu_item_select_mode);
        AppDriver.click(AppDriver.list(activity), 0);
        action(activity, R.id.menu_item_text_style_color);
        // Colour in select mode raises a new pro-only dialog and leaves row 0 white.
        assertNotSame(proOnly, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.msg_pro_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(Color.WHITE, item(activity, 0).getColor());

        // Behind the pro check: the picker as the fragment opens it, and its colour applied.
        ColorPickerDialogFragment picker = new ColorPickerDialogFragment();
        // Built by hand as the fragment would build it after the check, with the subtitle list
        // fragment as target so that OK reports back to it. Only row 0, the selected one, turns
        // red.
        picker.setColor(Color.RED);
        picker.setTargetFragment(fragment(activity), 0);
        picker.show(activity.getSupportFragmentManager(), "ColorPickerDialogFragment");
        AppDriver.idle();
        AppDriver.press(dialog(activity, "ColorPickerDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.RED, item(activity, 0).getColor());
        assertEquals(Color.WHITE, item(activity, 1).getColor());
    }

    @Test
    public void backWithUnsavedChangesAsksYesSavesThenClosesNoDiscardsCancelStays() throws Exception {
        File file = SubbrActivityTest.write(folder.newFile("film.srt"), SRT);
        SubbrActivity activity = open(file);
        // With no edits, back finishes at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open(file);
        AppDriver.click(AppDriver.list(activity), 1);
        ((EditText) dialog(activity, "SubtitleEditDialogFragment").findViewById(R.id.subtitle_edit_text)).setText("Changed");
        // Pressing OK after entering new text leaves unsaved changes.
        AppDriver.press(dialog(activity, "SubtitleEditDialogFragment"), AlertDialog.BUTTON_POSITIVE);

        activity.onBackPressed();
        // Negative on the prompt cancels, and the activity stays.
        AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Positive opens the save dialog; saving finishes the activity with the new text in the
        // file.
        AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AppDriver.press(dialog(activity, "SaveDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\r\nChanged\r\n"));

        activity = open(file);
        AppDriver.click(AppDriver.list(activity), 1);
        // OK with the text unchanged still makes back bring up the prompt.
        AppDriver.press(dialog(activity, "SubtitleEditDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        activity.onBackPressed();
        // Neutral discards: the activity finishes, and no second backup appears beside the .001
        // left by the earlier save.
        AppDriver.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertFalse(new File(folder.getRoot(), "film.srt.002.bak").exists());
    }
}
