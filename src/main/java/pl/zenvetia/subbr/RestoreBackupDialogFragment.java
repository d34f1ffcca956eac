/*
 * Takes the backup file given through setFile, or read back from saved state after recreation. It
 * derives the original file name shown in the message and hands the same FileItem, unchanged, to
 * onRestoreBackupDialogPositiveResult on OK. Cancel only closes the dialog.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.zenvetia.subbr.subtitle.SubtitleBackup;

/**
 * Confirms restoring the backup mFile over its original file, which the message names; setFile
 * must be called before showing, and the target fragment must be a FileManagerFragment.
 */
public class RestoreBackupDialogFragment extends DialogFragment {
	private FileItem mFile;
	
	public void setFile(FileItem item) {
		mFile = item;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fields set through setFile are lost when the fragment is recreated, so the file is read
		// back from the bundle that onSaveInstanceState filled. Without this, mFile would be null
		// when the message is built below.
		if (savedInstanceState != null) {
			mFile = (FileItem) savedInstanceState.getSerializable("file");
		}
		
		// "movie.srt.001.bak" is restored as "movie.srt".
		String msg = String.format(getString(R.string.msg_ask_restore_backup),
				SubtitleBackup.getBackupOriginalFileName(mFile.getFileName()));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_restore_backup)
			.setMessage(msg)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The file reported is the backup itself, not the derived original name; the
					// target fragment works out where it goes.
					dialog.dismiss();
					((FileManagerFragment) getTargetFragment()).onRestoreBackupDialogPositiveResult(mFile);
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
		
		// Stored under the same "file" key that onCreateDialog reads, which requires FileItem to
		// be Serializable.
		outState.putSerializable("file", mFile);
	}
}
