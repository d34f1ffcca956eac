/*
 * Dialog fragment that lets the user pick a code page for a file from a single-choice list. The
 * caller sets the file and current charset before showing it; both are saved in
 * onSaveInstanceState and restored in onCreateDialog so they survive recreation. The current
 * charset is matched by name against the code page value array to preselect a row. On OK the
 * chosen position is passed to the target fragment, which must implement
 * CodepageSelectableFragment.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.nio.charset.Charset;

public class CodepageDialogFragment extends DialogFragment {
	private FileItem mFile;
	private Charset mCharset;
	
	public void setFile(FileItem item) {
		mFile = item;
	}
	
	public void setCharset(Charset charset) {
		mCharset = charset;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// On recreation the setters are not called again, so file and charset come back from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mFile = (FileItem) savedInstanceState.getSerializable("file");
			if (savedInstanceState.getString("charset") != null)
				mCharset = Charset.forName(savedInstanceState.getString("charset"));
		}

		// The names array supplies the labels shown, and the values array holds the charset names
		// matched below; the two are read as parallel by index.
		CharSequence[] codePages = getResources().getStringArray(R.array.array_codepage_names);
		String[] codePageValues = getResources().getStringArray(R.array.array_codepages);
		
		// count advances only on rows that are not the match, so when a match is found selected
		// equals its index. For example values {"UTF-8", "windows-1250"} with charset windows-1250
		// give selected 1; with no match or a null charset selected stays -1 and no row is
		// checked.
		int count = 0;
		int selected = -1;
		for (String codePage : codePageValues) {
			if (selected < 0 && mCharset != null && mCharset.name().equals(codePage)) {
				selected = count;
			} else {
				count++;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_select_codepage)
			.setSingleChoiceItems(codePages, selected, new DialogInterface.OnClickListener() {
		           // Choosing any row enables OK, which onShow disabled when nothing was
		           // preselected.
		           public void onClick(DialogInterface dialog, int which) {
		        	   ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		           }
	        })
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The checked position is an index into the code page arrays, and the target
					// fragment receives that index rather than a Charset.
					int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					((CodepageSelectableFragment) getTargetFragment()).onCodepageSelected(mFile, selected);
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	        	// OK starts disabled only when no row is checked, so it cannot return
	        	// INVALID_POSITION to the target.
	        	if (((AlertDialog) dialog).getListView().getCheckedItemPosition() == ListView.INVALID_POSITION) {
	        		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	        	}
	        }
        });
		
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("file", mFile);
		if (mCharset != null) {
			outState.putString("charset", mCharset.name());
		}
	}
}
