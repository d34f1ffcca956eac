/*
 * Confirmation dialog for deleting a file or folder. The caller sets the file before showing it,
 * and the file is kept in the saved state so it survives recreation. The item's type picks the
 * folder or file title and message, and confirming calls onDeleteFileDialogPositiveResult on the
 * target fragment, which must be a FileManagerFragment.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DeleteFileDialogFragment extends DialogFragment {
	private FileItem mFile;
	
	public void setFile(FileItem item) {
		mFile = item;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			mFile = (FileItem) savedInstanceState.getSerializable("file");
		}

		// mFile must be set by now, either through setFile or from the saved bundle, because its
		// type is read to pick the texts.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(mFile.getType() == FileItem.TYPE_FOLDER ? R.string.dialog_title_delete_folder : R.string.dialog_title_delete_file)
			.setMessage(mFile.getType() == FileItem.TYPE_FOLDER ? R.string.msg_delete_folder : R.string.msg_delete_file)
			.setPositiveButton(R.string.button_delete_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((FileManagerFragment) getTargetFragment()).onDeleteFileDialogPositiveResult(mFile);
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		    });
		return builder.create();
	}

	/**
	 * Overridden with an empty body, so cancelling runs no code of its own and does not call the
	 * superclass.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("file", mFile);
	}
}
