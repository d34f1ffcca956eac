/*
 * Shows a loaded subtitle file as an editable list and sends the editing operations through dialog
 * fragments and background tasks that report back to this fragment. onCreateView either restores
 * the subtitle file, selection and frame rates from the saved Bundle or loads the file; when the
 * file reports invalidated times, it takes a frame rate from a matching video file or asks for one
 * in a dialog. Menu choices open dialogs targeted at this fragment. Their result methods either
 * change the shared SubtitleFile directly or start tasks inside a TaskDialogFragment, and the task
 * success methods swap in results, refresh the adapter and set mModified. A long press or menu
 * item starts a support action mode for multi-selection, which greys out the main menu until it is
 * destroyed, and unsaved changes make onBackPressed ask whether to save, with mCloseAfterSave
 * carrying that answer until the save task reports.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import pl.zenvetia.subbr.charset.LanguageCodePage;
import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.SubtitleFile;
import pl.zenvetia.subbr.subtitle.TimeSpan;
import pl.zenvetia.subbr.subtitle.writer.SubtitleWriter;
import pl.zenvetia.subbr.utils.PathUtils;
import pl.zenvetia.subbr.utils.SparseBooleanArrayParcelable;
import pl.zenvetia.subbr.videoheader.VideoHeader;

/**
 * Implements the codepage and time-adjust callback interfaces so those dialogs can hand their
 * results straight to this fragment. The boolean from onBackPressed tells whether the press was
 * taken over by the save prompt.
 */
