/*
 * Adapter that draws a list of FileItem rows and tracks which positions are selected. getView
 * picks a plain hint layout or a file layout, and the file layout shows name, size or element
 * count, storage free space and modification time, with a background that reflects selection.
 * Selection is a SparseBooleanArray keyed by position, so it is reset whenever items are removed.
 * The item list is the caller's own and is changed in place by deleteSelected.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.os.StatFs;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.zenvetia.subbr.utils.PathUtils;

public class FileListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<FileItem> mItems;
	/**
	 * Keyed by list position; toggleSelection deletes a key rather than storing false.
	 */
	private SparseBooleanArray mSelectedPositions;
	
	public FileListAdapter(Context context, List<FileItem> items) {
		mContext = context;
		mItems = items;
		mSelectedPositions = new SparseBooleanArray();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileItem item = mItems.get(position);
		
		// A null item returns convertView untouched, which may be null when nothing is being
		// recycled.
		if (item != null) {
			convertView = item.getType() == FileItem.TYPE_HINT
				? getHintView(item, position, convertView, parent)
				: getFileView(item, position, convertView, parent);
		}
		
		return convertView;
	}
	
	private View getHintView(FileItem item, int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.file_list_hint_item, null);
		}
		
		return convertView;
	}
	
	private View getFileView(FileItem item, int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.file_list_item, null);
		}
		
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.file_item_indicator_layout);
		if (layout != null) {
			// Recycled rows keep the last background, so it is set on every call from the
			// selection state of this position.
			layout.setBackgroundResource(mSelectedPositions.get(position) ? R.drawable.file_indicator_selector_checked : R.drawable.file_item_selector);
		}
		
		final int itemType = item.getType();
		final long lastModified = item.getLastModified();
		String fileSize = "", fileName = "";
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.file_item_icon);
		if (icon != null) icon.setImageResource(item.getIcon());
			
		TextView nameText = (TextView) convertView.findViewById(R.id.file_item_name_text);
		TextView sizeText = (TextView) convertView.findViewById(R.id.file_item_size_text);
		
		if (nameText != null && sizeText != null) {		
			if (itemType == FileItem.TYPE_FILE) {
				fileName = item.getFileName();
				fileSize = PathUtils.getFileReadableSize(item.getSize());
				
				sizeText.setText(fileSize);
				nameText.setText(fileName);
			} else if (itemType == FileItem.TYPE_FOLDER) {
				fileName = item.getFileName();
				long size = item.getSize();
				
				// For folders the size field is shown as an element count with a label, not as
				// bytes.
				sizeText.setText(size + " " + mContext.getString(R.string.label_element));
				nameText.setText(fileName);
			} else if (itemType == FileItem.TYPE_STORAGE) {
				try {
					// StatFs throws IllegalArgumentException for a path it cannot stat, which is
					// caught below and leaves the size text blank.
					StatFs statFs = new StatFs(item.getPath());

					final long blockSize = statFs.getBlockSize();
					
					// blockSize is a long, so the int block counts are widened before multiplying
					// and large volumes do not overflow.
					String availBlocks = PathUtils.getFileReadableSize(statFs.getAvailableBlocks() * blockSize);
					String countBlocks = PathUtils.getFileReadableSize(statFs.getBlockCount() * blockSize);

					String statInfo = String.format(mContext.getString(R.string.label_stat_format), availBlocks, countBlocks);
					
					sizeText.setText(statInfo);
				}
				catch (IllegalArgumentException e) {
					sizeText.setText("");
				}
				
				nameText.setText(item.getFileName());
			} else {
				sizeText.setText("");
				nameText.setText("");
			}
		}
		
		TextView dateText = (TextView) convertView.findViewById(R.id.file_item_date_text);
		if (dateText != null) {
			// 0 means no time was set; INVISIBLE keeps the row's layout space unlike GONE.
			if (lastModified != 0) {
				String lastModifiedString = getDateFormat().format(new Date(item.getLastModified()));
				
				dateText.setText(lastModifiedString);
				dateText.setVisibility(ViewGroup.VISIBLE);
			} else {
				dateText.setVisibility(ViewGroup.INVISIBLE);
			}
		}
		
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Hint rows are disabled.
		return false;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, file rows (0) and hint rows (1), so the ListView only passes a recycled view
		// of the same layout back to getHintView or getFileView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		FileItem item = mItems.get(position);
		return item != null && item.getType() == FileItem.TYPE_HINT ? 1 : 0;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which shift when the listing changes.
		return false;
	}

	@Override
	public boolean isEmpty() {
		return mItems == null || mItems.isEmpty();
	}

	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return mItems != null && mItems.get(position).getType() != FileItem.TYPE_HINT;
	}
	
	@Override
	public FileItem getItem(int position) {
		return mItems != null ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Walks every position in order and collects the items whose position is marked true, so the
	 * result follows list order.
	 */
	public Collection<FileItem> getSelected() {
		Collection<FileItem> itemList = new ArrayList<FileItem>();

		if (mItems != null) {
			int count = mItems.size();
			for (int i = 0; i < count; i++) {
				if (mSelectedPositions.get(i)) {
					itemList.add(mItems.get(i));
				}
			}
		}
		
		return itemList;
	}

	public void toggleSelection(int position) {
		if (mSelectedPositions.get(position)) {
			mSelectedPositions.delete(position);
		} else {
			mSelectedPositions.put(position, true);
		}
		
		notifyDataSetChanged();
	}
	
	public void selectAll() {
		if (mItems != null) {
			int count = mItems.size();
			for (int i = 0; i < count; i++) {
				mSelectedPositions.put(i, true);
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Replaces the selection with a copy of the given keys and values, including any false
	 * entries, and does not call notifyDataSetChanged.
	 */
	public void selectAll(SparseBooleanArray selectedItems) {
		mSelectedPositions = new SparseBooleanArray(selectedItems.size());
		
		int count = selectedItems.size();
		for (int i = 0; i < count; i++) {
			int position = selectedItems.keyAt(i);
			boolean selected = selectedItems.valueAt(i);
			mSelectedPositions.put(position, selected);
		}
	}
	
	public void removeSelection() {
		mSelectedPositions = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the selected items from the shared list, then clears the selection because later
	 * positions have shifted and old keys would point at the wrong rows.
	 */
	public void deleteSelected() {
		if (mItems != null) {
			mItems.removeAll(getSelected());
		}
		
		mSelectedPositions = new SparseBooleanArray();		
		notifyDataSetChanged();
	}
	
	/**
	 * Counts the keys in the array, so a false entry copied in by selectAll(SparseBooleanArray) is
	 * counted too.
	 */
	public int getSelectedCount() {
		return mSelectedPositions.size();
	}
	
	/**
	 * Returns the live array, not a copy, so changes by the caller affect this adapter's
	 * selection.
	 */
	public SparseBooleanArray getSelectedPositions() {
		return mSelectedPositions;
	}

	/**
	 * A new instance is fetched on every call, in the default locale's date and time style.
	 */
	public static DateFormat getDateFormat() {
		return DateFormat.getDateTimeInstance();
	}
}
