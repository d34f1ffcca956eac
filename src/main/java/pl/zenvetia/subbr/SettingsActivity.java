/*
 * Builds the settings screen from R.xml.preferences and adds the app version to the title and
 * changelog entries. It connects the changelog, licenses, contact and rate entries to dialogs or
 * VIEW intents. It fills the default format, default encoding and ANSI code page list preferences
 * with index strings as values, so a stored value is read back as an array position. Every change
 * listener rewrites the summary from the new value and returns true, so the change is stored.
 */
package pl.zenvetia.subbr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import pl.zenvetia.subbr.charset.LanguageCodePage;
import pl.zenvetia.subbr.subtitle.SubtitleFile;
import pl.zenvetia.subbr.subtitle.writer.SubtitleWriter;

public class SettingsActivity extends PreferenceActivity {

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);

    getListView().setCacheColorHint(getResources().getColor(R.color.window_background_color));

    // If the package info lookup fails, the version stays empty and the titles show only the name
    // or label.
    String thisVersion = "";
    try {
      thisVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (NullPointerException e1) {
      e1.printStackTrace();
    } catch (PackageManager.NameNotFoundException e1) {
      e1.printStackTrace();
    }

    final Preference appName = findPreference(getString(R.string.pref_app_name));
    if (appName != null) {
      appName.setTitle(getString(R.string.app_name) + " " + thisVersion);
      appName.setSummary(getString(R.string.author_name));
    }

    final Preference changelog = findPreference(getString(R.string.pref_changelog));
    if (changelog != null) {
      changelog.setSummary(getString(R.string.label_version) + " " + thisVersion);
      changelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
          ChangelogDialog.show(SettingsActivity.this);
          return true;
        }
      });
    }

    final Preference licenses = findPreference(getString(R.string.pref_licenses));
    if (licenses != null) {
      licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
          LicensesDialog.show(SettingsActivity.this);
          return true;
        }
      });
    }

    final Preference contact = findPreference(getString(R.string.pref_contact));
    if (contact != null) {
      contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
          try {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                             Uri.parse(getString(R.string.contact_developer_uri)));
            startActivity(intent);
          } catch (final ActivityNotFoundException e) {
            // A missing handler for the contact URI is only logged, and the click still counts as
            // handled.
            e.printStackTrace();
          }
          return true;
        }
      });
    }

    final Preference rateApp = findPreference(getString(R.string.pref_rate_app));
    if (rateApp != null) {
      rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
          try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_pro_uri)));
            startActivity(intent);
          } catch (final ActivityNotFoundException e) {
          }
          return true;
        }
      });
    }

    // One slot more than there are writers, for the leading "Auto" entry.
    final String[] saveFormatNames = new String[SubtitleFile.WRITERS.length + 1];
    final String[] saveFormatValues = new String[SubtitleFile.WRITERS.length + 1];
    fillFormats(saveFormatNames, saveFormatValues);

    final String[] encodingsArray = getResources().getStringArray(R.array.array_encodings);
    final String[] saveEncodingNames = new String[encodingsArray.length + 1];
    final String[] saveEncodingValues = new String[encodingsArray.length + 1];
    fillEncodings(encodingsArray, saveEncodingNames, saveEncodingValues);

    final ListPreference defaultSaveFormat = (ListPreference) findPreference(getString(R.string.pref_default_format));
    defaultSaveFormat.setEntries(saveFormatNames);
    defaultSaveFormat.setEntryValues(saveFormatValues);
    // The stored value is an index string, and since values equal positions it indexes the names
    // directly. For example, "2" shows saveFormatNames[2], which is WRITERS[1].
    defaultSaveFormat.setSummary(saveFormatNames[Integer.parseInt(defaultSaveFormat.getValue())]);
    defaultSaveFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // The summary is taken from newValue, because the preference still holds the old value
        // while this listener runs.
        final int index = Integer.parseInt((String)  newValue);
        preference.setSummary(saveFormatNames[index]);
        return true;
      }
    });

    final ListPreference defaultSaveEncoding = (ListPreference) findPreference(getString(R.string.pref_default_encoding));
    defaultSaveEncoding.setEntries(saveEncodingNames);
    defaultSaveEncoding.setEntryValues(saveEncodingValues);
    defaultSaveEncoding.setSummary(saveEncodingNames[Integer.parseInt(defaultSaveEncoding.getValue())]);
    defaultSaveEncoding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final int index = Integer.parseInt((String) newValue);
        preference.setSummary(saveEncodingNames[index]);
        return true;
      }
    });

    // Code page values are "0" to n-1 with no "Auto" entry. R.array.array_codepage_names must list
    // the same code pages in the same order as R.array.array_codepages, which
    // getDefaultCodePageIndex searches.
    final ListPreference ansiCodePage = (ListPreference) findPreference(getString(R.string.pref_ansi_codepage));
    final String[] codePageNames = getResources().getStringArray(R.array.array_codepage_names);
    final int numCodePages = codePageNames.length;
    final String[] codePageValues = new String[numCodePages];
    for (int i = 0; i < numCodePages; i++) {
      codePageValues[i] = Integer.toString(i);
    }
    ansiCodePage.setEntries(codePageNames);
    ansiCodePage.setEntryValues(codePageValues);
    final int currentCodePage = Integer.parseInt(ansiCodePage.getValue());
    // A negative stored index means no code page has been chosen yet. The one matching the system
    // charset is then stored and shown.
    if (currentCodePage < 0) {
      final int defaultCodePage = getDefaultCodePageIndex();
      ansiCodePage.setValue(Integer.toString(defaultCodePage));
      ansiCodePage.setSummary(codePageNames[defaultCodePage]);
    } else {
      ansiCodePage.setSummary(codePageNames[currentCodePage]);
    }
    ansiCodePage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final int index = Integer.parseInt((String) newValue);
        preference.setSummary(codePageNames[index]);
        return true;
      }
    });

    final EditTextPreference minSubtitleDuration = (EditTextPreference) findPreference(getString(R.string.pref_min_subtitle_duration));
    setSummaryTimeValue(minSubtitleDuration, minSubtitleDuration.getText());
    minSubtitleDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        setSummaryTimeValue(preference, (String) newValue);
        return true;
      }
    });

    final EditTextPreference minSubtitlesGap = (EditTextPreference) findPreference(getString(R.string.pref_gap_duration));
    setSummaryTimeValue(minSubtitlesGap, minSubtitlesGap.getText());
    minSubtitlesGap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        setSummaryTimeValue(preference, (String) newValue);
        return true;
      }
    });

    final EditTextPreference maxSingleLineDuration = (EditTextPreference) findPreference(getString(R.string.pref_singleline_duration));
    setSummaryTimeValue(maxSingleLineDuration, maxSingleLineDuration.getText());
    maxSingleLineDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        setSummaryTimeValue(preference, (String) newValue);
        return true;
      }
    });

    final EditTextPreference maxRestDuration = (EditTextPreference) findPreference(getString(R.string.pref_multiline_duration));
    setSummaryTimeValue(maxRestDuration, maxRestDuration.getText());
    maxRestDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        setSummaryTimeValue(preference, (String) newValue);
        return true;
      }
    });
  }

  /**
   * For example, "250" gives the summary "250 ms".
   */
  private void setSummaryTimeValue(final Preference preference, final String value) {
    preference.setSummary(value + " ms");
  }

  /**
   * Puts "Auto" with value "0" first, then each writer at position i with value "i". So a stored
   * value of k means WRITERS[k - 1], and 0 means automatic.
   */
  private void fillFormats(final String[] names, final String[] values) {
    names[0] = "Auto";
    values[0] = Integer.toString(0);

    int index = 1;
    for (final SubtitleWriter writer : SubtitleFile.WRITERS) {
      names[index] = writer.getName();
      values[index] = Integer.toString(index);
      ++index;
    }
  }

  /**
   * Uses the same layout as fillFormats: "Auto" at 0, then the encodings at positions 1 to n.
   */
  private void fillEncodings(final String[] source, final String[] names, final String[] values) {
    names[0] = "Auto";
    values[0] = Integer.toString(0);

    int index = 1;
    for (final String name : source) {
      names[index] = name;
      values[index] = Integer.toString(index);
      ++index;
    }
  }

  /**
   * Looks for LanguageCodePage's charset name in R.array.array_codepages, ignoring case, and
   * returns its position. If none matches, it falls back to the first code page.
   */
  private int getDefaultCodePageIndex() {
    final String charsetName = LanguageCodePage.getCharsetName().toLowerCase();
    final String[] codePages = getResources().getStringArray(R.array.array_codepages);

    for (int i = 0, numCodePages = codePages.length; i < numCodePages; i++) {
      if (codePages[i].toLowerCase().equals(charsetName)) {
        return i;
      }
    }

    return 0;
  }

}
