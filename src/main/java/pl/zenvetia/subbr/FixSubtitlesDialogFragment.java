/*
 * Asks which subtitle fixes to apply, with one checkable option per FixSubtitlesTask.WORKERS entry
 * titled from that worker's resource, and all checked by default. The checked flags are saved to
 * the bundle and restored on recreation. Apply passes the array to the target fragment, which must
 * be a SubtitleListFragment. Each toggle re-runs validateData, which enables Apply only while at
 * least one option is checked.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

public class FixSubtitlesDialogFragment extends DialogFragment {
	private static final String SAVED_STATE_CHECKED_OPTIONS = "checked_options";
	
	private boolean[] mCheckedOptions;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* Prepare the list. */
        String[] options = new String[FixSubtitlesTask.WORKERS.length];
        for (int i = 0; i < options.length; i++) {
        	options[i] = getString(FixSubtitlesTask.WORKERS[i].worker.getTitleResourceId());
        }
        
        if (savedInstanceState != null) {
        	/* Copy checked list from a bundle. */
        	mCheckedOptions = savedInstanceState.getBooleanArray(SAVED_STATE_CHECKED_OPTIONS);
        } else {
	        /* Set up boolean list of checked items. */
	        mCheckedOptions = new boolean[options.length];
	        /* Check all by default. */
	        for (int i = 0; i < mCheckedOptions.length; i++) mCheckedOptions[i] = true;
        }
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_title_fix_subtitles);
		
		/* Setup list. */
		builder.setMultiChoiceItems(options, mCheckedOptions, 
					new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which,
                    boolean isChecked) {
            	
            	/* Set value for the item. */
                mCheckedOptions[which] = isChecked;
                
                validateData((AlertDialog)dialog);
            }
        });

        builder.setPositiveButton(R.string.button_apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            	
            	((SubtitleListFragment) getTargetFragment())
            				.onFixSubtitlesDialogPositiveResult(mCheckedOptions);
            }
        });
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
				
		AlertDialog dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	@Override
        	public void onShow(DialogInterface dialog) {
        		
        	}
        });
		
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	/* Save state. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBooleanArray(SAVED_STATE_CHECKED_OPTIONS, mCheckedOptions);
	}
	
	/* Make sure that at least one option is checked. */
	private void validateData(AlertDialog dialog) {
		Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		if (okButton != null) {
			boolean enabled = false;
			
			for (boolean checked : mCheckedOptions) {
				if (checked == true) {
					enabled = true;
					break;
				}
			}
			
			okButton.setEnabled(enabled);
		}
	}
}
