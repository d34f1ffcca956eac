package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * Lets the user pick one of several subtitle files found for a video; setFolderPath and setFiles
 * (names inside that folder) must be called before showing, and the target fragment must be a
 * FileManagerFragment.
 */
public class VideoSubtitleDialogFragment extends DialogFragment {
	private String mFolderPath;
	private ArrayList<String> mFiles;
	
	public void setFolderPath(String folderPath) {
		mFolderPath = folderPath;
	}
	
	public void setFiles(ArrayList<String> files) {
		mFiles = files;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			mFolderPath = savedInstanceState.getString("folder_path");
			mFiles = savedInstanceState.getStringArrayList("files");
		}
		
		String[] fileNames = new String[mFiles.size()];
		mFiles.toArray(fileNames);
		
		// The first name starts checked, so OK always has a file to hand back.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_video_subtitle)
			.setSingleChoiceItems(fileNames, 0, null)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					((FileManagerFragment) getTargetFragment()).onVideoSubtitlePositiveResult(
							mFolderPath + "/" + mFiles.get(selected));
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("folder_path", mFolderPath);
		outState.putStringArrayList("files", mFiles);
	}
}
