/*
 * Shows one folder at a time as a list, reloading it through FileListProvider whenever the path
 * changes, and acts on clicks by item type: storages and folders are entered, subtitle files are
 * loaded behind a progress dialog, videos are matched to subtitle files with the same base name,
 * and backups are offered for restore. mPath, mFiles and mScrollStack are the shared state.
 * setPath refills mFiles in place and then calls notifyDataSetChanged, so the adapter built once
 * in onCreateView stays current. Each folder entered pushes a scroll position, and onBackPressed
 * pops it. Rename, delete, restore and subtitle choice run in dialog fragments that target this
 * fragment and call back its public result methods. Most of those reload the list on success.
 */
package pl.zenvetia.subbr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.zenvetia.subbr.subtitle.SubtitleBackup;
import pl.zenvetia.subbr.subtitle.SubtitleFile;
import pl.zenvetia.subbr.utils.FileUtils;
import pl.zenvetia.subbr.utils.PathUtils;
import pl.zenvetia.subbr.utils.SparseBooleanArrayParcelable;

/**
 * Browses folders via FileListProvider and lists their items, opening subtitles, videos and
 * backups on click. A select mode lets several items be picked. Folders are entered, and files
 * are handled by extension.
 */
public class FileManagerFragment extends BackPressableFragment
        implements AdapterView.OnItemClickListener
{
    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView. Both methods must use the same
     * key for each value, or a restored screen silently falls back to the defaults.
     */
    private static final String SAVED_STATE_PATH = "path";
    private static final String SAVED_STATE_SCROLL_STACK = "scroll_stack";
    private static final String SAVED_STATE_SELECTED_IDS = "selected_ids";
    private static final String SAVED_STATE_SELECT_MODE = "select_mode";

    /**
     * Set by startSelectActionMode and cleared by stopSelectActionMode. onItemClick and
     * onSaveInstanceState treat a non-null value as meaning select mode is on.
     */
    private ActionMode mActionMode;
    /**
     * Drives the spinner in the action mode's custom view, which shows the selected count against
     * the total. It is null outside select mode, so setActionTitle skips the count update then.
     */
    private SpinnerAdapterActionMode mActionModeSpinnerAdapter;

    private ListView mListView;
    private TextView mFolderPathText;
    private TextView mEmptyText;

    /**
     * Only setPath changes this after creation, and only once FileListProvider has listed the new
     * folder without throwing. A failed navigation therefore keeps the old folder shown.
     */
    private String mPath;
    /**
     * The adapter's backing list. It is always cleared and refilled rather than replaced. When the
     * folder is not the root and has items, its last entry is a TYPE_HINT item that has no path.
     */
    private ArrayList<FileItem> mFiles;
    /**
     * One entry for each folder level entered below the root. onItemClick pushes the parent's
     * scroll position before entering a folder, and onBackPressed pops it on the way back up.
     */
    private ArrayList<ScrollPosition> mScrollStack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Lets onCreateOptionsMenu add this fragment's refresh, preferences and pro items to the
        // activity's menu.
        setHasOptionsMenu(true);

        // Defaults for a fresh start: not in select mode and nothing selected.
        boolean selectMode = false;
        SparseBooleanArray selectedIds = null;

        if (savedInstanceState != null)
        {
            mPath = savedInstanceState.getString(SAVED_STATE_PATH);
            // Rebuilt through ScrollPosition.CREATOR, so each saved entry comes back with the same
            // index and top values.
            mScrollStack = savedInstanceState.getParcelableArrayList(SAVED_STATE_SCROLL_STACK);

            if (savedInstanceState.containsKey(SAVED_STATE_SELECTED_IDS))
            {
                try
                {
                    // onSaveInstanceState stores a SparseBooleanArrayParcelable under this key,
                    // and it is read back as a SparseBooleanArray. If unparcelling throws,
                    // selectedIds stays null and the screen opens with nothing selected.
                    selectedIds = (SparseBooleanArray)savedInstanceState.getParcelable(SAVED_STATE_SELECTED_IDS);
                }
                catch (BadParcelableException e)
                {
                    e.printStackTrace();
                }
            }

            // Read here but acted on at the end of this method, because the action mode's spinner
            // needs the list and adapter to exist first.
            selectMode = savedInstanceState.getBoolean(SAVED_STATE_SELECT_MODE);
        }
        else
        {
            // A first launch starts at the provider's root with an empty scroll stack, since no
            // folder has been entered yet.
            mPath = FileListProvider.getRootPath();
            mScrollStack = new ArrayList<>();
        }

        // A listing failure does not abort view creation. Only the exception message is toasted,
        // and an empty list shows the empty-text view instead.
        mFiles = new ArrayList<>();
        // Load files; a failure is reported with a toast.
        try
        {
            FileListProvider.getFiles(getActivity(), mPath, mFiles);
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Add dummy file item at the end of the list.
        if (!FileListProvider.isRootPath(mPath) && !mFiles.isEmpty())
            mFiles.add(new FileItem("", 0L, FileItem.TYPE_HINT));

        // The adapter is handed mFiles itself. Later reloads work only because setPath refills
        // that same list before calling notifyDataSetChanged.
        FileListAdapter fileListAdapter = new FileListAdapter(getActivity(), mFiles);
        // The saved selection is keyed by list position, so it is reapplied by position to the
        // freshly loaded items.
        if (selectedIds != null)
            fileListAdapter.selectAll(selectedIds);

        View rootView = inflater.inflate(R.layout.file_manager_fragment, container, false);
        if (rootView != null)
        {
            mEmptyText = (TextView)rootView.findViewById(R.id.file_list_empty_text);
            if (mEmptyText != null)
            {
                // At the root, the rows are storages, so an empty list means no storage was found
                // and the unmounted message is shown. Deeper down, an empty list just means an
                // empty folder.
                mEmptyText.setText(FileListProvider.isRootPath(mPath) ?
                        R.string.msg_unmounted_sdcard : R.string.msg_no_files);
            }

            mListView = (ListView)rootView.findViewById(R.id.file_list);
            if (mListView != null)
            {
                // The ListView shows this text only while the adapter reports no rows. A non-root
                // folder with files always has at least its hint row.
                mListView.setEmptyView(rootView.findViewById(R.id.file_list_empty_text));
                mListView.setAdapter(fileListAdapter);
                mListView.setOnItemClickListener(this);
            }

            mFolderPathText = (TextView)rootView.findViewById(R.id.folder_path_text);
            if (mFolderPathText != null)
                mFolderPathText.setText(FileListProvider.getFriendlyPathName(getActivity(), mPath));

            // A long press opens the per-item menu built in onCreateContextMenu. Select mode
            // unregisters it and stopSelectActionMode registers it again.
            registerForContextMenu(mListView);
        }

        // Refresh list when the back stack becomes empty.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            // Fires on every back-stack change, but only a change down to zero entries reloads the
            // list.
            @Override
            public void onBackStackChanged()
            {
                // Zero entries means fragments added on top, such as the SubtitleListFragment from
                // onLoadSubtitlesTaskSucceeded, have all been popped. The folder is then reloaded
                // to show any files changed meanwhile.
                if (getFragmentManager().getBackStackEntryCount() == 0)
                    refreshList();
            }
        });

        // Runs after the adapter has its restored selection, so the spinner starts from the
        // restored count and total.
        if (selectMode)
            startSelectActionMode();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The superclass saves its own state first, and this fragment's keys are added alongside
        // it.
        super.onSaveInstanceState(outState);

        outState.putString(SAVED_STATE_PATH, mPath);
        outState.putParcelableArrayList(SAVED_STATE_SCROLL_STACK, mScrollStack);
        // Saves whether select mode was on, judged only by whether an action mode currently
        // exists.
        outState.putBoolean(SAVED_STATE_SELECT_MODE, mActionMode != null);

        FileListAdapter fileListAdapter = getListAdapter();
        if (fileListAdapter != null)
        {
            // Wrapped because a Bundle stores only Parcelable values here. When there is no
            // selection the key is left out, and onCreateView's containsKey check then skips
            // restoring it.
            SparseBooleanArray selectedPositions = fileListAdapter.getSelectedPositions();
            if (selectedPositions != null)
                outState.putParcelable(SAVED_STATE_SELECTED_IDS,
                        new SparseBooleanArrayParcelable(selectedPositions));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads the current folder each time the fragment becomes visible, for example when
        // returning from settings or another app. On first display this repeats the listing
        // onCreateView just did.
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items already present before inflating, so repeated menu creation does not stack
        // duplicate entries.
        menu.clear();
        inflater.inflate(R.menu.file_manager_main_menu, menu);

        // Hide "become pro" menu item when running pro build.
        if (Build.getBuild(getActivity()) == 2)
        {
            MenuItem menuItem = menu.findItem(R.id.menu_item_become_pro);
            if (menuItem != null)
                menuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled ids return true. Any other id returns false so the activity or other fragments
        // can handle it.
        boolean result = true;
        final int id = item.getItemId();

        if (id == R.id.menu_item_refresh)
        {
            refreshList();
        }
        else if (id == R.id.menu_item_preferences)
        {
            showPreferencesActivity();
        }
        else if (id == R.id.menu_item_become_pro)
        {
            try
            {
                // Opens the pro version's store page from a string resource. If no app handles the
                // intent, the exception skips the analytics call, so only successful launches are
                // counted.
                final Uri marketUri = Uri.parse(getString(R.string.market_pro_uri));
                final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

                getActivity().startActivity(intent);

                // Place click event in analytics.
                Analytics.notifyButtonClicked(getActivity(), "remove_ads_menu", null);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // Menu depends on item type; storages and hints get no menu items.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;

        // info.position is used directly as an index into mFiles, the same list the adapter was
        // built on.
        FileItem file = mFiles.get(info.position);

        final int type = file.getType();
        if (type == FileItem.TYPE_FOLDER)
        {
            // Only folders and files reach super and get a header, so long-pressing any other row
            // type builds an empty menu.
            super.onCreateContextMenu(menu, v, menuInfo);

            menu.setHeaderTitle(file.getFileName());

            getActivity().getMenuInflater().inflate(R.menu.file_manager_folder_context_menu, menu);
        }
        else if (type == FileItem.TYPE_FILE)
        {
            super.onCreateContextMenu(menu, v, menuInfo);

            menu.setHeaderTitle(file.getFileName());

            // Lowercased so, for example, "MKV" matches a lowercase entry in the extension sets.
            // The first set that contains the extension chooses the menu, and an extension in no
            // set gets a header title with no items.
            String ext = file.getExtension().toLowerCase();
            if (FileListProvider.VIDEO_EXTENSIONS.contains(ext))
            {
                getActivity().getMenuInflater().inflate(R.menu.file_manager_video_context_menu, menu);
            }
            else if (FileListProvider.SUBTITLE_EXTENSIONS.contains(ext))
            {
                getActivity().getMenuInflater().inflate(R.menu.file_manager_subtitle_context_menu, menu);
            }
            else if (FileListProvider.BACKUP_EXTENSIONS.contains(ext))
            {
                getActivity().getMenuInflater().inflate(R.menu.file_manager_backup_context_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Stays false unless one of the later branches sets it, including when the menu info or
        // the item is missing.
        boolean result = false;

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (info != null)
        {
            FileItem file = mFiles.get(info.position);
            if (file != null)
            {
                final int id = item.getItemId();

                // Each branch passes the FileItem at the pressed position to a handler that either
                // acts directly or opens a dialog.
                if (id == R.id.context_menu_item_make_backup)
                {
                    onContextMenuMakeBackup(file);
                }
                else if (id == R.id.context_menu_item_restore_backup)
                {
                    onContextMenuRestoreBackup(file);
                }
                else if (id == R.id.context_menu_item_open_using)
                {
                    onContextMenuOpenUsing(file);

                    result = true;
                }
                else if (id == R.id.context_menu_item_play_using)
                {
                    onContextMenuPlayUsing(file);

                    result = true;
                }
                else if (id == R.id.context_menu_item_rename)
                {
                    onContextMenuRename(file);

                    result = true;
                }
                else if (id == R.id.context_menu_item_delete)
                {
                    onContextMenuDelete(file);

                    result = true;
                }
                else if (id == R.id.context_menu_item_properties)
                {
                    onContextMenuProperties(file);

                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning false at the root tells the caller the press was not consumed here. Any deeper
        // folder consumes it by moving up one level.
        boolean result = true;

        if (FileListProvider.isRootPath(mPath))
        {
            result = false;
        }
        else
        {
            // The top of the stack holds the position saved when the current folder was entered
            // from its parent. It is read and popped before moving up.
            ScrollPosition lastScrollPosition = null;

            if (mScrollStack != null && !mScrollStack.isEmpty())
                lastScrollPosition = mScrollStack.get(mScrollStack.size() - 1);

            if (!mScrollStack.isEmpty())
                mScrollStack.remove(mScrollStack.size() - 1);

            // setPath reloads the parent's items first, and the saved row and offset are then
            // applied to that newly loaded list.
            setPath(FileListProvider.getParentPath(mPath));

            // Restore scroll position.
            if (lastScrollPosition != null && mListView != null)
                mListView.setSelectionFromTop(lastScrollPosition.index, lastScrollPosition.top);
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        // In select mode a click only toggles that row and refreshes the count and delete item.
        // Nothing is opened or entered.
        if (mActionMode != null)
        {
            FileListAdapter fileListAdapter = getListAdapter();
            if (fileListAdapter != null)
            {
                fileListAdapter.toggleSelection(position);

                setActionTitle(mActionMode);
            }
        }
        else
        {
            // Rows of any type other than storage, folder or file, such as the hint row, match no
            // branch and do nothing.
            FileItem file = mFiles.get(position);

            final int type = file.getType();

            // Storages and folders both navigate into file.getPath().
            if (type == FileItem.TYPE_STORAGE ||
                type == FileItem.TYPE_FOLDER)
            {
                // Saves the parent's scroll so that going back returns to the same row.
                // getListScrollPosition may push null, which onBackPressed checks for.
                if (mScrollStack != null)
                    mScrollStack.add(getListScrollPosition());

                setPath(file.getPath());

                // Reset scroll position.
                if (mListView != null)
                    mListView.setSelection(0);
            }
            else if (type == FileItem.TYPE_FILE)
            {
                // Subtitle extensions are checked before video and backup extensions. A file whose
                // extension is in none of the sets does nothing on click.
                String ext = file.getExtension().toLowerCase();

                if (FileListProvider.SUBTITLE_EXTENSIONS.contains(ext))
                {
                    loadSubtitles(file.getPath(), null);
                }
                else if (FileListProvider.VIDEO_EXTENSIONS.contains(ext))
                {
                    loadVideo(file);
                }
                else if (FileListProvider.BACKUP_EXTENSIONS.contains(ext))
                {
                    restoreBackup(file);
                }
            }
        }
    }

    /**
     * Returns null before the view exists. The cast relies on onCreateView having set a
     * FileListAdapter.
     */
    private FileListAdapter getListAdapter()
    {
        return mListView != null ? (FileListAdapter)mListView.getAdapter() : null;
    }

    /**
     * Records the first visible row and its top pixel offset, which is negative when the row is
     * partly scrolled off. For example, row 12 scrolled 30 px up gives (12, -30), and
     * setSelectionFromTop(12, -30) restores it exactly.
     */
    private ScrollPosition getListScrollPosition()
    {
        ScrollPosition pos = null;

        if (mListView != null)
        {
            int firstVisiblePosition = mListView.getFirstVisiblePosition();

            View firstChild = mListView.getChildAt(0);
            // With no child views there is no offset to read, so 0 is used.
            int top = firstChild != null ? firstChild.getTop() : 0;

            pos = new ScrollPosition(firstVisiblePosition, top);
        }

        return pos;
    }

    private void onContextMenuMakeBackup(FileItem file)
    {
        // backupFile's boolean alone decides the message. The success text names the file as
        // makeBackupFileName builds it from the original name with 1, and the list is reloaded so
        // the new backup appears.
        if (SubtitleBackup.backupFile(file.getPath()))
        {
            String msg = String.format(getString(R.string.msg_backup_succeeded),
                    SubtitleBackup.makeBackupFileName(file.getFileName(), 1));

            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            refreshList();
        }
        else
        {
            String msg = String.format(getString(R.string.msg_backup_failed),
                    file.getFileName());

            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void onContextMenuRestoreBackup(FileItem file)
    {
        restoreBackup(file);
    }

    private void onContextMenuOpenUsing(FileItem file)
    {
        try
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri data = Uri.parse("file://" + file.getPath());
            intent.setDataAndType(data, "text/plain");

            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private void onContextMenuPlayUsing(FileItem file)
    {
        try
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri data = Uri.parse("file://" + file.getPath());
            intent.setDataAndType(data, "video/*");

            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private void onContextMenuRename(FileItem file)
    {
        // Each dialog targets this fragment, which is how its positive result reaches the matching
        // public callback below. The string passed to show is the fragment tag.
        RenameFileDialogFragment dlg = new RenameFileDialogFragment();
        dlg.setFile(file);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "RenameFileDialogFragment");
    }

    private void onContextMenuDelete(FileItem file)
    {
        DeleteFileDialogFragment dlg = new DeleteFileDialogFragment();
        dlg.setFile(file);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "DeleteFileDialogFragment");
    }

    private void onContextMenuProperties(FileItem file)
    {
        FilePropertiesDialogFragment dlg = new FilePropertiesDialogFragment();
        dlg.setFile(file);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "FilePropertiesDialogFragment");
    }

    private void setPath(String path)
    {
        // Uses the old mPath before it is overwritten. For example, moving between the root and a
        // storage sets this to true, while moving between two subfolders leaves it false.
        // Reloading the root also sets it, so every refresh there redraws the menu.
        boolean rootChanged = false;
        if (FileListProvider.isRootPath(mPath) || FileListProvider.isRootPath(path))
            rootChanged = true;

        boolean success = false;

        List<FileItem> newFiles = new ArrayList<>();
        // First check if list of files can be refreshed.
        try
        {
            // Loads into a temporary list. If this throws, nothing below runs, so mPath, mFiles
            // and the path text all keep the previous folder.
            FileListProvider.getFiles(getActivity(), path, newFiles);

            success = true;
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        if (success)
        {
            // From here the new folder is committed. The empty text, items, path label and menu
            // are all updated to match it.
            mPath = path;

            if (mEmptyText != null)
            {
                mEmptyText.setText(FileListProvider.isRootPath(mPath) ?
                        R.string.msg_unmounted_sdcard : R.string.msg_no_files);
            }

            if (mFiles != null)
            {
                // Refills in place instead of assigning a new list, because the adapter holds this
                // same instance.
                mFiles.clear();
                mFiles.addAll(newFiles);

                // Add dummy file item at the end of the list.
                if (!FileListProvider.isRootPath(mPath) && !mFiles.isEmpty())
                    mFiles.add(new FileItem("", 0L, FileItem.TYPE_HINT));
            }

            if (mFolderPathText != null)
                mFolderPathText.setText(FileListProvider.getFriendlyPathName(getActivity(), mPath));

            // Must come after mFiles is refilled, or the ListView would draw stale rows.
            FileListAdapter fileListAdapter = getListAdapter();
            if (fileListAdapter != null)
                fileListAdapter.notifyDataSetChanged();

            // Refresh menu only when entering or leaving the root path.
            if (rootChanged)
                getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void refreshList()
    {
        // Reloads the current folder through the same path as navigation. A folder that can no
        // longer be listed keeps its old items and shows only a toast.
        setPath(mPath);
    }

    public void onLoadSubtitlesTaskSucceeded(String filePath, SubtitleFile subtitleFile)
    {
        // The loaded subtitles open in a new fragment added over this one with fade animations. It
        // goes on the back stack, so Back returns here and triggers the reload listener set in
        // onCreateView.
        SubtitleListFragment list = new SubtitleListFragment();
        list.setSourceFile(filePath, subtitleFile);

        getFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                     android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.container, list, "SubtitleListFragment")
                .addToBackStack("SubtitleListFragment").commit();
    }

    public void onLoadSubtitlesTaskFailed()
    {
        // Shows a fixed failure message that does not name the file.
        Toast.makeText(getActivity(), R.string.msg_load_failed, Toast.LENGTH_SHORT).show();
    }

    public void onDeleteFileDialogPositiveResult(FileItem file)
    {
        // Folders are deleted recursively. Anything else goes through File.delete, which returns
        // false on failure instead of throwing.
        if (file.getType() == FileItem.TYPE_FOLDER)
        {
             // The success message quotes the deleted name after the resource text, and the list
             // is reloaded. The failure messages do not name the item.
             if (FileUtils.deleteDirectoryRecursive(file.getPath()))
             {
                 String msg = getString(R.string.msg_deleted_folder_succeeded);
                 msg += " \"" + file.getFileName() + "\"";

                 Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                 refreshList();
             }
             else
             {
                 Toast.makeText(getActivity(), R.string.msg_deleted_folder_failed,
                         Toast.LENGTH_SHORT).show();
             }
        }
        else
        {
            File df = new File(file.getPath());
            if (df.delete())
            {
                String msg = getString(R.string.msg_deleted_file_succeeded);
                msg += " \"" + file.getFileName() + "\"";

                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                refreshList();
            }
            else
            {
                Toast.makeText(getActivity(), R.string.msg_deleted_file_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onRestoreBackupDialogPositiveResult(FileItem file)
    {
        // The messages name the original file that getBackupOriginalFileName derives from the
        // backup's name. Only a successful restore reloads the list.
        if (SubtitleBackup.restoreFile(getActivity(), file.getPath()))
        {
            String msg = String.format(getString(R.string.msg_restore_succeeded),
                    SubtitleBackup.getBackupOriginalFileName(file.getFileName()));

            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            refreshList();
        }
        else
        {
            String msg = String.format(getString(R.string.msg_restore_failed),
                    SubtitleBackup.getBackupOriginalFileName(file.getFileName()));

            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void onRenameFileDialogPositiveResult(FileItem file, String newFileName)
    {
        // The new name is joined with "/" to the directory that PathUtils.getDirectoryPath returns
        // for the old path, so the item stays in the same folder.
        String newFilePath = PathUtils.getDirectoryPath(file.getPath()) +
                             "/" + newFileName;

        final int type = file.getType();

        File f = new File(file.getPath());
        // File.renameTo reports failure by returning false rather than throwing. The type read
        // above chooses between the folder and file messages.
        if (f.renameTo(new File(newFilePath)))
        {
            int msgId = type == FileItem.TYPE_FOLDER ? R.string.msg_rename_folder_succeeded :
                                    R.string.msg_rename_file_succeeded;

            Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();

            refreshList();
        }
        else
        {
            // Show error message.
            int msgId = type == FileItem.TYPE_FOLDER ? R.string.msg_rename_folder_failed :
                                    R.string.msg_rename_file_failed;

            Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
        }
    }

    public void onVideoSubtitlePositiveResult(String subtitleFileName)
    {
        // Hands the dialog's chosen value straight to loadSubtitles as the path, with a null
        // charset.
        loadSubtitles(subtitleFileName, null);
    }

    private void loadSubtitles(String filePath, Charset charset)
    {
        // The charset is passed through unchanged, and null is given by every caller here. The
        // task runs inside a progress dialog that targets this fragment.
        LoadSubtitlesTask task = new LoadSubtitlesTask(getActivity());
        task.setFilePath(filePath);
        task.setCharset(charset);

        TaskDialogFragment taskProgress = new TaskDialogFragment();
        taskProgress.setTargetFragment(this, 0);
        taskProgress.setTask(task);
        taskProgress.setMessage(getString(R.string.msg_loading_subtitles));
        taskProgress.show(getFragmentManager(), "LoadSubtitlesTask");
    }

    private void loadVideo(FileItem file)
    {
        // Try to find some subtitles for the video.
        File dirFile = new File(file.getPath()).getAbsoluteFile().getParentFile();
        // Both names are lowercased so matching ignores case. For example, video "Movie.MKV"
        // matches "movie.srt" but not "other.srt".
        final String fileNameWithExt = file.getFileName().toLowerCase();
        final String fileNameWithoutExt = PathUtils.getFileNameWithoutExtension(fileNameWithExt);

        File[] files = dirFile.listFiles(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String filename)
                    {
                        boolean result = false;

                        filename = filename.toLowerCase();

                        // Skips the video itself. Among the others, only names whose extension is
                        // a subtitle extension and whose lowercased base name equals the video's
                        // are accepted.
                        if (!filename.equals(fileNameWithExt))
                        {
                            final String ext = PathUtils.getExtension(filename).toLowerCase();

                            if (FileListProvider.SUBTITLE_EXTENSIONS.contains(ext))
                            {
                                if (fileNameWithoutExt.equals(
                                        PathUtils.getFileNameWithoutExtension(filename)))
                                    result = true;
                            }
                        }

                        return result;
                    }
                });

        // File.listFiles returns null when the folder cannot be read. That case is reported the
        // same way as finding no matching subtitles.
        if (files != null && files.length > 0)
        {
            // Several matches are sorted by name and offered in a dialog. A single match is loaded
            // immediately without asking.
            if (files.length > 1)
            {
                ArrayList<String> filesList = new ArrayList<>();

                for (File subtitleFile : files)
                    filesList.add(subtitleFile.getName());

                Collections.sort(filesList);

                VideoSubtitleDialogFragment dlg = new VideoSubtitleDialogFragment();
                dlg.setFolderPath(dirFile.getAbsolutePath());
                dlg.setFiles(filesList);
                dlg.setTargetFragment(this, 0);
                dlg.show(getFragmentManager(), "VideoSubtitleDialogFragment");
            }
            else
            {
                // The full path is rebuilt from the folder's absolute path and the matched file's
                // name.
                loadSubtitles(dirFile.getAbsolutePath() + "/" + files[0].getName(), null);
            }
        }
        else
        {
            String msg = getString(R.string.msg_no_subtitles_found);
            msg += " \"" + file.getFileName() + "\"";

            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void restoreBackup(FileItem file)
    {
        // A click on a backup and the context menu's restore item both lead here. The restore
        // itself waits for onRestoreBackupDialogPositiveResult.
        RestoreBackupDialogFragment dlg = new RestoreBackupDialogFragment();
        dlg.setFile(file);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "RestoreBackupDialogFragment");
    }

    private void showPreferencesActivity()
    {
        // Opens SettingsActivity. When it finishes, onResume reloads the list.
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void startSelectActionMode()
    {
        // The callback's onCreateActionMode inflates the action menu and sets the first count. If
        // no action mode is returned, only the list's choice mode and context menu change below.
        mActionMode = ((ActionBarActivity)getActivity())
                .startSupportActionMode(new ActionModeCallback());
        if (mActionMode != null)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View actionView = inflater.inflate(R.layout.action_custom_view, null);
            if (actionView != null)
            {
                FileListAdapter fileListAdapter = getListAdapter();

                mActionMode.setCustomView(actionView);

                mActionModeSpinnerAdapter = new SpinnerAdapterActionMode(getActivity());
                // The spinner starts from the adapter's current counts, which include any
                // selection restored in onCreateView.
                mActionModeSpinnerAdapter.setValue(
                        fileListAdapter != null ? fileListAdapter.getSelectedCount() : 0);
                mActionModeSpinnerAdapter.setMaxValue(
                        fileListAdapter != null ? fileListAdapter.getCount() : 0);

                Spinner spinner = (Spinner)actionView.findViewById(R.id.action_selected_spinner);
                spinner.setAdapter(mActionModeSpinnerAdapter);

                if (spinner != null)
                {
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            // An entry with id 0 does nothing. Any other id toggles between
                            // selecting every row and clearing the selection. For example, 3 of 10
                            // selected becomes 10, and 10 of 10 becomes none.
                            if (id != 0)
                            {
                                FileListAdapter fileListAdapter = getListAdapter();

                                if (fileListAdapter != null &&
                                    fileListAdapter.getSelectedCount() < fileListAdapter.getCount())
                                    fileListAdapter.selectAll();
                                else if (fileListAdapter != null)
                                    fileListAdapter.removeSelection();

                                setActionTitle(mActionMode);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                }

            }
        }

        if (mListView != null)
        {
            // Multiple choice lets several rows show as checked. The context menu is removed so a
            // long press cannot act on a single item mid-selection.
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            unregisterForContextMenu(mListView);
        }
    }

    private void stopSelectActionMode()
    {
        // Called from onDestroyActionMode while mActionMode is still set, so its menu can be read
        // before the field is cleared.
        Menu menu = mActionMode.getMenu();
        if (menu != null)
        {
            MenuItem textStyleItem = menu.findItem(R.id.menu_item_text_style);
            if (textStyleItem != null)
                enableMenuItem(textStyleItem, true);
        }

        FileListAdapter fileListAdapter = getListAdapter();
        // Clearing the selection and both fields returns the fragment to normal browsing.
        // onItemClick and onSaveInstanceState see mActionMode as null from then on.
        if (fileListAdapter != null)
            fileListAdapter.removeSelection();

        mActionMode = null;
        mActionModeSpinnerAdapter = null;

        if (mListView != null)
        {
            // Undoes startSelectActionMode's changes: single choice again and long-press menus
            // back on.
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            registerForContextMenu(mListView);
        }
    }

    private void setActionTitle(ActionMode mode)
    {
        // Updates the spinner's count and then the delete item's enabled state. It is called after
        // every selection change.
        if (mActionModeSpinnerAdapter != null)
        {
            FileListAdapter fileListAdapter = getListAdapter();
            if (fileListAdapter != null)
                mActionModeSpinnerAdapter.setValue(fileListAdapter.getSelectedCount());
        }

        enableActionMenuItems(mode);
    }

    private void enableMenuItem(MenuItem menuItem, boolean enabled)
    {
        if (menuItem != null)
        {
            // Besides disabling the item, this dims its icon to an alpha of 130 out of 255, since
            // a disabled item's icon would otherwise look unchanged.
            menuItem.setEnabled(enabled);

            Drawable icon = menuItem.getIcon();
            if (icon != null)
                icon.setAlpha(enabled ? 255 : 130);
        }
    }

    private void enableActionMenuItems(ActionMode mode)
    {
        if (mode != null)
        {
            Menu menu = mode.getMenu();
            if (menu != null)
            {
                // The delete item is enabled only when at least one row is selected. With 0
                // selected, it is disabled and dimmed.
                boolean enabled = false;

                FileListAdapter fileListAdapter = getListAdapter();
                if (fileListAdapter != null)
                    enabled = fileListAdapter.getSelectedCount() > 0;

                enableMenuItem(menu.findItem(R.id.menu_item_file_delete_selected), enabled);
            }
        }
    }

    /**
     * Connects the support action mode's lifecycle to this fragment. Creation fills the menu and
     * count, and destruction calls stopSelectActionMode.
     */
    class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater menuInflater = mode.getMenuInflater();
            if (menuInflater != null)
                menuInflater.inflate(R.menu.file_manager_action_menu, menu);

            // Sets the delete item's initial enabled state to match the current selection.
            setActionTitle(mode);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean result = false;

            int id = item.getItemId();
            // Only the delete item is reported as handled. Every other item returns false.
            if (id == R.id.menu_item_file_delete_selected)
            {
                result = true;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Runs however the mode ends, so the fragment's select state is always cleaned up
            // here.
            stopSelectActionMode();
        }
    }

    /**
     * A list scroll position: the first visible row's index and its top pixel offset. Public and
     * static, so that unparcelling can reach CREATOR.
     */
    public static class ScrollPosition implements Parcelable
    {
        /**
         * Rebuilds a position from the single int array that writeToParcel writes: index first,
         * then top.
         */
        public static final Parcelable.Creator<ScrollPosition> CREATOR = new Parcelable.Creator<ScrollPosition>()
        {
            @Override
            public ScrollPosition createFromParcel(Parcel source)
            {
                int[] values = source.createIntArray();
                return new ScrollPosition(values[0], values[1]);
            }

            @Override
            public ScrollPosition[] newArray(int size)
            {
                return new ScrollPosition[size];
            }
        };

        /**
         * The adapter position of the first visible row, as ListView.getFirstVisiblePosition
         * returns it.
         */
        public final int index;
        /**
         * That row's top edge in pixels relative to the list. It is 0 when it was read with no
         * child views.
         */
        public final int top;

        public ScrollPosition(int index, int top)
        {
            this.index = index;
            this.top = top;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Both values go into one array, so createFromParcel must read them with
            // createIntArray in the same order.
            dest.writeIntArray(new int[] { index, top });
        }
    }
}
