/*
 * Gates Google Analytics reporting behind one static flag: initialize sets it, and every other
 * method does nothing while it is false, which is also its value before initialize runs. When the
 * flag is on, the activity start and stop hooks and the event sends go through the EasyTracker
 * instance, skipping the call if none is returned. The notify methods only fix the category,
 * action and label passed to send.
 */
package pl.zenvetia.subbr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Analytics 
{
	public static final String CATEGORY_UI = "ui_action";
	public static final String ACTION_BUTTON_PRESS = "button_press";
	
	public static final String CATEGORY_SUBTITLE = "subtitle_action";
	public static final String ACTION_SUBTITLE_SAVE = "subtitle_save";
	public static final String ACTION_SUBTITLE_LOAD = "subtitle_load";
	
	/**
	 * Static, so the result of initialize holds for every caller in the process until initialize
	 * runs again.
	 */
	private static boolean isEnabled;
	
	public static void initialize(Context context)
	{
		// A build value of 3, or analytics turned off through Build, overrides the user
		// preference; otherwise the preference decides, and it defaults to on when never set.
		if ((Build.getBuild(context) == 3) 
			|| (!Build.getAnalyticsEnabled(context)))
		{
			isEnabled = false;
		}
		else
		{
			SharedPreferences perference = 
					PreferenceManager.getDefaultSharedPreferences(context);
			isEnabled = perference.getBoolean(context.getString(R.string.pref_google_analytics), true);
		}
	}
	
	public static void startActivity(Activity activity)
	{
		if (isEnabled)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(activity);
			if (easyTracker != null)
			{
				easyTracker.activityStart(activity); 
			}
		}
	}
	
	public static void stopActivity(Activity activity)
	{
		if (isEnabled)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(activity);
			if (easyTracker != null)
			{
				easyTracker.activityStop(activity); 
			}
		}
	}
	
	public static void send(Context context, String category, String action, String label, Long value)
	{
		if (isEnabled)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(context);
			if (easyTracker != null)
			{
				easyTracker.send(MapBuilder.createEvent(
						category, action, label, value).build());
			}
		}
	}

	public static void notifyButtonClicked(Context context, String buttonName, Long value)
	{
		send(context, CATEGORY_UI, ACTION_BUTTON_PRESS, buttonName, value);
	}

	public static void notifySubtitleLoaded(Context context, String formatName, Long value)
	{
		send(context, CATEGORY_SUBTITLE, ACTION_SUBTITLE_LOAD, formatName, value);
	}

	public static void notifySubtitleLoadFailed(Context context, Long value)
	{
		// Failed loads share the load action and are told apart only by this fixed label.
		send(context, CATEGORY_SUBTITLE, ACTION_SUBTITLE_LOAD, "Unknown format", value);
	}

	public static void notifySubtitleSaved(Context context, String formatName, Long value)
	{
		send(context, CATEGORY_SUBTITLE, ACTION_SUBTITLE_SAVE, formatName, value);
	}
}
