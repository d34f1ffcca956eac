/*
 * Shows a dialog where the user picks a signed time offset of minutes, seconds and milliseconds
 * with three number pickers and a plus/minus button, and hands it to the target fragment's
 * onAdjustTime when Apply is pressed. onCreateDialog restores the four fields from the saved
 * bundle and builds the dialog. onStart looks up the controls in the created dialog and wires each
 * picker and the button to write straight into those fields, rechecking the Apply button through
 * validateData on every change. onSaveInstanceState writes the same fields back, so a recreated
 * dialog shows the same offset.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import net.simonvt.numberpicker.NumberPicker;

public class AdjustSyncDialogFragment extends DialogFragment 
{
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreateDialog; the two sets
	 * must match.
	 */
	private static final String SAVED_STATE_DIRECTION = "direction";
	private static final String SAVED_STATE_MINUTES = "minutes";
	private static final String SAVED_STATE_SECONDS = "seconds";
	private static final String SAVED_STATE_MILLISECONDS = "milliseconds";
	
	/**
	 * Sign of the offset, kept at +1 or -1: it starts at 1 and the direction button only
	 * multiplies it by -1.
	 */
	private int mDirection;	
	private int mMinutes;
	private int mSeconds;
	/**
	 * Index of the millisecond picker, 0 to 19, not a count of milliseconds; index 3 means 150 ms.
	 */
	private int mMilliseconds;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// Without a saved bundle the three amounts keep their default of zero, and only the
		// direction needs a starting value.
		if (savedInstanceState != null)
		{
			mDirection = savedInstanceState.getInt(SAVED_STATE_DIRECTION);
			mMinutes = savedInstanceState.getInt(SAVED_STATE_MINUTES);
			mSeconds = savedInstanceState.getInt(SAVED_STATE_SECONDS);
			mMilliseconds = savedInstanceState.getInt(SAVED_STATE_MILLISECONDS);
		}
		else
		{
			mDirection = 1;
		}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.adjust_sync_fragment, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_title_adjust_sync);
		builder.setView(view);
		builder.setPositiveButton(R.string.button_apply, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		dialog.dismiss();
				
				// millisecond picker works in 50 ms steps
				TimeAdjustableDialogFragment target = (TimeAdjustableDialogFragment) getTargetFragment();
				// The target fragment must implement TimeAdjustableDialogFragment or the cast
				// throws; for example direction -1, 0 min, 2 s and index 4 arrive as (-1, 0, 2,
				// 200).
				target.onAdjustTime(
					mDirection, mMinutes, mSeconds, mMilliseconds * 50);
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

        // The pickers live in the dialog's view, so they are looked up here, after onCreateDialog
        // has created the dialog.
        final AlertDialog dlg = (AlertDialog) getDialog();
        
        InputMethodManager imm = 
        		(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Display labels: values60 holds "00" to "59" for minutes and seconds, and values20 holds
        // "000" to "950" in 50 ms steps, so picker index i shows i*50.
        String values60[] = new String[60];
        String values20[] = new String[20];
        
        for (int i = 0; i < 60; ++i)
		{
			values60[i] = String.format("%02d", i);
		}
		
        for (int i = 0; i < 20; ++i)
		{
			values20[i] = String.format("%03d", i * 50);
		}
        
        final NumberPicker minutePicker = 
        		(NumberPicker) dlg.findViewById(R.id.adjust_sync_minute_picker);
                
        if (minutePicker != null)
        {
        	minutePicker.setMinValue(0);
        	// The range must match the label array, here 0 to 59, because setDisplayedValues needs
        	// one label per value.
        	minutePicker.setMaxValue(values60.length - 1);
        	// Seeding from the field keeps a restored value on screen after recreation.
        	minutePicker.setValue(mMinutes);
            minutePicker.setDisplayedValues(values60);
            minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() 
            {	
        		@Override
        		public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
        		{
        			mMinutes = newVal;
        			validateData(dlg);
        		}
        	});
            
            // Applied after setup so the picker can only be scrolled, not typed into.
            disableNumberPickerManualEditing(imm, minutePicker);
        }
        
        final NumberPicker secondPicker = 
        		(NumberPicker) dlg.findViewById(R.id.adjust_sync_second_picker);
        
        if (secondPicker != null)
        {
        	secondPicker.setMinValue(0);
        	secondPicker.setMaxValue(values60.length - 1);
        	secondPicker.setValue(mSeconds);
            secondPicker.setDisplayedValues(values60);
            secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() 
            {	
        		@Override
        		public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
        		{
        			mSeconds = newVal;
        			validateData(dlg);
        		}
        	});
            
            disableNumberPickerManualEditing(imm, secondPicker);
        }
        
        final NumberPicker millisecondPicker = 
        		(NumberPicker) dlg.findViewById(R.id.adjust_sync_millisecond_picker);
        
        if (millisecondPicker != null)
        {
        	millisecondPicker.setMinValue(0);
        	// The top index 19 is shown as "950"; the stored value stays the index and is scaled
        	// only when Apply is pressed.
        	millisecondPicker.setMaxValue(values20.length - 1);
        	millisecondPicker.setValue(mMilliseconds);
            millisecondPicker.setDisplayedValues(values20);
            millisecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() 
            {	
        		@Override
        		public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
        		{
        			mMilliseconds = newVal;
        			validateData(dlg);
        		}
        	});
            
            disableNumberPickerManualEditing(imm, millisecondPicker);
        }
        
        final ImageButton dirButton = 
        		(ImageButton) dlg.findViewById(R.id.adjust_sync_dir_button);
        
        if (dirButton != null)
        {
        	dirButton.setOnClickListener(new View.OnClickListener() 
        	{	
        		@Override
        		public void onClick(View v) 
        		{
        			// Flips between +1 and -1, then refreshes the icon to match.
        			mDirection *= -1;
        			setDirection(dirButton);
        		}
        	});
        	
        	setDirection(dirButton);
        }

        setDirection(dirButton);
        // Sets Apply's starting state, which is disabled while all three amounts are zero, as they
        // are on a first show.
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
		savedInstanceState.putInt(SAVED_STATE_DIRECTION, mDirection);
		savedInstanceState.putInt(SAVED_STATE_MINUTES, mMinutes);
		savedInstanceState.putInt(SAVED_STATE_SECONDS, mSeconds);
		savedInstanceState.putInt(SAVED_STATE_MILLISECONDS, mMilliseconds);
	}

	/**
	 * Shows ic_plus for a positive direction and ic_minus otherwise.
	 */
	private void setDirection(ImageButton button)
	{
		button.setImageResource(
			mDirection > 0 ? R.drawable.ic_plus : R.drawable.ic_minus);
	}
	
	/**
	 * Apply is enabled only when at least one amount is non-zero, whatever the direction.
	 * getButton can return null, and then nothing changes.
	 */
	private void validateData(AlertDialog dialog)
	{
		Button applyButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (applyButton != null)
		{
			applyButton.setEnabled(
				(mMinutes != 0) || (mSeconds != 0) || (mMilliseconds != 0));
		}
	}
	
	/**
	 * Finds the first EditText child of the picker and strips its clickability, focus and input
	 * type, so tapping it cannot start editing. It also hides the soft keyboard for that field's
	 * window. The loop stops after the first EditText, and a picker without one is left as is.
	 */
	private static void disableNumberPickerManualEditing(InputMethodManager imm, NumberPicker picker)
	{
		int childCount = picker.getChildCount();
		for (int i = 0; i < childCount; ++i)
		{
			View childView = picker.getChildAt(i);
			if (childView instanceof EditText)
			{
				EditText et = (EditText) childView;
				et.setClickable(false);
				et.setFocusable(false);
	            et.setFocusableInTouchMode(false);
	            et.setInputType(InputType.TYPE_NULL);
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			}
		}
	}
}
