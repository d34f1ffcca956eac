package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a new name for mFile, starting from its current name; setFile must be called before
 * showing, and the target fragment must be a FileManagerFragment.
 */
public class RenameFileDialogFragment extends DialogFragment {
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
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.rename_file_fragment, null);
		
		// Text typed before a recreation comes back with the dialog's own saved view state.
		final EditText editText = (EditText) view.findViewById(R.id.rename_file_name_text);
		editText.setText(mFile.getFileName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_rename_file_folder)
			.setView(view)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((FileManagerFragment) getTargetFragment()).onRenameFileDialogPositiveResult(mFile,
							editText.getText().toString());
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
		
		outState.putSerializable("file", mFile);
	}
}
