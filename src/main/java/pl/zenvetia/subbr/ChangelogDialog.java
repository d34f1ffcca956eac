/*
 * Shows a "what's new" dialog built from a raw changelog resource. check compares the app's
 * current version name with the one stored in default shared preferences, saves the new one and
 * reports whether it changed, so a caller can decide whether to call show. show builds an
 * AlertDialog around a ListView whose ChangelogAdapter is bound to an empty list. When the dialog
 * appears, parseElements reads the resource line by line into ChangelogElement entries and the
 * adapter is told to redraw. Each entry is rendered as version, date, optional information and one
 * sub-row per added or fixed item.
 */
package pl.zenvetia.subbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ChangelogDialog {
	/**
	 * Plain holder for one parsed changelog entry; a field stays null when the resource has no
	 * line for it, and the adapter hides the matching views in that case.
	 */
	public static class ChangelogElement {
		public String version;
		public String date;
		public String information;
		public List<String> fixedList;
		public List<String> addedList;
	}
	
	/**
	 * Renders each ChangelogElement into the given row layout and inflates extra sub-rows for its
	 * added and fixed items.
	 */
	public static class ChangelogAdapter extends ArrayAdapter<ChangelogElement> {
		private final Context mContext;
		private final int mResourceId;
		
		public ChangelogAdapter(Context context, int textViewResourceId, List<ChangelogElement> objects) {
			super(context, textViewResourceId, objects);
			mContext = context;
			mResourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflater is needed both for the row itself and for the sub-rows added by
			// addDynamicItem.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(mResourceId, null);
			}
			
			final ChangelogElement item = getItem(position);
			
			// A null item leaves the row as inflated or recycled, with whatever text it held
			// before.
			if (item != null) {
				TextView versionText = (TextView) convertView.findViewById(R.id.changelog_version_text);
				if (versionText != null) versionText.setText(mContext.getString(R.string.label_version) + " " + item.version);
				
				TextView dateText = (TextView) convertView.findViewById(R.id.changelog_date_text);
				if (dateText != null) dateText.setText(item.date);
				
				TextView infoText = (TextView) convertView.findViewById(R.id.changelog_information_text);
				if (infoText != null) {
					if (item.information != null) {
						infoText.setVisibility(ViewGroup.VISIBLE);
						infoText.setText(item.information);
					} else {
						infoText.setVisibility(ViewGroup.GONE);
					}
				}
				
				LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.changelog_dynamic_layout);
				if (layout != null) {
					// The dynamic area is shown only when at least one list has an entry; for
					// example, an element with one "*" line and no "#" lines still shows one
					// sub-row.
					if ((item.addedList != null && item.addedList.size() > 0) || (item.fixedList != null && item.fixedList.size() > 0)) {
						layout.setVisibility(ViewGroup.VISIBLE);
						// A recycled row still holds the sub-rows of the element it showed before,
						// so they are cleared before new ones are added.
						layout.removeAllViews();
						
						// Added items are placed before fixed items, whatever order their lines
						// had in the resource.
						if (item.addedList != null) {
							for (String elem : item.addedList) {
								addDynamicItem(inflater, layout, mContext.getString(R.string.label_changelog_added) + ": " + elem);
							}
						}
						
						if (item.fixedList != null) {
							for (String elem : item.fixedList) {
								addDynamicItem(inflater, layout, mContext.getString(R.string.label_changelog_fixed) + ": " + elem);
							}
						}
					} else {
						layout.setVisibility(ViewGroup.GONE);
					}
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Returns true when the stored version differs from the installed one, and stores the
	 * installed one so the next call returns false. On first run the stored value defaults to "",
	 * so the result is true unless the version lookup also left an empty string. If the lookup
	 * throws, currentVersion stays "" and that empty value is what gets compared and saved.
	 */
	public static boolean check(Activity activity) {
		boolean result = false;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String lastVersion = pref.getString(activity.getString(R.string.pref_last_version), "");
		String currentVersion = "";

		try {
			currentVersion  = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (!currentVersion.equals(lastVersion)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(activity.getString(R.string.pref_last_version), currentVersion);
			// commit writes synchronously, so the new version is persisted before this method
			// returns.
			editor.commit();
			
			result = true;
		}
		
		return result;
	}
	
	public static void show(final Activity activity) {
		// Starts empty; the adapter gets this same list, which parseElements fills once the dialog
		// appears, and is then told of the change.
		final List<ChangelogElement> elements = new ArrayList<ChangelogElement>();
		
		final ChangelogAdapter adapter = new ChangelogAdapter(activity, R.layout.changelog_item, elements);
		// If the inflated view is not a ListView the cast throws; the null check only covers a
		// null result.
		ListView changelogView = (ListView) activity.getLayoutInflater().inflate(R.layout.changelog_dialog, null);
		if (changelogView != null) changelogView.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.dialog_title_whats_new)
			.setView(changelogView)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	        		dialog.dismiss();
	            }
			});
		
		AlertDialog dialog = builder.create();

		// Parsing is deferred until the dialog is on screen, then the list the adapter already
		// holds is filled in place and notifyDataSetChanged makes the ListView draw the new rows.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				parseElements(activity, elements);
				adapter.notifyDataSetChanged();
			}
        });
		
		dialog.show();
	}
	
	/**
	 * Inflates one sub-row, sets its text and appends it to the given layout; a null inflation
	 * adds nothing.
	 */
	private static void addDynamicItem(LayoutInflater inflater, LinearLayout layout, final String text) {
		View subitem = inflater.inflate(R.layout.changelog_subitem, null);
		if (subitem != null) {
			TextView subitemText = (TextView) subitem.findViewById(R.id.changelog_subitem_text);
			if (subitemText != null) subitemText.setText(text);
			layout.addView(subitem);
		}
	}

	/**
	 * Builds elements from the raw resource. A "$" line closes the current element and opens a new
	 * one, so every other marker applies to the most recent "$" entry. For example "$ 1.2", "%
	 * 2020", "* Search" yields version "1.2", date "2020" and addedList ["Search"]. Marker lines
	 * seen before any "$" are ignored because element is still null.
	 */
	private static void parseElements(final Context context, final List<ChangelogElement> elements) {
		String line;
		ChangelogElement element = null;
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.changelog)));

			// Line markers: $ version, % date, * added, ! information, # fixed
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				
				// Empty lines map to character 0, and lines with an unknown first character also
				// match no case, so both are skipped.
				switch (line.length() > 0 ? line.charAt(0) : 0) {
				case '$':
					if (element != null) {
						elements.add(element);
					}
						
					element = new ChangelogElement();
					// substring(1) drops the marker and trim removes the space after it, so "$
					// 1.2" becomes "1.2".
					element.version = line.substring(1).trim();
					break;

				case '%':
					if (element != null) element.date = line.substring(1).trim();
					break;

				case '*':
					if (element != null) {
						if (element.addedList == null) element.addedList = new ArrayList<String>();
						element.addedList.add(line.substring(1).trim());
					}
					break;

				case '!':
					if (element != null) element.information = line.substring(1).trim();
					break;

				case '#':
					if (element != null) {
						if (element.fixedList == null) element.fixedList = new ArrayList<String>();
						element.fixedList.add(line.substring(1).trim());
					}
					break;
				}
			}
			
			// The last element has no following "$" line to close it, so it is added here after
			// the loop.
			if (element != null) {
				elements.add(element);
			}

			reader.close();
		} catch (IOException e) {
			// On a read error the elements parsed so far stay in the list and the reader is not
			// closed.
			e.printStackTrace();
		}
	}
}
