/*
 * Drives repeated app launches and the settings screen. launch() starts a fresh activity on the
 * temporary folder and answers the newest dialog only when that launch added one. This lets the
 * first test record which of forty launches show the changelog, a rate reminder or a pro offer,
 * and press their buttons. The settings test reaches SettingsActivity through the intent the main
 * menu starts, reads each preference's title and summary, and taps rows through click(). click()
 * detects a new dialog the same way launch() does, by comparing the shown-dialog count before and
 * after.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupAndSettingsTest {

    /**
     * The market page that the rate reminder, the pro offer and the rate preference are each
     * expected to open.
     */
    static final String MARKET = "market://details?id=pl.zenvetia.subbrpro";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each launch(); tests read the intents this activity started.
     */
    private SubbrActivity mActivity;

    /** A new launch of the app; answers the dialog it shows, or null. */
    private AlertDialog launch() {
        // Robolectric keeps every dialog shown during the test, so the count taken before the
        // launch tells whether this launch added one.
        int shown = ShadowDialog.getShownDialogs().size();
        mActivity = AppDriver.launch(folder.getRoot()).get();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return dialogs.size() > shown ? (AlertDialog) dialogs.get(dialogs.size() - 1) : null;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** The rows of a changelog or licenses dialog. */
    private static List<String> rows(AlertDialog dialog) {
        // The dialog's view is the list itself. The assertion fails if the adapter holds more rows
        // than the list was notified of, and it runs before the rows are read.
        ListView list = (ListView) shadowOf(dialog).getView();
        assertEquals("rows the list was told of", list.getAdapter().getCount(), list.getCount());
        return AppDriver.rows(list);
    }


    @Test
    public void changelogOnFirstLaunchThenRateAndBuyRemindersByLaunchCount() {
        // The first launch of a test shows the changelog.
        AlertDialog changelog = launch();
        assertEquals("What is new", title(changelog));
        assertEquals(Arrays.asList("Version 1.0 2026-12-16 First release. "
                + "Added: File manager with subtitle, video and backup files "
                + "Added: Reading and writing SubRip, MicroDVD, MPL2, TMPlayer, SubViewer 1.0 and 2.0 "
                + "Added: Adjusting sync, changing speed and choosing the code page "
                + "Added: Selecting subtitles to delete or style them"), rows(changelog));

        List<String> shown = new ArrayList<String>();
        // n counts launches after the first; reminders fall on every tenth, and the button pressed
        // decides what follows.
        for (int n = 1; n <= 40; n++) {
            AlertDialog dialog = launch();
            if (dialog == null)
                continue;
            shown.add(n + " " + title(dialog));
            if (n == 10) {
                // Neutral postpones, so the rate reminder returns at launch 20.
                AppDriver.press(dialog, AlertDialog.BUTTON_NEUTRAL); // later
            } else if (n == 20) {
                AppDriver.press(dialog, AlertDialog.BUTTON_NEGATIVE); // never: no rate reminder at 40
            } else if (n == 30) {
                AppDriver.press(dialog, AlertDialog.BUTTON_POSITIVE); // become pro
                assertEquals(MARKET, shadowOf(mActivity).getNextStartedActivity().getDataString());
            }
        }
        // Launch 40 shows nothing, because rating was declined at 20 and the pro offer was taken
        // at 30.
        assertEquals(Arrays.asList("10 Rate the app", "20 Rate the app", "30 Become pro"), shown);
    }

    @Test
    public void rateButtonOpensTheMarketAndStopsTheReminder() {
        launch();
        for (int n = 1; n < 10; n++)
            assertNull(launch());
        // The tenth launch after the first shows the rate reminder.
        AlertDialog dialog = launch();
        AppDriver.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(mActivity).getNextStartedActivity().getDataString());
        // Rating once keeps launch 20 quiet, where the first test saw a second reminder after
        // choosing later.
        for (int n = 11; n <= 20; n++)
            assertNull(launch());
    }

    @Test
    public void settingsShowSummariesDialogsAndLinks() {
        launch();
        AppDriver.pick(AppDriver.actionBar(mActivity), R.id.menu_item_preferences);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Starts the settings screen with exactly the intent the main menu sent; the idle lets its
        // preference list be built.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppDriver.idle();

        PreferenceScreen screen = settings.getPreferenceScreen();
        List<String> prefs = new ArrayList<String>();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            prefs.add(screen.getPreference(i).getTitle() + ": " + screen.getPreference(i).getSummary());
        assertEquals(Arrays.asList(
                "Show hidden files: List files and folders whose names start with a dot",
                "Detect frame rate: Take the frame rate from a video with the same name",
                "Default format: Auto",
                "Default encoding: Auto",
                "ANSI code page: Western European (windows-1252)",
                "Auto backup: Back up a file before it is overwritten",
                "Minimum subtitle duration: 1000 ms",
                "Minimum gap between subtitles: 100 ms",
                "Maximum single-line duration: 3500 ms",
                "Maximum multi-line duration: 6000 ms",
                "Usage statistics: Send anonymous usage statistics",
                "Subbr 1.0: Subbr developer",
                "Changelog: Version 1.0",
                "Licenses: null",
                "Contact: Send an e-mail to the developer",
                "Rate the app: Open the market page"), prefs);

        AlertDialog formats = click(settings, R.string.pref_default_format);
        // Item 3 of the format list is MPL, and the summary follows the choice once the main
        // looper has run.
        shadowOf(formats).clickOnItem(3);
        AppDriver.idle();
        Preference format = settings.findPreference(settings.getString(R.string.pref_default_format));
        assertEquals("MPL", format.getSummary());

        assertEquals(1, rows(click(settings, R.string.pref_changelog)).size());
        List<String> licenses = rows(click(settings, R.string.pref_licenses));
        // Seven license rows; row 2 is compared whole, newline included.
        assertEquals(7, licenses.size());
        assertEquals("named-regexp Licensed under the Apache License, Version 2.0:\n"
                + "http://www.apache.org/licenses/LICENSE-2.0", licenses.get(2));

        // Contact and rate start intents instead of showing dialogs, so their data strings are
        // read from the activity's started intents.
        click(settings, R.string.pref_contact);
        assertEquals("mailto:support@example.com", shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, R.string.pref_rate_app);
        assertEquals(MARKET, shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /** Taps the preference's row in the settings list; answers the dialog it shows, or null. */
    private static AlertDialog click(SettingsActivity settings, int key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        int position = 0;
        // Scans the top-level preferences for the one whose key equals the string resource. A key
        // that is not on the screen runs past the last preference and throws, and a preference
        // without a key would throw on equals.
        while (!screen.getPreference(position).getKey().equals(settings.getString(key)))
            position++;
        int shown = ShadowDialog.getShownDialogs().size();
        ListView list = settings.getListView();
        // The position doubles as the row id, and getView builds a fresh row view to pass with the
        // click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return dialogs.size() > shown ? (AlertDialog) dialogs.get(dialogs.size() - 1) : null;
    }
}
