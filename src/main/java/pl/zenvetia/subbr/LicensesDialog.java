/*
 * Shows a dialog listing licenses read from a raw text resource. Each entry sits between {E} and
 * {/E}, with its title inside {T}…{/T} and its content inside {C}…{/C}. Parsing runs when the
 * dialog is shown and fills a list shared with the adapter. The adapter then draws each title as
 * plain text and each content as HTML with clickable links.
 */
package pl.zenvetia.subbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LicensesDialog {

	public static class LicenseElement {
		
		public final String title;
		public final String content;
		
		public LicenseElement(String title, String content) {
			this.title = title;
			this.content = content;
		}
	}
	
	public static class LicensesAdapter extends ArrayAdapter<LicenseElement> {

		private final Context mContext;
		private final int mResourceId;

		public LicensesAdapter(Context context, int textViewResourceId, List<LicenseElement> objects) {
			super(context, textViewResourceId, objects);
			mContext = context;
			mResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled row is reused, so only the two text views are refilled.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(mResourceId, null);
			}

			LicenseElement element = getItem(position);
			if (element != null) {
				TextView text = (TextView)rowView.findViewById(R.id.license_title_text);
				if (text != null) {
					text.setText(element.title);
				}
				text = (TextView)rowView.findViewById(R.id.license_content_text);
				if (text != null) {
					// HTML ignores raw newlines, so they become <br />; LinkMovementMethod makes
					// the links respond to taps.
					text.setText(Html.fromHtml(element.content.replace("\n", "<br />")));
					text.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
			return rowView;
		}
	}
	
	/**
	 * Returns null unless all four markers are found; the +3 skips each three-character opening
	 * marker. For example, "{T}MIT{/T}{C}text{/C}" gives title "MIT" and content "text". The {C}
	 * search starts at the start of the element, not after the title.
	 */
	private static LicenseElement parseElement(String elementString) {
		LicenseElement result = null;
		
		int titleBegin = elementString.indexOf("{T}");
		if (titleBegin >= 0) {
			int titleEnd = elementString.indexOf("{/T}", titleBegin + 3);
			if (titleEnd >= 0) {
				int contentBegin = elementString.indexOf("{C}");
				if (contentBegin >= 0) {
					int contentEnd = elementString.indexOf("{/C}", contentBegin + 3);
					if (contentEnd >= 0) {
						String title = elementString.substring(titleBegin + 3, titleEnd);
						String content = elementString.substring(contentBegin + 3, contentEnd);
						result = new LicenseElement(title, content);
					}
				}
			}
		}
		return result;
	}
	
	@SuppressWarnings("resource")
	private static void parseElements(Context context, List<LicenseElement> elementList) {
		StringBuilder fileContents = new StringBuilder();
		try {
			// On an IOException, whatever was read so far is still parsed, with each line ending
			// in "\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.licenses)));
			String line;
			while ((line = reader.readLine()) != null) {
				fileContents.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// i finds the next {E} from j, j is moved to the matching {/E}, then 4 is added to skip
		// "{/E}". For "{E}a{/E}{E}b{/E}": i=0, j=4 gives "a", and j becomes 8; then i=8, j=12
		// gives "b", and the loop ends. A missing {/E} stops the loop.
		for (int i,j = 0; (i = fileContents.indexOf("{E}", j)) >= 0; j = j + 4) {
			if ((j = fileContents.indexOf("{/E}", i + 3)) >= 0) {
				LicenseElement element = parseElement(fileContents.substring(i + 3, j));
				// Malformed entries are skipped without any message.
				if (element != null) {
					elementList.add(element);
				}
			} else {
				break;
			}
		}
	}
	
	public static void show(final Activity activity) {
		// The list is shared with the adapter and is filled only once the dialog is shown, and the
		// adapter is then told of the change.
		final List<LicenseElement> licenseElements = new ArrayList<LicenseElement>();

		final LicensesAdapter adapter = new LicensesAdapter(activity, R.layout.license_item, licenseElements);
		ListView view = (ListView)activity.getLayoutInflater().inflate(R.layout.licenses_dialog, null);
		if (view != null) {
			view.setAdapter(adapter);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_licenses)
				.setView(view)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The resource is read on the UI thread once the dialog appears, then the adapter
				// redraws.
				parseElements(activity, licenseElements);
				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}
}
