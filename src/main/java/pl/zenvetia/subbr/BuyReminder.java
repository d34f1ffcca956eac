/*
 * Counts app launches in the default shared preferences and, on every thirtieth counted launch,
 * tells the caller to show a dialog asking the user to buy the pro version. check advances the
 * counter and returns whether to prompt, showReminder displays the dialog, and resetReminder puts
 * the counter back to zero; the caller decides when to call each.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

public class BuyReminder 
{
	/**
	 * check returns true once the incremented count reaches this value, then restarts the count
	 * from zero.
	 */
	private static final int LANUNCHES_UNTIL_PROMPT = 30;
	
	public static class ReminderDialogFragment extends DialogFragment 
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
	    {
			super.onCreate(savedInstanceState);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(getString(R.string.dialog_title_become_pro))
				.setMessage(R.string.msg_pro_reminder)
				.setPositiveButton(R.string.button_become_pro, new DialogInterface.OnClickListener() 
		        {
		        	public void onClick(DialogInterface dialog, int which) 
		        	{
		        		dialog.dismiss();
						
						try
						{
							String marketLink = getActivity().getString(R.string.market_pro_uri);
							Uri uri = Uri.parse(marketLink);
							
							Intent intent = new Intent(
								Intent.ACTION_VIEW, uri);
							// Opens the market URI from resources; the click is logged only if an
							// activity handled the intent, because a missing handler jumps to the
							// catch first.
							getActivity().startActivity(intent);
	        				Analytics.notifyButtonClicked(getActivity(), "pro_reminder_become_pro_button", null);
						}
						catch (ActivityNotFoundException e)
						{
							e.printStackTrace();
						}
					}
		        }).setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() 
		        {
		        	public void onClick(DialogInterface dialog, int which) 
		        	{
		        		dialog.cancel();
        				Analytics.notifyButtonClicked(getActivity(), "pro_reminder_no_thanks_button", null);
					}
		        });
			
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			// Consuming the back key keeps the dialog open until one of its two buttons is
			// pressed.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
		        @Override
		        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
		        {
		        	if (keyCode == KeyEvent.KEYCODE_BACK)
		        	{
		        		return true;
		        	}
		        	
		        	return false;
		        }

		    });
			
			return dialog;
	    }
	}
	
	public static boolean check(ActionBarActivity activity)
	{
		boolean showPrompt = false;
		
		SharedPreferences perference = PreferenceManager.getDefaultSharedPreferences(activity);
		
		int launchCount = perference.getInt(activity.getString(R.string.pref_buy_reminder_count), 0);
		
		if (launchCount >= 0) // a negative count disables the reminder
		{
			// For example, a stored 29 becomes 30, which reaches the threshold, so 0 is written
			// and true is returned; a stored 5 becomes 6 and is saved.
			++launchCount;
			
			SharedPreferences.Editor editor = perference.edit();
			if (launchCount >= LANUNCHES_UNTIL_PROMPT)
			{
				// reset count
				editor.putInt(activity.getString(R.string.pref_buy_reminder_count), 0);
				// commit writes the preferences synchronously, before check returns.
				editor.commit();
				showPrompt = true;
			}
			else
			{
				editor.putInt(activity.getString(R.string.pref_buy_reminder_count), launchCount);
				editor.commit();
			}
		}
		
		return showPrompt;
	}
	
	public static void resetReminder(ActionBarActivity activity)
	{
		SharedPreferences perference = PreferenceManager.getDefaultSharedPreferences(activity);
		
		SharedPreferences.Editor editor = perference.edit();
		// Writing zero restarts the count, and it also re-enables a reminder that a negative value
		// had disabled.
		editor.putInt(activity.getString(R.string.pref_buy_reminder_count), 0);
		editor.commit();
	}
	
	public static void showReminder(ActionBarActivity activity)
	{
		DialogFragment fragment = new ReminderDialogFragment();
		fragment.show(activity.getSupportFragmentManager(), "BuyReminderDialogFragment");
	}
}
