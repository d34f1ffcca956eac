/*
 * Shows a single-choice list of frame rates from a resource array and reports the chosen rate to
 * the target SubtitleListFragment. A nonzero preferred rate is rounded to three decimals, added to
 * the list if absent, and preselected. If that entry is picked, the unrounded preferred value is
 * returned. Cancel goes through onCancel to onFrameRateNegativeResult. The preferred rate survives
 * recreation through the saved instance state.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * DialogFragment to choose a framerate
 * Use setTargetFragment() on instance
 * Calls onFrameRatePositiveResult and onFrameRateNegativeResult on target fragment
 */
public class FramerateDialogFragment extends DialogFragment {
	
	private final static String SAVED_STATE_PREFERRED_FRAMERATE = "preferred_framerate";
	
	private double mPreferredFrameRate;
	private int mPreferredIndex;
	private ArrayList<String> mFrameRatesList;
	
	public FramerateDialogFragment() { }
	
	public void setPreferredFrameRate(double frameRate) {
		mPreferredFrameRate = frameRate;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a nonzero rate is ever saved, so a missing key keeps whatever setPreferredFrameRate
		// set.
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE_PREFERRED_FRAMERATE)) {
			mPreferredFrameRate = savedInstanceState.getDouble(SAVED_STATE_PREFERRED_FRAMERATE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_title_framerate);
		
		// -1 tells setSingleChoiceItems to check no item.
		mPreferredIndex = -1;
		mFrameRatesList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.array_framerates)));
		
		if (mPreferredFrameRate != 0.0) {
			// Rounds to three decimals: 23.976023 becomes 23976.023, rounds to 23976, and gives
			// 23.976.
			double videoHeaderFrameRate = Math.round(mPreferredFrameRate * 1000) / 1000.0; 
			// String.format uses the default locale, which may write a comma; replacing it gives a
			// dot that Double.parseDouble accepts later.
			String videoFrameRate = String.format("%.3f", videoHeaderFrameRate).replace(',', '.');
			if (!mFrameRatesList.contains(videoFrameRate)) {
				mFrameRatesList.add(videoFrameRate);
				// The sort compares strings, not numbers, so "100.000" comes before "23.976".
				Collections.sort(mFrameRatesList);
			}
			// The index is looked up after sorting, because sorting can move the entry.
			mPreferredIndex = mFrameRatesList.indexOf(videoFrameRate);
		}
		String[] frameRatesArray = new String[mFrameRatesList.size()];
		mFrameRatesList.toArray(frameRatesArray);
		// Picking any item enables OK, which onShow may have disabled.
		builder.setSingleChoiceItems(frameRatesArray, mPreferredIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int selectedItemIndex = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				double selectedFrameRate;
				// The preferred entry maps back to the exact rate, for example 23.976023 rather
				// than 23.976.
				if (selectedItemIndex == mPreferredIndex) {
					selectedFrameRate = mPreferredFrameRate;
				} else {
					selectedFrameRate = Double.parseDouble(mFrameRatesList.get(selectedItemIndex));
				}
				((SubtitleListFragment)getTargetFragment()).onFrameRatePositiveResult(selectedFrameRate);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// OK is disabled only when there is no preferred rate and nothing is checked, so a
				// rate can't be confirmed before one is chosen.
				if (mPreferredFrameRate == 0 && ((AlertDialog)dialog).getListView().getCheckedItemPosition() < 0) {
					((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	
    @Override
	public void onCancel(DialogInterface dialog) {
    	// With no activity, the dialog is detached and nothing is reported.
    	if (getActivity() != null) {
    		((SubtitleListFragment)getTargetFragment()).onFrameRateNegativeResult();
    	}
	}


    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	if (mPreferredFrameRate != 0) {
    		outState.putDouble(SAVED_STATE_PREFERRED_FRAMERATE, mPreferredFrameRate);
    	}
    }
}
