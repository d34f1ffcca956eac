/*
 * Dialog for choosing a current and a destination frame rate from one list built by
 * FrameRateUtils.fillFrameRates, and passing both rates to the target SubtitleListFragment when
 * Apply is pressed. onCreateDialog restores state and builds the dialog. onStart fills the rate
 * list and its labels, gives each spinner its own adapter and restores the selections. Selections
 * are kept as indices into mFrameRatesList, with -1 meaning none yet, and validateData enables
 * Apply only for two different selections. The preferred and source rates are saved along with the
 * indices, so the same list can be rebuilt after recreation.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import pl.zenvetia.subbr.utils.FrameRateUtils;

public class ChangeSpeedDialogFragment extends DialogFragment 
{
	private static final String SAVED_STATE_PREFERRED_FRAMERATE = "preferred_framerate";
	private static final String SAVED_STATE_SOURCE_FRAMERATE = "source_framerate";
	private static final String SAVED_STATE_SELECTED_CURRENT_FRAMERATE_INDEX = "selected_current_framerate_index";
	private static final String SAVED_STATE_SELECTED_DESTINATION_FRAMERATE_INDEX = "selected_destination_framerate_index";
	
	/**
	 * Inputs to fillFrameRates, set by the caller before the dialog is shown and restored from the
	 * bundle after recreation.
	 */
	private double mPreferredFrameRate;
	private double mSourceFrameRate;
	/**
	 * Positions in mFrameRatesList, which line up with the spinner labels; -1 means no choice, and
	 * onStart replaces it with the preferred index.
	 */
	private int mSelectedCurrentFrameRateIndex = -1;
	private int mSelectedDestinationFrameRateIndex = -1;
		
	/**
	 * Numeric rates filled in onStart in the same order as the display labels, so a spinner
	 * position indexes straight into this list.
	 */
	private final List<Double> mFrameRatesList = new ArrayList<Double>();
	
	private SpinnerAdapterWithNoValue mCurrentFrameRatesAdapter;
	private SpinnerAdapterWithNoValue mDestinationFrameRatesAdapter;
	
	public void setPreferredFrameRate(double frameRate)
	{
		mPreferredFrameRate = frameRate;
	}
	
	public void setSourceFrameRate(double frameRate)
	{
		mSourceFrameRate = frameRate;
	}
	
	/**
	 * A position the spinner listeners treat as no real pick; each spinner is set to it before its
	 * listener is attached and before the stored selection is applied.
	 */
	private static final int INVALID_SELECTION = 1000;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			mPreferredFrameRate = savedInstanceState.getDouble(SAVED_STATE_PREFERRED_FRAMERATE);
			mSourceFrameRate = savedInstanceState.getDouble(SAVED_STATE_SOURCE_FRAMERATE);
			mSelectedCurrentFrameRateIndex = savedInstanceState.getInt(SAVED_STATE_SELECTED_CURRENT_FRAMERATE_INDEX);
			mSelectedDestinationFrameRateIndex = savedInstanceState.getInt(SAVED_STATE_SELECTED_DESTINATION_FRAMERATE_INDEX);
		}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View view = inflater.inflate(R.layout.change_speed_fragment, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_title_change_speed);
		builder.setView(view);
		builder.setPositiveButton(R.string.button_apply, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		dialog.dismiss();
				
        		double currentFrameRate;
        		// Without a selection the rate passed on is 0, though validateData keeps Apply
        		// disabled in that case.
        		if (mSelectedCurrentFrameRateIndex >= 0)
        		{
        			currentFrameRate = mFrameRatesList.get(mSelectedCurrentFrameRateIndex);
        		}
        		else
        		{
        			currentFrameRate = 0;
        		}
        		
        		double destinationFrameRate;
        		if (mSelectedDestinationFrameRateIndex >= 0)
        		{
        			destinationFrameRate = mFrameRatesList.get(mSelectedDestinationFrameRateIndex);
        		}
        		else
        		{
        			destinationFrameRate = 0;
        		}
        		
        		// The target must be a SubtitleListFragment or this cast throws.
        		SubtitleListFragment slf = (SubtitleListFragment) getTargetFragment();
        		slf.onChangeSpeedDialogPositiveResult(
        			currentFrameRate,
        			destinationFrameRate);
			}
        });
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		dialog.cancel();
			}
        });
		
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
           @Override
           public void onShow(DialogInterface dialog) 
           {
           }
       });
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		final AlertDialog dlg = (AlertDialog) getDialog();
		
		final List<String> displayFrameRatesList = new ArrayList<String>();
		// fillFrameRates fills both lists and returns the index of the preferred rate, which
		// becomes the default for any side still unset.
		int preferredFrameRateIndex = 
			FrameRateUtils.fillFrameRates(
				getActivity(), 
				displayFrameRatesList, 
				mFrameRatesList,
				mPreferredFrameRate,
				mSourceFrameRate);

		// A restored index is kept; only an unset one takes the default.
		if (mSelectedCurrentFrameRateIndex < 0)
		{
			mSelectedCurrentFrameRateIndex = preferredFrameRateIndex;
		}
		
		if (mSelectedDestinationFrameRateIndex < 0)
		{
			mSelectedDestinationFrameRateIndex = preferredFrameRateIndex;
		}
		
		mCurrentFrameRatesAdapter = new SpinnerAdapterWithNoValue(
			getActivity(),
			android.R.layout.simple_spinner_item,
			displayFrameRatesList);
		mCurrentFrameRatesAdapter.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);
		
		// Each spinner has its own adapter over the shared labels, so the showValue set after a pick
		// affects only that spinner.
		mDestinationFrameRatesAdapter = new SpinnerAdapterWithNoValue(
			getActivity(),
			android.R.layout.simple_spinner_item,
			displayFrameRatesList);
		mDestinationFrameRatesAdapter.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);
		
		Spinner currentFrameRateSpinner = 
			(Spinner) dlg.findViewById(R.id.change_speed_current_framerate_spinner);
		currentFrameRateSpinner.setAdapter(mCurrentFrameRatesAdapter);
		currentFrameRateSpinner.setSelection(INVALID_SELECTION);
		Spinner destinationFrameRateSpinner = 
			(Spinner) dlg.findViewById(R.id.change_speed_destination_framerate_spinner);
		destinationFrameRateSpinner.setAdapter(mDestinationFrameRatesAdapter);
		destinationFrameRateSpinner.setSelection(INVALID_SELECTION);
		
		currentFrameRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> adapterView, 
		    	View view, int position, long id) 
		    {
		    	// Positions equal to INVALID_SELECTION are ignored; a real one is stored, turns on
		    	// showValue for this spinner's adapter, refreshes it and rechecks Apply.
		    	if (position != INVALID_SELECTION)
		    	{
		    		mSelectedCurrentFrameRateIndex = position;
		    		
		    		mCurrentFrameRatesAdapter.setShowValue(true);
		    		mCurrentFrameRatesAdapter.notifyDataSetChanged();
		    		
		    		validateData(dlg);
		    	}
		    }
		    
		    @Override
		    public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		
		destinationFrameRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> adapterView, 
		    	View view, int position, long id) 
		    {
		    	if (position != INVALID_SELECTION)
		    	{
		    		mSelectedDestinationFrameRateIndex = position;
		    		
		    		mDestinationFrameRatesAdapter.setShowValue(true);
		    		mDestinationFrameRatesAdapter.notifyDataSetChanged();
		    		
		    		validateData(dlg);
		    	}
		    }
		    
		    @Override
		    public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		
		// Setting the stored index lets the listener above record it and switch on showValue when
		// the spinner reports that selection.
		if (mSelectedCurrentFrameRateIndex >= 0)
		{
			currentFrameRateSpinner.setSelection(mSelectedCurrentFrameRateIndex);
		}
		
		if (mSelectedDestinationFrameRateIndex >= 0)
		{
			destinationFrameRateSpinner.setSelection(mSelectedDestinationFrameRateIndex);
		}
        
        // Example: when both sides take the preferred index, say 3, the indices are equal and
        // Apply stays disabled until the user moves one spinner.
        validateData(dlg);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// The rates are saved as well, because onStart rebuilds the list from them after
		// recreation.
		savedInstanceState.putDouble(SAVED_STATE_PREFERRED_FRAMERATE, mPreferredFrameRate);
		savedInstanceState.putDouble(SAVED_STATE_SOURCE_FRAMERATE, mSourceFrameRate);
		savedInstanceState.putInt(SAVED_STATE_SELECTED_CURRENT_FRAMERATE_INDEX, mSelectedCurrentFrameRateIndex);
		savedInstanceState.putInt(SAVED_STATE_SELECTED_DESTINATION_FRAMERATE_INDEX, mSelectedDestinationFrameRateIndex);
	}
	
	/**
	 * Apply is enabled only when both indices are set and differ. getButton can return null, and
	 * then nothing changes.
	 */
	private void validateData(AlertDialog dialog)
	{
		Button applyButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (applyButton != null)
		{
			applyButton.setEnabled(
				(mSelectedCurrentFrameRateIndex >= 0) && 
				(mSelectedDestinationFrameRateIndex >= 0) && 
				(mSelectedCurrentFrameRateIndex != mSelectedDestinationFrameRateIndex));
		}
	}
}
