/*
 * Renders each PropertyPair as a row of two text views, the key as a string resource and the value
 * as text. It reuses recycled rows when available. mItems is the same list handed to the
 * ArrayAdapter base, so values changed in place appear after notifyDataSetChanged.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.zenvetia.subbr.FilePropertiesDialogFragment.PropertyPair;

public class FilePropertiesListAdapter extends ArrayAdapter<PropertyPair> {
	
	private final Context mContext;
	private final List<PropertyPair> mItems;
	
	public FilePropertiesListAdapter(Context context, List<PropertyPair> items) {
		super(context, R.layout.file_properties_list_item, items);
		
		mContext = context;
		mItems = items;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
            			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.file_properties_list_item, null);
        }

        TextView keyTextView = (TextView) row.findViewById(R.id.file_properties_key_text);
        TextView valueTextView = (TextView) row.findViewById(R.id.file_properties_value_text);
        
        PropertyPair data = mItems.get(position);
        
        // getKey is an int, so this overload looks it up as a string resource id.
        keyTextView.setText(data.getKey());
        valueTextView.setText(data.getValue());
        
        return row;
    }
}
