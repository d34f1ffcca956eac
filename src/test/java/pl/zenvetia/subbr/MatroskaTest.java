/*
 * Checks that the app reads the frame rate of a Matroska video. The properties dialog of an .mkv
 * should report the format and 25 frames a second, and a MicroDVD file beside a same-named .mkv
 * should be timed at that rate without asking. Each test turns a hex string into a file in a fresh
 * temporary folder through writeMkv, then drives the app through AppDriver. The second test also
 * opens a .sub next to an .mkv that has no default duration, where the app has to fall back to the
 * frame rate dialog.
 */
package pl.zenvetia.subbr;

import android.app.Dialog;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MatroskaTest {

    /** EBML header, Segment of unknown size, Tracks with one video track at 40 ms a frame. */
    private static final String MKV = "1A45DFA38F" + "42868101" + "428288" + hex("matroska")
            + "1853806701FFFFFFFFFFFFFF" + "1654AE6B9F" + "AE9DD78101838101" + "8685" + hex("V_VP8")
            + "23E3838402625A00" + "E086B08110BA8110";
    /** The same without the track's default duration, as a variable frame rate file has. */
    private static final String MKV_WITHOUT_DURATION = MKV.replace("1654AE6B9FAE9D", "1654AE6B97AE95")
            .replace("23E3838402625A00", "");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Turns each character into two upper-case hex digits of its code, so "V_VP8" gives ten
     * digits. A code of 256 or more would give more than two digits and shift every later byte.
     */
    private static String hex(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray())
            builder.append(String.format("%02X", (int) c));
        return builder.toString();
    }

    private File writeMkv(File file, String mkv) throws Exception {
        // Two hex digits make one byte, so an odd trailing digit would be dropped by the division.
        // Integer.parseInt yields 0 to 255, and the cast folds 128 to 255 into negative bytes that
        // keep the same bits.
        byte[] bytes = new byte[mkv.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(mkv.substring(2 * i, 2 * i + 2), 16);
        return AppDriver.write(file, bytes);
    }


    @Test
    public void propertiesOfAnMkvShowMatroskaAndItsFrameRate() throws Exception {
        writeMkv(folder.newFile("movie.mkv"), MKV);
        SubbrActivity activity = AppDriver.launch(folder.getRoot()).get();
        final ListView files = AppDriver.list(activity);
        // The launcher start shows the storage list first, and clicking row 0 enters the temporary
        // folder, whose only file is movie.mkv.
        AppDriver.click(files, 0);
        assertTrue(AppDriver.rows(files).get(0).startsWith("movie.mkv"));

        // The context menu's "properties" item, as the list view hands it over.
        RoboMenuItem properties = new RoboMenuItem(R.id.context_menu_item_properties) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The fragment finds the file through the item's menu info, so a real
                // AdapterContextMenuInfo is handed over for row 0 with position 0 and id 0.
                return new AdapterView.AdapterContextMenuInfo(files.getChildAt(0), 0, 0);
            }
        };
        // Calls the fragment as the list view's long press would; the idle that follows lets the
        // dialog fragment's show transaction run.
        activity.getSupportFragmentManager().findFragmentByTag("FileManagerFragment").onContextItemSelected(properties);
        AppDriver.idle();

        Dialog dialog = ((FilePropertiesDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FilePropertiesDialogFragment")).getDialog();
        List<String> rows = AppDriver.rows(AppDriver.findList(dialog.getWindow().getDecorView()));
        // Rows 4 and 5 of the dialog's list hold the format and the frame rate: 40 ms a frame
        // gives 1000 / 40 = 25, printed with three decimals.
        assertEquals(Arrays.asList("Format Matroska", "Frame rate 25.000"), rows.subList(4, 6));
    }

    @Test
    public void microDvdBesideAnMkvOpensAtItsFrameRate() throws Exception {
        writeMkv(folder.newFile("film.mkv"), MKV);
        File sub = SubbrActivityTest.write(folder.newFile("film.sub"), "{0}{25}Hello\r\n{50}{75}World\r\n");

        SubbrActivity activity = AppDriver.open(sub).get();

        // With a rate found in film.mkv, no frame rate dialog fragment is added. At 25 frames a
        // second, frame 25 is 1 s and frame 75 is 3 s, as the rows show.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FramerateDialogFragment"));
        assertEquals(Arrays.asList("1 00:00:00,000 00:00:01,000 Hello", "2 00:00:02,000 00:00:03,000 World"),
                AppDriver.rows(AppDriver.list(activity)));
        assertTrue(ShadowToast.showedToast("Loaded : 2"));

        // With no frame rate in the video, the user is asked for one.
        writeMkv(folder.newFile("vfr.mkv"), MKV_WITHOUT_DURATION);
        // The .sub is named vfr so that its same-named video is the one without a default
        // duration.
        activity = AppDriver.open(SubbrActivityTest.write(folder.newFile("vfr.sub"), "{0}{25}Hello\r\n")).get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FramerateDialogFragment"));
    }
}