public class SubtitleListFragment extends BackPressableFragment
    implements CodepageSelectableFragment, TimeAdjustableDialogFragment {

    /**
     * Keys under which onSaveInstanceState stores state and onCreateView reads it back; renaming
     * one silently drops that value on restore, leaving the Bundle defaults of null, 0.0 or false.
     */
    private static final String SAVED_STATE_SUBTITLE_FILE = "subtitle";
    private static final String SAVED_STATE_SELECTED_IDS = "selected_ids";
    private static final String SAVED_STATE_SOURCE_FILE_PATH = "source_file_path";
    private static final String SAVED_STATE_SELECTED_FRAME_RATE = "selected_frame_rate";
    private static final String SAVED_STATE_PREFERRED_FRAME_RATE = "preferred_frame_rate";
    private static final String SAVED_STATE_MODIFIED = "modified";
    private static final String SAVED_STATE_CLOSE_AFTER_SAVE = "close_after_save";
    private static final String SAVED_STATE_SELECT_MODE = "select_mode";

    /**
     * Non-null exactly while selection mode runs; the list click handlers use it to choose between
     * toggling a row and opening the edit dialog, and its presence is saved as the select-mode
     * flag.
     */
    private ActionMode mActionMode;
    /**
     * At most one of these two is set by startSelectActionMode, depending on whether the custom
     * view has a spinner; setActionTitle checks the spinner adapter first, and
     * stopSelectActionMode clears both.
     */
    private TextView mActionModeSelectedTextView;
    private SpinnerAdapterActionMode mActionModeSpinnerAdapter;
    private ListView mListView;
    /**
     * The file whose subtitle list the adapter shows and the sync and speed methods edit in place;
     * tasks are handed that same list or file and their results replace it.
     */
    private SubtitleFile mSubtitleFile;
    /**
     * Plain filesystem path derived through Uri.getPath; used for the title, the save directory
     * and the search for a video file with the same base name.
     */
    private String mSourceFilePath;
    /**
     * Frame rate the times were validated with, or the destination of the last speed change; 0.0
     * until one is chosen, and passed to the save and speed dialogs as the source rate.
     */
    private double mSelectedFrameRate;
    /**
     * Frame rate read from a matching video file header; stays 0.0 while none was found, which
     * makes the save and speed dialogs retry the lookup.
     */
    private double mPreferredFrameRate;
    /**
     * Set by every editing path and cleared only by a successful save or by answering no in the
     * back prompt; it decides whether onBackPressed intercepts.
     */
    private boolean mModified;
    /**
     * True only between choosing yes in the back prompt and the end of the resulting save; success
     * then leaves the screen, while a failed or cancelled save clears it.
     */
    private boolean mCloseAfterSave;
    /**
     * Kept from onCreateOptionsMenu so enableOptionsMenu can grey items out later; null until the
     * menu is created, in which case enabling is skipped.
     */
    private Menu mMainMenu;

    public SubtitleListFragment() {
    }

    public void setSourceFile(String sourceFilePath, SubtitleFile subtitleFile) {
        mSourceFilePath = Uri.parse(sourceFilePath).getPath();
        mSubtitleFile = subtitleFile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.subtitle_list_fragment, container, false);
        if (view != null) {
            mListView = (ListView)view.findViewById(R.id.subtitle_list_view);
            // The adapter must exist before the state code below calls getListAdapter; if
            // inflation returned null, every adapter step is skipped and only the fields are
            // restored.
            buildListView();
        }

        // Selection mode is restarted only at the end, once subtitles and restored selection are
        // in the adapter, so the counts it shows are right.
        boolean startActionMode = false;
        SubtitleListAdapter adapter = getListAdapter();
        if (savedInstanceState != null) {
            mSourceFilePath = savedInstanceState.getString(SAVED_STATE_SOURCE_FILE_PATH);
            mPreferredFrameRate = savedInstanceState.getDouble(SAVED_STATE_PREFERRED_FRAME_RATE);
            mSelectedFrameRate = savedInstanceState.getDouble(SAVED_STATE_SELECTED_FRAME_RATE);
            mModified = savedInstanceState.getBoolean(SAVED_STATE_MODIFIED);
            mCloseAfterSave = savedInstanceState.getBoolean(SAVED_STATE_CLOSE_AFTER_SAVE);
            startActionMode = savedInstanceState.getBoolean(SAVED_STATE_SELECT_MODE);
            // The selection key is present only when the adapter returned a selection at save
            // time.
            if (savedInstanceState.containsKey(SAVED_STATE_SELECTED_IDS)) {
                // A selection that cannot be unparcelled is logged and dropped; the rest of the
                // state is still restored.
                try {
                    SparseBooleanArray selectedPositions =
                        (SparseBooleanArray)savedInstanceState.getParcelable(SAVED_STATE_SELECTED_IDS);
                    if (selectedPositions != null && adapter != null) {
                        adapter.selectAll(selectedPositions);
                    }
                }
                catch (BadParcelableException e) {
                    e.printStackTrace();
                }
            }
            // The restored file already went through frame-rate validation before it was saved, so
            // this path shows no frame-rate prompt and no load toast.
            mSubtitleFile = (SubtitleFile)savedInstanceState.getSerializable(SAVED_STATE_SUBTITLE_FILE);
            if (mSubtitleFile != null && adapter != null) {
                adapter.setSubtitles(mSubtitleFile.getSubtitles());
            }
        }
        else {
            // A fresh start parses the file here only when setSourceFile did not already supply a
            // parsed one; fromFile may return null, which leaves the list empty.
            if (mSubtitleFile == null) {
                mSubtitleFile = SubtitleFile.fromFile(getActivity(), mSourceFilePath, null, true);
            }
            if (mSubtitleFile != null) {
                if (adapter != null) {
                    adapter.setSubtitles(mSubtitleFile.getSubtitles());
                }
                // Invalidated times need a frame rate before use. A video next to the subtitle
                // provides one automatically when the detect preference (default true) allows;
                // otherwise the dialog asks and onFrameRatePositiveResult completes the load.
                if (mSubtitleFile.hasInvalidatedTimes()) {
                    VideoHeader videoHeader = findVideoHeaderForSubtitle();
                    if (videoHeader != null) {
                        // Recorded even when detection is off, so the save and speed dialogs can
                        // offer the video's rate later.
                        mPreferredFrameRate = videoHeader.getFrameRate();
                    }
                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    boolean detectFramerate = defaultPrefs.getBoolean(getString(R.string.pref_detect_framerate), true);
                    if (videoHeader != null & detectFramerate) {
                        mSelectedFrameRate = videoHeader.getFrameRate();
                        // validateTimes runs before calculateMissingEndTimes, the same order
                        // onFrameRatePositiveResult uses.
                        mSubtitleFile.validateTimes(mSelectedFrameRate);
                        mSubtitleFile.calculateMissingEndTimes(getActivity());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        makeSuccessfullLoadToast();
                    }
                    else {
                        // The load toast is deferred to the dialog's answer; cancelling goes to
                        // onFrameRateNegativeResult, which leaves the screen.
                        showFrameRateDialog(videoHeader);
                    }
                }
                else {
                    // Times are already usable, so only missing end times are filled in before
                    // reporting the count.
                    mSubtitleFile.calculateMissingEndTimes(getActivity());
                    makeSuccessfullLoadToast();
                }
            }
        }

        if (view != null) {
            TextView filePathTextView = (TextView)view.findViewById(R.id.file_path_text);
            // The path label stays empty when no source path is known, for example after restoring
            // a Bundle without one.
            if (filePathTextView != null && mSourceFilePath != null) {
                filePathTextView.setText(FileListProvider.getFriendlyPathName(getActivity(),
                        mSourceFilePath));
            }
        }

        if (startActionMode) {
            // Re-enters selection mode after recreation when it was active at save time.
            startSelectActionMode();
        }

        return view;
    }

    /**
     * Returns null before onCreateView assigns mListView or when inflation failed; every caller
     * checks for null.
     */
    private SubtitleListAdapter getListAdapter() {
        return (mListView != null) ? (SubtitleListAdapter)mListView.getAdapter() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole SubtitleFile goes into the Bundle as a Serializable, so unsaved edits survive
        // recreation without rereading the file.
        outState.putSerializable(SAVED_STATE_SUBTITLE_FILE, mSubtitleFile);
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            SparseBooleanArray selectedIds = adapter.getSelectedPositions();
            if (selectedIds != null) {
                // Wrapped so the SparseBooleanArray selection can be stored as a Parcelable.
                outState.putParcelable(SAVED_STATE_SELECTED_IDS,
                        new SparseBooleanArrayParcelable(selectedIds));
            }
        }
        outState.putString(SAVED_STATE_SOURCE_FILE_PATH, mSourceFilePath);
        outState.putDouble(SAVED_STATE_PREFERRED_FRAME_RATE, mPreferredFrameRate);
        outState.putDouble(SAVED_STATE_SELECTED_FRAME_RATE, mSelectedFrameRate);
        outState.putBoolean(SAVED_STATE_MODIFIED, mModified);
        outState.putBoolean(SAVED_STATE_CLOSE_AFTER_SAVE, mCloseAfterSave);
        // Select mode is saved as whether an action mode is currently active.
        outState.putBoolean(SAVED_STATE_SELECT_MODE, (mActionMode != null));
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Only unsaved changes take over the press; returning false leaves back handling to the
        // caller.
        if (mModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(PathUtils.getFileName(mSourceFilePath))
                .setMessage(R.string.msg_save_changes)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Yes: sets mCloseAfterSave so a successful save leaves the screen;
                        // cancelling the save dialog clears it again in
                        // onSaveDialogNegativeResult.
                        mCloseAfterSave = true;
                        showSaveDialog();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel keeps both the screen and the unsaved changes.
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Clearing mModified before re-issuing the back press makes this method
                        // return false the next time it is asked, so the press goes through
                        // instead of reopening the prompt.
                        mModified = false;
                        getActivity().onBackPressed();
                    }
                })
                ;
            builder.show();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from being added twice when the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.subtitle_list_main_menu, menu);
        // 2 is the pro build
        if (Build.getBuild(getActivity()) == 2) {
            MenuItem becomeProItem = menu.findItem(R.id.menu_item_become_pro);
            if (becomeProItem != null) {
                becomeProItem.setVisible(false);
            }
        }
        // UTF-8 files start with the codepage item greyed out, the same rule enableOptionsMenu
        // applies when it re-enables the menu.
        if (isUtf8File() && menu != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_codepage);
            if (menuItem != null) {
                enableMenuItem(menuItem, false);
            }
        }
        // Stored so selection mode can grey out and restore these items later.
        mMainMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids return false so other handlers still receive them.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.menu_item_select_mode) {
            startSelectActionMode();
        } else if (id == R.id.menu_item_save_subtitles) {
            showSaveDialog();
        } else if (id == R.id.menu_item_adjust_sync) {
            showAdjustSyncDialog();
        } else if (id == R.id.menu_item_change_speed) {
            showChangeSpeedDialog();
        } else if (id == R.id.menu_item_fix_subtitles) {
            // 1 is the free build
            if (Build.getBuild(getActivity()) == 1) {
                showProOnlyDialog();
            }
            else {
                showFixSubtitlesDialog();
            }
        } else if (id == R.id.menu_item_codepage) {
            showEncodingDialog();
        } else if (id == R.id.menu_item_preferences) {
            showPreferencesActivity();
        } else if (id == R.id.menu_item_become_pro) {
            // Opens the store link; when no app can handle ACTION_VIEW the exception is logged,
            // and the click is reported with the "remove_ads_menu" label only after the activity
            // started.
            try {
                Uri uri = Uri.parse(getString(R.string.market_pro_uri));
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(marketIntent);
                Analytics.notifyButtonClicked(getActivity(), "remove_ads_menu", null);
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * One adapter is created per view; both listeners capture that instance instead of looking it
     * up again.
     */
    private void buildListView() {
        if (mListView != null) {
            final SubtitleListAdapter adapter = new SubtitleListAdapter(getActivity());
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // In selection mode a tap toggles the row and refreshes the count and action
                    // menu; otherwise it opens the edit dialog, whose result arrives in
                    // onSubtitleDialogPositiveResult.
                    if (mActionMode != null) {
                        adapter.toggleSelection(position);
                        setActionTitle(mActionMode);
                    }
                    else {
                        Subtitle subtitle = adapter.getItem(position);
                        showSubtitleEditDialog(position, subtitle);
                    }
                }
            });
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Selection mode is started before toggling, so the long-pressed row becomes
                    // the first selected one; returning true consumes the long press.
                    if (mActionMode == null) {
                        startSelectActionMode();
                        adapter.toggleSelection(position);
                        setActionTitle(mActionMode);
                    }
                    else {
                        adapter.toggleSelection(position);
                        setActionTitle(mActionMode);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Completes the load deferred to showFrameRateDialog with the same steps as automatic
     * detection; mModified is left alone because loading is not an edit.
     */
    public void onFrameRatePositiveResult(double frameRate) {
        if (mSubtitleFile != null) {
            mSelectedFrameRate = frameRate;
            mSubtitleFile.validateTimes(frameRate);
            mSubtitleFile.calculateMissingEndTimes(getActivity());
            SubtitleListAdapter adapter = getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            makeSuccessfullLoadToast();
        }
    }

    /**
     * Without a frame rate the file cannot be shown, so the screen is left; mModified is still
     * false here, so this fragment's back handling does not intercept.
     */
    public void onFrameRateNegativeResult() {
        makeCanceledLoadToast();
        getActivity().onBackPressed();
    }

    /**
     * The file is written into the source file's directory under the name chosen in the dialog,
     * with the chosen writer, charset and frame rate; auto-backup follows the preference, default
     * true. The task dialog targets this fragment, where onSaveSubtitlesTaskSucceeded and
     * onSaveSubtitleTaskFailed handle the outcome.
     */
    public void onSaveDialogPositiveResult(String fileName, SubtitleWriter subtitleWriter,
                                           double frameRate, Charset charset) {
        if (mSubtitleFile != null) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean enableBackup = defaultPrefs.getBoolean(getString(R.string.pref_auto_backup), true);
            SaveSubtitlesTask saveTask = new SaveSubtitlesTask(getActivity());
            saveTask.setAutoBackup(enableBackup);
            saveTask.setFilePath(PathUtils.getDirectoryPath(mSourceFilePath) +
                    "/" + fileName);
            saveTask.setSubtitles(mSubtitleFile.getSubtitles());
            saveTask.setCharset(charset);
            saveTask.setFrameRate(frameRate);
            saveTask.setWriter(subtitleWriter);

            TaskDialogFragment saveTaskFragment = new TaskDialogFragment();
            saveTaskFragment.setTargetFragment(this, 0);
            saveTaskFragment.setTask(saveTask);
            saveTaskFragment.setMessage(getString(R.string.msg_saving_subtitles));
            saveTaskFragment.show(getFragmentManager(), "WriterTaskFragment");
        }
    }

    /**
     * A cancelled save ends any pending close, so a later save started from the menu does not
     * leave the screen.
     */
    public void onSaveDialogNegativeResult() {
        mCloseAfterSave = false;
    }

    /**
     * Scales every time by current/destination; going from 25 to 23.976 gives a ratio of about
     * 1.0427, so a start of 60000 ms becomes about 62563 ms. The zero checks avoid dividing by
     * zero and collapsing every time to zero.
     */
    public void onChangeSpeedDialogPositiveResult(double currentFrameRate, double destinationFrameRate) {
        if (mSubtitleFile != null && currentFrameRate != 0.0 && destinationFrameRate != 0.0) {
            double ratio = currentFrameRate / destinationFrameRate;
            for (Subtitle subtitle : mSubtitleFile.getSubtitles()) {
                TimeSpan start = subtitle.getStart();
                if (start != null) {
                    double newStartMillis = start.getTotalMilliseconds();
                    newStartMillis *= ratio;
                    // Each time is replaced by a new TimeSpan, unlike onAdjustTime, which mutates
                    // the existing objects.
                    subtitle.setStart(TimeSpan.fromMilliseconds(newStartMillis));
                }
                TimeSpan end = subtitle.getEnd();
                if (end != null) {
                    double newEndMillis = end.getTotalMilliseconds();
                    newEndMillis *= ratio;
                    subtitle.setEnd(TimeSpan.fromMilliseconds(newEndMillis));
                }
            }
            SubtitleListAdapter adapter = getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The destination becomes the source rate for the next speed change or save.
            mSelectedFrameRate = destinationFrameRate;
            mModified = true;
        }
    }

    @Override
    public void onAdjustTime(int sign, int min, int sec, int msec) {
        if (mSubtitleFile != null) {
            double millis =
                TimeSpan.fromTime(sign, 0, min, sec, msec).getTotalMilliseconds();
            for (Subtitle subtitle : mSubtitleFile.getSubtitles()) {
                TimeSpan startTime = subtitle.getStart();
                TimeSpan endTime = subtitle.getEnd();
                if (startTime != null) {
                    startTime.addMilliseconds(millis);
                }
                if (endTime != null) {
                    endTime.addMilliseconds(millis);
                }
            }
            SubtitleListAdapter adapter = getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            mModified = true;
        }
    }

    /**
     * FixSubtitlesTask receives the current list and the dialog's option flags; its new list comes
     * back in onFixSubtitlesTaskSucceeded.
     */
    public void onFixSubtitlesDialogPositiveResult(boolean[] options) {
        if (mSubtitleFile != null) {
            FixSubtitlesTask task = new FixSubtitlesTask(getActivity());
            task.setSubtitles(mSubtitleFile.getSubtitles());
            task.setOptions(options);

            TaskDialogFragment taskFragment = new TaskDialogFragment();
            taskFragment.setTargetFragment(this, 0);
            taskFragment.setTask(task);
            taskFragment.setMessage(getString(R.string.msg_fixing_subtitles));
            taskFragment.show(getFragmentManager(), "FixSubtitlesTaskFragment");
        }
    }

    /**
     * The count is read before deletion so the toast reports how many rows were removed.
     */
    public void onDeleteSubtitlesDialogPositiveResult() {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            int selectedCount = adapter.getSelectedCount();
            adapter.deleteSelected();
            if (mActionModeSpinnerAdapter != null) {
                // The spinner's maximum follows the new row count, so select-all comparisons stay
                // correct.
                mActionModeSpinnerAdapter.setMaxValue(adapter.getCount());
            }
            String msg = getString(R.string.msg_deleted_subtitles) + " : " +
                    Integer.toString(selectedCount);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
        // The title is refreshed before finish; finishing ends in stopSelectActionMode through
        // onDestroyActionMode. mModified is set even when no adapter was available.
        if (mActionMode != null) {
            setActionTitle(mActionMode);
            mActionMode.finish();
        }
        mModified = true;
    }

    /**
     * Colors only the selected subtitles; onTextStylingTaskSucceeded refreshes the list
     * afterwards.
     */
    public void onColorPickerDialogPositiveResult(int color) {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            TextStylingTask task = new TextStylingTask(getActivity());
            task.setAction(TextStylingTask.ACTION_COLOR);
            task.setColor(color);
            task.setSubtitles(adapter.getSelected());

            TaskDialogFragment taskFragment = new TaskDialogFragment();
            taskFragment.setTargetFragment(this, 0);
            taskFragment.setTask(task);
            taskFragment.setMessage(getString(R.string.msg_working));
            taskFragment.show(getFragmentManager(), "TextStylingTaskFragment");
        }
    }

    /**
     * Replaces the entry at the edited position in the file's list, then has the adapter redraw.
     */
    public void onSubtitleDialogPositiveResult(int position, Subtitle subtitle) {
        if (mSubtitleFile != null) {
            mSubtitleFile.getSubtitles().set(position, subtitle);
        }
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        mModified = true;
    }

    /**
     * Looks in the subtitle's directory for files with a video extension and the same base name,
     * compared case-insensitively, and returns the first header VideoHeader.fromFile can read. For
     * example, "Movie.SRT" matches "movie.avi" when "avi" is in VIDEO_EXTENSIONS. listFiles order
     * is unspecified, so which of several matches wins is not fixed.
     */
    private VideoHeader findVideoHeaderForSubtitle() {
        if (mSourceFilePath == null) {
            return null;
        }
        File sourceFile = new File(mSourceFilePath);
        // getAbsoluteFile gives a relative path a parent directory to scan.
        File rootDir = sourceFile.getAbsoluteFile().getParentFile();

        // Lowercased once here so the filter's comparisons ignore case.
        final String subtitleFileNameWithExt = PathUtils.getFileName(mSourceFilePath).toLowerCase();
        final String subtitleFileNameWithoutExt =
                PathUtils.getFileNameWithoutExtension(subtitleFileNameWithExt);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                boolean ok = false;
                filename = filename.toLowerCase();
                // The subtitle file itself is excluded even when its own extension appears in the
                // video list.
                if (!filename.equals(subtitleFileNameWithExt)) {
                    String videoFileExtension = PathUtils.getExtension(filename).toLowerCase();
                    if (FileListProvider.VIDEO_EXTENSIONS.contains(videoFileExtension)) {
                        if (subtitleFileNameWithoutExt.equals(
                                PathUtils.getFileNameWithoutExtension(filename))) {
                            ok = true;
                        }
                    }
                }
                return ok;
            }
        };

        File [] files = rootDir.listFiles(filter);
        // listFiles returns null when the directory cannot be read; that case and no match both
        // mean no header.
        if (files == null || files.length == 0) {
            return null;
        }

        // Files whose header cannot be parsed are skipped in favour of the next match.
        for (File f : files) {
            VideoHeader header = VideoHeader.fromFile(f.getAbsolutePath());
            if (header != null) {
                return header;
            }
        }

        return null;
    }

    private void showSubtitleEditDialog(int position, Subtitle subtitle) {
        SubtitleEditDialogFragment subtitleEditDialog = new SubtitleEditDialogFragment();
        subtitleEditDialog.setSubtitle(position, subtitle);
        subtitleEditDialog.setTargetFragment(this, 0);
        subtitleEditDialog.show(getFragmentManager(), "SubtitleEditDialogFragment");
    }

    /**
     * The preferred rate is pre-filled only when a video file was found.
     */
    private void showFrameRateDialog(VideoHeader videoHeader) {
        FramerateDialogFragment frameRateDialog = new FramerateDialogFragment();
        frameRateDialog.setTargetFragment(this, 0);
        if (videoHeader != null) {
            frameRateDialog.setPreferredFrameRate(videoHeader.getFrameRate());
        }
        frameRateDialog.show(getFragmentManager(), "FramerateDialogFragment");
    }

    private void showAdjustSyncDialog() {
        AdjustSyncDialogFragment adjustSyncDialog = new AdjustSyncDialogFragment();
        adjustSyncDialog.setTargetFragment(this, 0);
        adjustSyncDialog.show(getFragmentManager(), "AdjustSyncDialogFragment");
    }

    /**
     * The video lookup is retried only while no preferred rate is known; once found it is reused.
     * The source rate is the one chosen at load time or by the last speed change.
     */
    private void showChangeSpeedDialog() {
        if (mPreferredFrameRate == 0.0) {
            VideoHeader videoHeader = findVideoHeaderForSubtitle();
            if (videoHeader != null) {
                mPreferredFrameRate = videoHeader.getFrameRate();
            }
        }

        ChangeSpeedDialogFragment changeSpeedDialog = new ChangeSpeedDialogFragment();
        changeSpeedDialog.setTargetFragment(this, 0);
        changeSpeedDialog.setPreferredFrameRate(mPreferredFrameRate);
        changeSpeedDialog.setSourceFrameRate(mSelectedFrameRate);
        changeSpeedDialog.show(getFragmentManager(), "ChangeSpeedDialogFragment");
    }

    private void showFixSubtitlesDialog() {
        FixSubtitlesDialogFragment fixSubtitlesDialog = new FixSubtitlesDialogFragment();
        fixSubtitlesDialog.setTargetFragment(this, 0);
        fixSubtitlesDialog.show(getFragmentManager(), "FixSubtitlesDialogFragment");
    }

    /**
     * Nothing can be saved without a loaded file.
     */
    private void showSaveDialog() {
        if (mSubtitleFile == null) {
            return;
        }
        if (mPreferredFrameRate == 0.0) {
            VideoHeader videoHeader = findVideoHeaderForSubtitle();
            if (videoHeader != null) {
                mPreferredFrameRate = videoHeader.getFrameRate();
            }
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String strDefaultFormat = defaultPrefs.getString(getString(R.string.pref_default_format), "0");
        String strDefaultEncoding =
                defaultPrefs.getString(getString(R.string.pref_default_encoding), "0");

        // The preference holds a 1-based index where "0" means keep the file's own format;
        // subtracting 1 turns "0" into -1, which falls back to getFormatIndex, while "3" selects
        // format 2. A non-numeric value makes parseInt throw.
        int defaultFormat = Integer.parseInt(strDefaultFormat) - 1;
        if (defaultFormat < 0) {
            defaultFormat = mSubtitleFile.getFormatIndex();
        }
        // Encoding uses the same shift: "0" gives -1 and keeps the file's charset; "1" gives 0,
        // which keeps the file's charset unless it is UTF-8, then uses LanguageCodePage's user
        // charset; "2" gives 1 and forces UTF-8.
        int defaultEncoding = Integer.parseInt(strDefaultEncoding) - 1;
        Charset defaultCharset;
        switch (defaultEncoding) {
            case 0:
                if (mSubtitleFile.getCharset().equals(Charset.forName("UTF-8"))) {
                    defaultCharset = LanguageCodePage.getUserCharset(getActivity());
                } else {
                    defaultCharset = mSubtitleFile.getCharset();
                }
                break;
            case 1:
                defaultCharset = Charset.forName("UTF-8");
                break;
            default:
                defaultCharset = mSubtitleFile.getCharset();
                break;
        }

        SaveDialogFragment saveDialog = new SaveDialogFragment();
        saveDialog.setTargetFragment(this, 0);
        // The suggested name has no extension.
        saveDialog.setFileName(PathUtils.getFileNameWithoutExtension(mSourceFilePath));
        saveDialog.setCharset(defaultCharset);
        saveDialog.setFormat(defaultFormat);
        saveDialog.setPreferredFrameRate(mPreferredFrameRate);
        saveDialog.setSourceFrameRate(mSelectedFrameRate);
        saveDialog.show(getFragmentManager(), "SaveDialogFragment");
    }

    /**
     * The dialog starts on the file's current charset; the chosen entry comes back in
     * onCodepageSelected.
     */
    private void showEncodingDialog() {
        if (mSubtitleFile == null) {
            return;
        }

        CodepageDialogFragment codepageDialog = new CodepageDialogFragment();
        codepageDialog.setCharset(mSubtitleFile.getCharset());
        codepageDialog.setTargetFragment(this, 0);
        codepageDialog.show(getFragmentManager(), "CodepageDialogFragment");
    }

    private void showPreferencesActivity() {
        // A missing settings activity is logged instead of crashing the fragment.
        try {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires the host to be a SubbrActivity for the cast. mModified is cleared before any back
     * press so the prompt does not reappear, and onSubtitleSaved is called even after the back
     * press when a close was pending.
     */
    public void onSaveSubtitlesTaskSucceeded(String path) {
        SubbrActivity activity = (SubbrActivity)getActivity();
        String toastText = getString(R.string.msg_save_succeeded);
        toastText += " \"" + path + "\"";
        Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();

        mModified = false;
        if (mCloseAfterSave) {
            mCloseAfterSave = false;
            if (activity != null) {
                activity.onBackPressed();
            }
        }
        if (activity != null) {
            activity.onSubtitleSaved();
        }
    }

    /**
     * mModified stays set, so the changes still count as unsaved, and a pending close is dropped.
     */
    public void onSaveSubtitleTaskFailed() {
        Toast.makeText(getActivity(), R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
        mCloseAfterSave = false;
    }

    /**
     * Both the file and the adapter receive the new list so they keep showing the same data.
     */
    public void onFixSubtitlesTaskSucceeded(List<Subtitle> newSubtitles, int fixedCount, int deletedCount) {
        if (mSubtitleFile != null) {
            String msg = getString(R.string.msg_fixed_subtitles) + " : " +
                    Integer.toString(fixedCount) + "\n";
            msg += getString(R.string.msg_deleted_subtitles) + " : " +
                    Integer.toString(deletedCount);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            mSubtitleFile.setSubtitles(newSubtitles);
            SubtitleListAdapter adapter = getListAdapter();
            if (adapter != null) {
                adapter.setSubtitles(newSubtitles);
            }
            mModified = true;
        }
    }

    public void onFixSubtitlesTaskFailed() {
        Toast.makeText(getActivity(), R.string.msg_fix_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The whole file is replaced by the re-decoded one and the adapter rebound to its list; a null
     * file leaves the list empty.
     */
    public void onChangeEncodingTaskSucceeded(SubtitleFile newSubtitleFile) {
        String msg = getString(R.string.msg_changed_encoding);
        msg += " " + newSubtitleFile.getCharset().name();
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        mSubtitleFile = newSubtitleFile;
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.setSubtitles(mSubtitleFile != null ? mSubtitleFile.getSubtitles() : null);
        }
        mModified = true;
    }

    /**
     * Styling changes the subtitle objects in place, so a redraw is enough.
     */
    public void onTextStylingTaskSucceeded() {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        mModified = true;
    }

    /**
     * Preselects the color most common among the selected subtitles. With colors A, A, B, A wins
     * with 2; ties go to the lowest int key because SparseIntArray iterates keys in ascending
     * order and only a strictly larger count replaces the winner. No selection or no adapter
     * leaves Color.WHITE.
     */
    private void textStyleColor() {
        if (mSubtitleFile == null) {
            return;
        }

        int mostUsedColor = Color.WHITE;
        int maximumCount = 0;
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            SparseIntArray colorMap = new SparseIntArray();
            Collection<Subtitle> subtitles = adapter.getSelected();
            for (Subtitle s : subtitles) {
                int color = s.getColor();
                // A color seen for the first time starts at 1; later ones increment its count.
                if (colorMap.indexOfKey(color) >= 0) {
                    colorMap.put(color, colorMap.get(color) + 1);
                }
                else {
                    colorMap.put(color, 1);
                }
            }
            for (int i = 0; i < colorMap.size(); ++i) {
                int count = colorMap.valueAt(i);
                if (count > maximumCount) {
                    maximumCount = count;
                    mostUsedColor = colorMap.keyAt(i);
                }
            }
        }

        ColorPickerDialogFragment colorPickerDialog = new ColorPickerDialogFragment();
        colorPickerDialog.setColor(mostUsedColor);
        colorPickerDialog.setTargetFragment(this, 0);
        colorPickerDialog.show(getFragmentManager(), "ColorPickerDialogFragment");
    }

    /**
     * Bolds the selected subtitles in a TextStylingTask; onTextStylingTaskSucceeded refreshes the
     * list.
     */
    private void textStyleBold() {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            TextStylingTask task = new TextStylingTask(getActivity());
            task.setAction(TextStylingTask.ACTION_BOLD);
            task.setSubtitles(adapter.getSelected());

            TaskDialogFragment taskFragment = new TaskDialogFragment();
            taskFragment.setTargetFragment(this, 0);
            taskFragment.setTask(task);
            taskFragment.setMessage(getString(R.string.msg_working));
            taskFragment.show(getFragmentManager(), "TextStylingTaskFragment");
        }
    }

    /**
     * Italicises the selected subtitles; the dialog tag is shared with the other styling actions.
     */
    private void textStyleItalic() {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            TextStylingTask task = new TextStylingTask(getActivity());
            task.setAction(TextStylingTask.ACTION_ITALIC);
            task.setSubtitles(adapter.getSelected());

            TaskDialogFragment taskFragment = new TaskDialogFragment();
            taskFragment.setTargetFragment(this, 0);
            taskFragment.setTask(task);
            taskFragment.setMessage(getString(R.string.msg_working));
            taskFragment.show(getFragmentManager(), "TextStylingTaskFragment");
        }
    }

    /**
     * Underlines the selected subtitles through the same task flow as the other styles.
     */
    private void textStyleUnderline() {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            TextStylingTask task = new TextStylingTask(getActivity());
            task.setAction(TextStylingTask.ACTION_UNDERLINE);
            task.setSubtitles(adapter.getSelected());

            TaskDialogFragment taskFragment = new TaskDialogFragment();
            taskFragment.setTargetFragment(this, 0);
            taskFragment.setTask(task);
            taskFragment.setMessage(getString(R.string.msg_working));
            taskFragment.show(getFragmentManager(), "TextStylingTaskFragment");
        }
    }

    /**
     * ACTION_REMOVE, reached from the default text style item, is applied to the selected
     * subtitles.
     */
    private void textStyleRemove() {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            TextStylingTask task = new TextStylingTask(getActivity());
            task.setAction(TextStylingTask.ACTION_REMOVE);
            task.setSubtitles(adapter.getSelected());

            TaskDialogFragment taskFragment = new TaskDialogFragment();
            taskFragment.setTargetFragment(this, 0);
            taskFragment.setTask(task);
            taskFragment.setMessage(getString(R.string.msg_working));
            taskFragment.show(getFragmentManager(), "TextStylingTaskFragment");
        }
    }

    /**
     * Needs an ActionBarActivity host for the cast. The custom view uses a spinner when it has one
     * and a plain count label otherwise; the list switches to multiple choice and the main menu
     * items are greyed out until stopSelectActionMode.
     */
    private void startSelectActionMode() {
        ActionBarActivity activity = (ActionBarActivity)getActivity();
        mActionMode = activity.startSupportActionMode(new ActionModeCallback());
        if (mActionMode != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.action_custom_view, null);
            if (view != null) {
                final SubtitleListAdapter adapter = getListAdapter();
                mActionMode.setCustomView(view);
                Spinner spinner = (Spinner)view.findViewById(R.id.action_selected_spinner);
                if (spinner != null) {
                    mActionModeSpinnerAdapter = new SpinnerAdapterActionMode(getActivity());
                    // The spinner is seeded with the current selected and total counts, which
                    // matters when a restored selection already exists.
                    mActionModeSpinnerAdapter.setValue((adapter != null ? adapter.getSelectedCount() : 0));
                    mActionModeSpinnerAdapter.setMaxValue((adapter != null ? adapter.getCount() : 0));
                    spinner.setAdapter(mActionModeSpinnerAdapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Entry id 0 does nothing; any other entry toggles between selecting
                            // all rows and clearing the selection.
                            if (id == 0) {
                                return;
                            }
                            SubtitleListAdapter listAdapter = getListAdapter();
                            if (listAdapter != null && listAdapter.getSelectedCount() < listAdapter.getCount()) {
                                listAdapter.selectAll();
                            }
                            else if (listAdapter != null) {
                                listAdapter.removeSelection();
                            }
                            setActionTitle(mActionMode);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                else {
                    mActionModeSelectedTextView = (TextView)view.findViewById(R.id.action_selected_text);
                    // The label variant needs an explicit refresh here because its text view was
                    // not yet set when onCreateActionMode ran.
                    setActionTitle(mActionMode);
                }
            }
        }

        if (mListView != null) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        enableOptionsMenu(false);
    }

    /**
     * Reached only from onDestroyActionMode. It clears the selection and the action-mode fields so
     * taps open the editor again, then restores single choice and the main menu.
     */
    private void stopSelectActionMode() {
        Menu menu = mActionMode.getMenu();
        if (menu != null) {
            enableMenuItem(menu.findItem(R.id.menu_item_text_style), true);
        }
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.removeSelection();
        }

        mActionMode = null;
        mActionModeSpinnerAdapter = null;
        mActionModeSelectedTextView = null;

        if (mListView != null) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        enableOptionsMenu(true);
    }

    /**
     * False when no file is loaded, which leaves the codepage item enabled.
     */
    private boolean isUtf8File() {
        return mSubtitleFile != null && mSubtitleFile.getCharset().equals(Charset.forName("UTF-8"));
    }

    /**
     * The codepage item stays disabled for UTF-8 files even when enabling; the save and
     * select-mode items are never touched.
     */
    private void enableOptionsMenu(boolean enable) {
        if (mMainMenu != null) {
            enableMenuItem(mMainMenu.findItem(R.id.menu_item_adjust_sync), enable);
            enableMenuItem(mMainMenu.findItem(R.id.menu_item_change_speed), enable);
            enableMenuItem(mMainMenu.findItem(R.id.menu_item_codepage), enable && !isUtf8File());
            enableMenuItem(mMainMenu.findItem(R.id.menu_item_fix_subtitles), enable);
            enableMenuItem(mMainMenu.findItem(R.id.menu_item_preferences), enable);
        }
    }

    /**
     * Null items are ignored so findItem results can be passed straight in; disabled icons are
     * drawn at alpha 130 of 255, about half opacity.
     */
    private void enableMenuItem(MenuItem item, boolean enable) {
        if (item != null) {
            item.setEnabled(enable);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setAlpha((enable ? 255 : 130));
            }
        }
    }

    /**
     * Delete needs a partial selection: with 3 of 10 rows selected it is enabled, with 10 of 10 or
     * 0 it is disabled. Text style needs at least one selected row.
     */
    private void enableActionMenuItems(ActionMode actionMode) {
        if (actionMode == null) {
            return;
        }
        Menu menu = actionMode.getMenu();
        if (menu == null) {
            return;
        }
        SubtitleListAdapter adapter = getListAdapter();
        boolean anySelected = (adapter != null && adapter.getSelectedCount() > 0);
        boolean allSelected = (adapter != null && adapter.getSelectedCount() == adapter.getCount());
        enableMenuItem(menu.findItem(R.id.menu_item_delete_selected), anySelected && !allSelected);
        enableMenuItem(menu.findItem(R.id.menu_item_text_style), anySelected);
    }

    /**
     * The spinner variant only gets the new count, while the label variant also updates the
     * select-all item; action menu enabling runs in both cases.
     */
    private void setActionTitle(ActionMode actionMode) {
        SubtitleListAdapter adapter = getListAdapter();
        if (adapter != null) {
            if (mActionModeSpinnerAdapter != null) {
                mActionModeSpinnerAdapter.setValue(adapter.getSelectedCount());
            }
            else if (mActionModeSelectedTextView != null){
                mActionModeSelectedTextView.setText(Integer.toString(adapter.getSelectedCount()));
                updateSelectMenuItem(actionMode);
            }
        }
        enableActionMenuItems(actionMode);
    }

    /**
     * Shows deselect-all when every row is selected and select-all otherwise; an empty list counts
     * as all selected, since 0 equals 0.
     */
    private void updateSelectMenuItem(ActionMode actionMode) {
        if (actionMode == null) {
            return;
        }
        Menu menu = actionMode.getMenu();
        if (menu == null)
            return;

        MenuItem item = menu.findItem(R.id.menu_item_select_all);
        if (item != null) {
            SubtitleListAdapter adapter = getListAdapter();
            if (adapter != null) {
                if (adapter.getSelectedCount() == adapter.getCount()) {
                    item.setIcon(R.drawable.ic_action_deselect_all);
                    item.setTitle(R.string.label_deselect_all);
                }
                else {
                    item.setIcon(R.drawable.ic_action_select_all);
                    item.setTitle(R.string.label_select_all);
                }
            }
        }
    }

    /**
     * Reports the number of loaded subtitles after the load message; does nothing without a file.
     */
    private void makeSuccessfullLoadToast() {
        if (mSubtitleFile != null) {
            String toastText = getString(R.string.msg_load_succeeded);
            toastText += " : " + mSubtitleFile.getSubtitles().size();
            Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
        }
    }

    private void makeCanceledLoadToast() {
        Toast.makeText(getActivity(), R.string.msg_load_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * The index is saved as a string preference, committed synchronously, then used to look up the
     * charset name in array_codepages. An out-of-range index or an unknown name throws; the
     * re-decoded file arrives in onChangeEncodingTaskSucceeded.
     */
    @Override
    public void onCodepageSelected(FileItem selectedFile, int selectionIndex) {
        if (mSubtitleFile == null) {
            return;
        }
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString(getString(R.string.pref_ansi_codepage), Integer.toString(selectionIndex));
        editor.commit();

        String [] codepages = getResources().getStringArray(R.array.array_codepages);
        Charset newCharset = Charset.forName(codepages[selectionIndex]);

        ChangeEncodingTask task = new ChangeEncodingTask(getActivity());
        task.setSubtitleFile(mSubtitleFile);
        task.setCharset(newCharset);

        TaskDialogFragment taskFragment = new TaskDialogFragment();
        taskFragment.setTargetFragment(this, 0);
        taskFragment.setTask(task);
        taskFragment.setMessage(getString(R.string.msg_changing_encoding));
        taskFragment.show(getFragmentManager(), "ChangeEncodingTaskFragment");
    }

    /**
     * The positive button opens the store link and reports "pro_only_become_pro_button" only after
     * the activity started; the negative button reports "pro_only_no_thanks_button".
     */
    private void showProOnlyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_title_pro_only)
            .setMessage(R.string.msg_pro_only)
            .setPositiveButton(R.string.button_become_pro, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    try {
                        Uri uri = Uri.parse(getString(R.string.market_pro_uri));
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(marketIntent);
                        Analytics.notifyButtonClicked(getActivity(), "pro_only_become_pro_button", null);
                    }
                    catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            })
            .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Analytics.notifyButtonClicked(getActivity(), "pro_only_no_thanks_button", null);
                }
            })
            ;
        builder.show();
    }

    /**
     * Builds the selection action menu and dispatches its items; destroying the mode always ends
     * in stopSelectActionMode.
     */
    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            if (inflater != null) {
                inflater.inflate(R.menu.subtitle_list_action_menu, menu);
            }
            // Uses the passed mode because mActionMode is assigned only from
            // startSupportActionMode's return value.
            setActionTitle(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false to signal that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            int id = item.getItemId();
            // Same toggle as the spinner: selects every row unless all are already selected, in
            // which case it clears the selection.
            if (id == R.id.menu_item_select_all) {
                SubtitleListAdapter adapter = getListAdapter();
                if (adapter != null && adapter.getSelectedCount() < adapter.getCount()) {
                    adapter.selectAll();
                }
                else if (adapter != null) {
                    adapter.removeSelection();
                }
                setActionTitle(mActionMode);
            }
            else if (id == R.id.menu_item_delete_selected) {
                // Deletion happens only after confirmation, which arrives in
                // onDeleteSubtitlesDialogPositiveResult.
                DeleteSubtitlesDialogFragment deleteSubtitlesDialog = new DeleteSubtitlesDialogFragment();
                deleteSubtitlesDialog.setTargetFragment(SubtitleListFragment.this, 0);
                deleteSubtitlesDialog.show(getFragmentManager(), "DeleteSubtitlesDialogFragment");
            }
            else if (id == R.id.menu_item_text_style_color) {
                // 1 is the free build
                if (Build.getBuild(getActivity()) == 1) {
                    showProOnlyDialog();
                }
                else {
                    textStyleColor();
                }
            }
            else if (id == R.id.menu_item_text_style_bold) {
                textStyleBold();
            }
            else if (id == R.id.menu_item_text_style_italic) {
                textStyleItalic();
            }
            else if (id == R.id.menu_item_text_style_underline) {
                textStyleUnderline();
            }
            else if (id == R.id.menu_item_text_style_default) {
                textStyleRemove();
            }
            else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every way the mode ends, including the back button and the finish call
            // after deletion.
            stopSelectActionMode();
        }
    }
}
