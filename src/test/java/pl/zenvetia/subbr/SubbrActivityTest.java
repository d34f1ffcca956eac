/*
 * Covers the main activity's start paths: a launcher start that lists the storages and then enters
 * one, a VIEW intent that shows a file's subtitles, and the double back press at the root. write()
 * is shared with the other test classes, which build their subtitle files through it.
 */
package pl.zenvetia.subbr;

import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubbrActivityTest {

    /**
     * Two SubRip cues with CRLF line ends; the bold tag in the first is expected to vanish from
     * the row text.
     */
    static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello <b>world</b>\r\n\r\n"
            + "2\r\n00:00:03,000 --> 00:00:04,000\r\nSecond\r\n\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static File write(File file, String text) throws Exception {
        // Stores the text as UTF-8 bytes and returns the file, so the call can be nested inside
        // open.
        return AppDriver.write(file, text.getBytes("UTF-8"));
    }

    @Test
    public void launcherStartShowsTheStoragesThenTheFolderSorted() throws Exception {
        File storage = folder.getRoot();
        new File(storage, "b_folder").mkdir();
        new File(storage, "A_folder").mkdir();
        // A dot folder; the default setting hides such names, so it must not appear among the
        // rows.
        new File(storage, ".hidden").mkdir();
        write(new File(storage, "movie.avi"), "");
        write(new File(storage, "movie.srt"), SRT);
        write(new File(storage, "movie.srt.001.bak"), SRT);
        write(new File(storage, "movie.bak"), SRT);
        write(new File(storage, "notes.pdf"), "");

        SubbrActivity activity = AppDriver.launch(storage).get();
        View actionBar = activity.getSupportActionBar().getCustomView();
        assertNotNull(actionBar);
        assertTrue(actionBar.isShown());
        assertTrue(activity.findViewById(R.id.menu_item_refresh).isShown());

        ListView list = AppDriver.list(activity);
        // A launcher start first shows the storage list with its single internal-storage row.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppDriver.rows(list).get(0).startsWith(activity.getString(R.string.label_internal_storage)));

        AppDriver.click(list, 0);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = AppDriver.rows(list).get(i).split(" ")[0];
        // Folders come before files. Only the first five names are compared, so where notes.pdf
        // and movie.bak land is not checked.
        assertEquals(Arrays.asList("A_folder", "b_folder", "movie.avi", "movie.srt", "movie.srt.001.bak"),
                Arrays.asList(names).subList(0, 5));
    }

    @Test
    public void openWithShowsTheFilesSubtitles() throws Exception {
        SubbrActivity activity = AppDriver.open(write(folder.newFile("film.srt"), SRT)).get();

        assertEquals(Arrays.asList("1 00:00:01,000 00:00:02,500 Hello world", "2 00:00:03,000 00:00:04,000 Second"),
                AppDriver.rows(AppDriver.list(activity)));
    }

    @Test
    public void backAtTheRootAsksForASecondPress() {
        SubbrActivity activity = AppDriver.launch(folder.getRoot()).get();

        // The first press only warns and keeps the activity; the second finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_back_twice), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
