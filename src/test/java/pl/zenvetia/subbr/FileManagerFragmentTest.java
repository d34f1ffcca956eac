/*
 * Tests the file manager screen in Robolectric through AppDriver. Each test uses a temporary
 * folder as the device's external storage, enters it from the storage root, and then acts the way
 * a user does: tapping rows by file name, long-pressing for the context menu, picking action bar
 * items and pressing dialog buttons. The checks read the path text, the visible names, toasts,
 * started intents and the files on disk. The controller and activity fields hold the current
 * screen, and restarts or VIEW-intent opens replace them. The AVI and MP4 fixtures are built byte
 * by byte so the properties dialog has real headers to parse.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {

    private static final String SRT = SubbrActivityTest.SRT;
    /**
     * Has one cue at 5 to 6 seconds with CRLF line ends, so a loaded list or restored file shows
     * whether this file or SRT was used.
     */
    private static final String OTHER_SRT = "1\r\n00:00:05,000 --> 00:00:06,000\r\nOther\r\n\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced together with activity on every restart or open, because the helpers below read
     * from activity.
     */
    private ActivityController<SubbrActivity> controller;
    private SubbrActivity activity;

    /** Launches the app and enters the storage, i.e. the test's folder. */
    private ListView enterStorage() {
        controller = AppDriver.launch(folder.getRoot());
        activity = controller.get();
        // The storage root lists the mounted storage as row 0, so clicking that row enters the
        // test folder, and the file list then shown is returned.
        AppDriver.click(AppDriver.list(activity), 0);
        return AppDriver.list(activity);
    }

    private File file(String name, String text) throws Exception {
        // Names may include folders, as with box/inner/deep.srt, which later tests expect to exist
        // as folders.
        return SubbrActivityTest.write(new File(folder.getRoot(), name), text);
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8 and compared with whole SRT strings, so line ends and every byte must
        // match.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The rows' file names, without the trailing hint row. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            if (((FileItem) list.getItemAtPosition(i)).getType() != FileItem.TYPE_HINT)
                names.add(((FileItem) list.getItemAtPosition(i)).getFileName());
        return names;
    }

    private void tap(String name) {
        ListView list = AppDriver.list(activity);
        // Because the hint row comes after the file rows, a name's index in names() is also its
        // list position; the name must be present.
        AppDriver.click(list, names(list).indexOf(name));
    }

    private String pathText() {
        return ((TextView) activity.findViewById(R.id.folder_path_text)).getText().toString();
    }

    /** Long-presses the row as the list does and picks the context menu entry. */
    private void contextMenu(String name, int title) {
        ListView list = AppDriver.list(activity);
        int position = names(list).indexOf(name);
        // Scrolls the row into view first, because getChildAt only reaches laid-out children,
        // which are counted from the first visible position.
        list.setSelection(position);
        AppDriver.idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AppDriver.idle();
        // The context menu shows as the latest AlertDialog, and its entry is found by its title
        // text rather than by position.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        AppDriver.click(items, AppDriver.rows(items).indexOf(activity.getString(title)));
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Dialogs are reached through their DialogFragment's tag, which is the tag each test
        // names.
        return (AlertDialog) fragment.getDialog();
    }


    private List<String> subtitleRows() {
        // Requires the subtitle list fragment, because AppDriver.list would otherwise fall back to
        // the file list and return its rows instead.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SubtitleListFragment"));
        return AppDriver.rows(AppDriver.list(activity));
    }

    private void restartThroughParcel() {
        controller = AppDriver.restartThroughParcel(controller);
        // The saved state goes through a real Parcel, so anything kept only in memory is lost.
        activity = controller.get();
    }

    @Test
    public void foldersAreEnteredAndLeftWithTheScrollPositionBack() {
        // Zero-padded names sort in index order, so d25 sits at position 25 and d20 at position
        // 20.
        for (int i = 0; i < 40; i++)
            new File(folder.getRoot(), String.format("d%02d", i)).mkdir();
        ListView list = enterStorage();
        String storage = pathText();

        // With d20 as the first visible row, returning from d25 must bring back exactly this
        // scroll position.
        list.setSelection(20);
        AppDriver.idle();
        tap("d25");
        assertEquals(storage + "/d25", pathText());
        View empty = activity.findViewById(R.id.file_list_empty_text);
        assertEquals(activity.getString(R.string.msg_no_files), ((TextView) empty).getText().toString());
        assertTrue(empty.isShown());

        activity.onBackPressed();
        AppDriver.idle();
        assertEquals(storage, pathText());
        assertEquals(20, list.getFirstVisiblePosition());

        // At the storage level, back goes to the storage root instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.label_select_storage), pathText());
        assertFalse(activity.isFinishing());

        // At the root, no mounted storage is reported as such.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Pausing and resuming makes the root re-read the storage state, so the unmounted state
        // empties the list and changes the message.
        controller.pause().resume();
        assertEquals(0, list.getCount());
        assertEquals(activity.getString(R.string.msg_unmounted_sdcard), ((TextView) empty).getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void scrollStackAndSelectionSurviveARestart() throws Exception {
        for (int i = 0; i < 40; i++)
            new File(folder.getRoot(), String.format("d%02d/inner", i)).mkdirs();
        ListView list = enterStorage();
        list.setSelection(20);
        AppDriver.idle();
        tap("d25");
        tap("inner");

        restartThroughParcel();
        activity.onBackPressed();
        activity.onBackPressed();
        AppDriver.idle();
        // Position 20 was set before the restart, so it is back only if the scroll stack survived
        // the parcel.
        assertEquals(20, AppDriver.list(activity).getFirstVisiblePosition());

        // The subtitle list's selection, made in select mode, comes back with select mode.
        controller = AppDriver.open(file("film.srt", SRT));
        activity = controller.get();
        AppDriver.pick(AppDriver.actionBar(activity), R.id.menu_item_select_mode);
        // In select mode a click toggles the row's selection instead of acting on it.
        AppDriver.click(AppDriver.list(activity), 1);

        restartThroughParcel();
        SubtitleListAdapter adapter = (SubtitleListAdapter) AppDriver.list(activity).getAdapter();
        assertEquals(1, adapter.getSelectedCount());
        assertTrue(adapter.getSelectedPositions().get(1));
        // The click adds to the selection, bringing the count from 1 to 2, which shows that select
        // mode itself came back.
        AppDriver.click(AppDriver.list(activity), 0);
        assertEquals(2, adapter.getSelectedCount());
    }

    @Test
    public void hiddenFilesShowOnlyWithTheSetting() throws Exception {
        file(".hidden.srt", SRT);
        file("shown.srt", SRT);
        // The leading dot hides the file while the setting is off.
        assertEquals(Arrays.asList("shown.srt"), names(enterStorage()));

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_show_hidden), true).commit();
        // The new preference takes effect when the screen resumes and reloads the list.
        controller.pause().resume();
        assertEquals(Arrays.asList(".hidden.srt", "shown.srt"), names(AppDriver.list(activity)));
    }

    @Test
    public void menuRefreshesAndOpensPreferencesAndTheMarket() throws Exception {
        ListView list = enterStorage();
        View bar = AppDriver.actionBar(activity);

        // Created after the list was loaded, so it appears only because refresh re-reads the
        // folder.
        file("new.srt", SRT);
        AppDriver.pick(bar, R.id.menu_item_refresh);
        assertEquals(Arrays.asList("new.srt"), names(list));

        AppDriver.pick(bar, R.id.menu_item_preferences);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Expected visible here because this build has the pro upgrade entry.
        assertTrue(AppDriver.item(bar, R.id.menu_item_become_pro).isVisible());
        AppDriver.pick(bar, R.id.menu_item_become_pro);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.market_pro_uri)), market.getData());
    }

    @Test
    public void tappingASubtitleFileLoadsItBehindAProgressDialog() throws Exception {
        file("film.srt", SRT);
        file("broken.txt", "no subtitles here\r\n");
        enterStorage();

        tap("broken.txt");
        // A file with no parsable subtitles shows a toast, and no fragment is pushed onto the back
        // stack.
        assertEquals(activity.getString(R.string.msg_load_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        tap("film.srt");
        // Background tasks run in place, so by now the progress dialog has been shown and
        // dismissed, and the task's fragment has been removed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoadSubtitlesTask"));
        assertEquals(Arrays.asList("1 00:00:01,000 00:00:02,500 Hello world", "2 00:00:03,000 00:00:04,000 Second"),
                subtitleRows());

        // Back pops the list and the file manager shows the folder again.
        activity.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("broken.txt", "film.srt"), names(AppDriver.list(activity)));
    }

    @Test
    public void tappingAVideoLoadsItsSameNamedSubtitles() throws Exception {
        file("one.avi", "");
        // Only one name matches, ignoring case and extension, so one.avi loads it without asking.
        file("One.SRT", SRT);
        file("two.mp4", "");
        file("two.srt", SRT);
        // two.srt and two.txt share the video's base name, while twofold.srt only shares a prefix
        // and so is not offered.
        file("two.txt", OTHER_SRT);
        file("twofold.srt", SRT);
        file("none.mkv", "");
        enterStorage();

        tap("one.avi");
        assertEquals("1 00:00:01,000 00:00:02,500 Hello world", subtitleRows().get(0));
        activity.onBackPressed();
        AppDriver.idle();

        tap("two.mp4");
        AlertDialog chooser = dialog("VideoSubtitleDialogFragment");
        assertEquals(Arrays.asList("two.srt", "two.txt"), AppDriver.rows(chooser.getListView()));
        // Row 1 is two.txt, and loading it shows OTHER_SRT's single cue.
        AppDriver.click(chooser.getListView(), 1);
        AppDriver.press(chooser, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1 00:00:05,000 00:00:06,000 Other"), subtitleRows());
        activity.onBackPressed();
        AppDriver.idle();

        tap("none.mkv");
        assertEquals(activity.getString(R.string.msg_no_subtitles_found) + " \"none.mkv\"",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingABackupAsksThenRestoresIt() throws Exception {
        File original = file("film.srt", OTHER_SRT);
        File backup = file("film.srt.001.bak", SRT);
        enterStorage();

        tap("film.srt.001.bak");
        AppDriver.press(dialog("RestoreBackupDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        // Restoring swaps the contents: the original takes the backup's text and the backup keeps
        // the text the original had.
        assertEquals(SRT, read(original));
        assertEquals(OTHER_SRT, read(backup));
        assertEquals(String.format(activity.getString(R.string.msg_restore_succeeded), "film.srt"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuActionsChangeTheFilesOrStartApps() throws Exception {
        File subtitle = file("film.srt", SRT);
        file("clip.avi", "");
        file("box/inner/deep.srt", SRT);
        file("old.srt.002.bak", SRT);
        enterStorage();

        contextMenu("film.srt", R.string.context_menu_make_backup);
        // The first backup of film.srt is numbered 001, regardless of old.srt.002.bak, which
        // belongs to another name.
        assertEquals(SRT, read(new File(folder.getRoot(), "film.srt.001.bak")));

        contextMenu("film.srt", R.string.context_menu_open_using);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(subtitle), open.getData());
        assertEquals("text/plain", open.getType());

        contextMenu("clip.avi", R.string.context_menu_play_using);
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());

        contextMenu("old.srt.002.bak", R.string.context_menu_rename);
        AlertDialog rename = dialog("RenameFileDialogFragment");
        EditText name = (EditText) rename.findViewById(R.id.rename_file_name_text);
        // The rename field starts with the current full name, including the backup suffix.
        assertEquals("old.srt.002.bak", name.getText().toString());
        name.setText("renamed.srt");
        AppDriver.press(rename, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(folder.getRoot(), "renamed.srt").isFile());
        assertEquals(activity.getString(R.string.msg_rename_file_succeeded), ShadowToast.getTextOfLatestToast());

        contextMenu("box", R.string.context_menu_delete);
        AppDriver.press(dialog("DeleteFileDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        // box still holds inner/deep.srt, so the delete has to remove the folder together with its
        // contents.
        assertFalse(new File(folder.getRoot(), "box").exists());
        assertEquals(Arrays.asList("clip.avi", "film.srt", "film.srt.001.bak", "renamed.srt"),
                names(AppDriver.list(activity)));
    }

    @Test
    public void propertiesShowVideoFrameRatesAndFolderCounts() throws Exception {
        // The frame rate is rate divided by scale: 30000 / 1001 gives 29.970.
        AppDriver.write(new File(folder.getRoot(), "clip.avi"), avi(1001, 30000));
        // The frame rate is the time scale divided by the sample delta: 24000 / 1001 gives 23.976.
        AppDriver.write(new File(folder.getRoot(), "clip.mp4"), mp4(24000, 1001));
        file("box/a.srt", SRT);
        file("box/inner/b.txt", "x");
        enterStorage();

        contextMenu("clip.avi", R.string.context_menu_properties);
        assertTrue(properties().containsAll(Arrays.asList("Format AVI", "Frame rate 29.970")));
        contextMenu("clip.mp4", R.string.context_menu_properties);
        assertTrue(properties().containsAll(Arrays.asList("Format MP4", "Frame rate 23.976")));
        contextMenu("box", R.string.context_menu_properties);
        // Both files count, including b.txt inside inner, while inner is the only folder.
        assertTrue(properties().containsAll(Arrays.asList("Files 2", "Folders 1")));
    }

    private List<String> properties() {
        AlertDialog dialog = dialog("FilePropertiesDialogFragment");
        List<String> rows = AppDriver.rows(AppDriver.findList(dialog.getWindow().getDecorView()));
        // The dialog is closed before returning so that the next context menu's dialog becomes the
        // latest one.
        AppDriver.press(dialog, AlertDialog.BUTTON_POSITIVE);
        return rows;
    }



    private static byte[] bytes(ByteOrder order, Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Strings are written as ASCII, whose byte count equals their length, and byte arrays
            // are written as they are.
            if (part instanceof String)
                out.write(((String) part).getBytes(StandardCharsets.US_ASCII), 0, ((String) part).length());
            else if (part instanceof byte[])
                out.write((byte[]) part, 0, ((byte[]) part).length);
            else
                out.write(ByteBuffer.allocate(4).order(order).putInt((Integer) part).array(), 0, 4);
        }
        return out.toByteArray();
    }

    /** A RIFF chunk: name, little-endian payload size, payload. */
    private static byte[] chunk(String name, Object... payload) {
        byte[] body = bytes(ByteOrder.LITTLE_ENDIAN, payload);
        // The size counts only the payload, not the 8-byte header; for example, strh with auds and
        // 52 zero bytes gets a size of 56.
        return bytes(ByteOrder.LITTLE_ENDIAN, name, body.length, body);
    }

    /** An AVI whose audio stream comes before the video stream of rate / scale frames a second. */
    static byte[] avi(int scale, int rate) {
        // The audio header comes first, so the reader has to pass a non-video stream header before
        // finding vids.
        byte[] audio = chunk("LIST", "strl", chunk("strh", "auds", new byte[52]));
        // After vids, 16 zero bytes put scale at payload offset 20 and rate at offset 24; with the
        // 28 trailing bytes the payload is 56 bytes, the same as the audio strh.
        byte[] video = chunk("LIST", "strl", chunk("strh", "vids", new byte[16], scale, rate, new byte[28]));
        return chunk("RIFF", "AVI ", chunk("LIST", "hdrl", chunk("avih", new byte[56]), audio, video));
    }

    /** An MP4 box: big-endian size including the 8-byte header, type, payload. */
    private static byte[] box(String type, Object... payload) {
        byte[] body = bytes(ByteOrder.BIG_ENDIAN, payload);
        // The size includes the 8-byte header; for example, an stts box with a 16-byte payload
        // gets a size of 24.
        return bytes(ByteOrder.BIG_ENDIAN, body.length + 8, type, body);
    }

    /** An MP4 whose video track has one stts entry of the given sample delta. */
    static byte[] mp4(int timeScale, int delta) {
        // Twelve zero bytes cover version, flags and the two times, so the time scale comes next,
        // followed by a zero duration and 4 more bytes.
        byte[] mdhd = box("mdhd", new byte[12], timeScale, 0, new byte[4]);
        // Eight zero bytes come before the handler type vide, which marks this track as video.
        byte[] hdlr = box("hdlr", new byte[8], "vide", new byte[13]);
        // Version and flags are 0 and there is one entry: 100 samples, each of the given delta.
        byte[] stts = box("stts", 0, 1, 100, delta);
        byte[] trak = box("trak", box("mdia", mdhd, hdlr, box("minf", box("stbl", stts))));
        // An ftyp box comes before moov, and moov holds the single video trak.
        return bytes(ByteOrder.BIG_ENDIAN, box("ftyp", "isom", 0x200, "isom"), box("moov", trak));
    }
}
