/*
 * Feeds a ListView with subtitle rows and keeps a separate set of selected row positions. Each row
 * shows a 1-based index and the styled text. It shows the start and end times and an arrow only
 * when the subtitle's times are valid, and the indicator background marks selection. The selection
 * is a SparseBooleanArray holding only true entries, so its size is the selected count. It is
 * keyed by position, which is why deleteSelected clears it after removing rows. The list given to
 * setSubtitles is held by reference, and add and remove change it directly.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

public class SubtitleListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<Subtitle> mSubtitles;
    private SparseBooleanArray mSelectedPositions;

    public SubtitleListAdapter(Context context) {
        mContext = context;
        mSelectedPositions = new SparseBooleanArray();
    }

    public void setSubtitles(List<Subtitle> subtitles) {
        mSubtitles = subtitles;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.subtitle_list_item, null);
        }

        LinearLayout indicatorLayout = (LinearLayout) convertView.findViewById(R.id.subtitle_item_indicator_layout);
        // Selection is applied again on every bind, because a recycled row carries the previous
        // row's background.
        if (mSelectedPositions.get(position))
            indicatorLayout.setBackgroundResource(R.drawable.subtitle_indicator_selector_checked);
        else
            indicatorLayout.setBackgroundResource(R.drawable.subtitle_indicator_selector);

        // Before setSubtitles is called, rows are bound with selection state only.
        if (mSubtitles != null) {
            Subtitle item = mSubtitles.get(position);

            if (item != null) {
                TextView subtitleText = (TextView) convertView.findViewById(R.id.subtitle_item_content_text);
                if (subtitleText != null) {
                    subtitleText.setText(item.getSpanned());
                    subtitleText.setHorizontallyScrolling(true);
                }

                // The shown number is position + 1, so the first row reads 1.
                TextView subtitleIndexText = (TextView) convertView.findViewById(R.id.subtitle_item_index_text);
                if (subtitleIndexText != null)
                    subtitleIndexText.setText(Integer.toString(position + 1));

                TextView subtitleStartText = (TextView) convertView.findViewById(R.id.subtitle_item_start_text);
                TextView subtitleEndText = (TextView) convertView.findViewById(R.id.subtitle_item_end_text);
                // A recycled row may still show another subtitle's times.
                subtitleStartText.setText("");
                subtitleEndText.setText("");
                // For invalid times both fields stay empty and the arrow is set to INVISIBLE,
                // which keeps its layout space.
                if (item.isTimeValid()) {
                    TimeSpan startTime = item.getStart();
                    if (startTime != null)
                        subtitleStartText.setText(startTime.toString());

                    TimeSpan endTime = item.getEnd();
                    if (endTime != null)
                        subtitleEndText.setText(endTime.toString());

                    View timeArrow = convertView.findViewById(R.id.subtitle_item_arrow_image);
                    if (timeArrow != null)
                        timeArrow.setVisibility(View.VISIBLE);
                } else {
                    View timeArrow = convertView.findViewById(R.id.subtitle_item_arrow_image);
                    if (timeArrow != null)
                        timeArrow.setVisibility(View.INVISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when items are removed.
        return false;
    }

    @Override
    public boolean isEmpty() {
        return mSubtitles == null || mSubtitles.isEmpty();
    }

    @Override
    public int getCount() {
        return (mSubtitles != null) ? mSubtitles.size() : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Subtitle getItem(int position) {
        return (mSubtitles != null) ? mSubtitles.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does nothing until setSubtitles has supplied a list.
     */
    public void add(Subtitle subtitle) {
        if (mSubtitles != null) {
            mSubtitles.add(subtitle);

            notifyDataSetChanged();
        }
    }

    public void remove(Subtitle subtitle) {
        if (mSubtitles != null) {
            mSubtitles.remove(subtitle);

            notifyDataSetChanged();
        }
    }

    /**
     * Walks the list positions in order, so the result keeps list order. Selected positions at or
     * beyond the list size are ignored.
     */
    public Collection<Subtitle> getSelected() {
        Collection<Subtitle> selected = new ArrayList<>();

        if (mSubtitles != null) {
            int size = mSubtitles.size();
            for (int i = 0; i < size; ++i) {
                if (mSelectedPositions.get(i))
                    selected.add(mSubtitles.get(i));
            }
        }

        return selected;
    }

    public void toggleSelection(int position) {
        // The entry is deleted rather than set to false, which keeps getSelectedCount equal to the
        // number of selected rows. For example, toggling row 3 twice leaves the size at 0.
        if (mSelectedPositions.get(position))
            mSelectedPositions.delete(position);
        else
            mSelectedPositions.put(position, true);

        notifyDataSetChanged();
    }

    public void selectAll() {
        // Marks every position from 0 to size-1. Without a list, nothing happens.
        if (mSubtitles != null) {
            int size = mSubtitles.size();
            for (int i = 0; i < size; ++i)
                mSelectedPositions.put(i, true);

            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the selection with a new array that holds only the true entries of the argument;
     * the argument itself is not kept.
     */
    public void selectAll(SparseBooleanArray selected) {
        mSelectedPositions = new SparseBooleanArray(selected.size());

        int size = selected.size();
        for (int i = 0; i < size; ++i) {
            int key = selected.keyAt(i);
            boolean value = selected.valueAt(i);
            // False entries are left out, so the size stays the number of selected rows.
            if (value)
                mSelectedPositions.put(key, value);
        }
    }

    public void removeSelection() {
        mSelectedPositions = new SparseBooleanArray();

        notifyDataSetChanged();
    }

    public void deleteSelected() {
        // Removes the selected objects first and then resets the selection, because after the
        // shift the old positions would point at different rows.
        if (mSubtitles != null)
            mSubtitles.removeAll(getSelected());

        mSelectedPositions = new SparseBooleanArray();

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        // This count is right only because false entries are never stored.
        return mSelectedPositions.size();
    }

    /**
     * Returns the live array rather than a copy, so changes by the caller alter this adapter's
     * selection. That holds until removeSelection, deleteSelected or selectAll(SparseBooleanArray)
     * replaces the array.
     */
    public SparseBooleanArray getSelectedPositions() {
        return mSelectedPositions;
    }
}
