package pl.zenvetia.subbr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter of the select-mode spinner. Its single entry has id 0, so the spinner's own first
 * selection is ignored by the listener; SpinnerActionMode reports a re-pick of it with id 1. The
 * closed view shows the selected count out of the total, e.g. "3/10"; the drop-down entry offers
 * select all, or deselect all when everything is selected.
 */
public class SpinnerAdapterActionMode extends BaseAdapter {

    private final Context mContext;
    private int mValue;
    private int mMaxValue;

    public SpinnerAdapterActionMode(Context context) {
        mContext = context;
    }

    public void setValue(int value) {
        mValue = value;
        notifyDataSetChanged();
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        notifyDataSetChanged();
    }

    /**
     * Same rule as the listeners: everything counts as selected unless the count is below the
     * total, so an empty list offers deselect all.
     */
    private boolean isAllSelected() {
        return mValue >= mMaxValue;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return mContext.getString(isAllSelected() ? R.string.label_deselect_all : R.string.label_select_all);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The root of R.layout.action_spinner_item is the TextView itself.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.action_spinner_item, parent, false);

        ((TextView) convertView).setText(mValue + "/" + mMaxValue);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.action_spinner_dropdown_item, parent, false);

        TextView tv = (TextView) convertView.findViewById(R.id.action_spinner_dropdown_text);
        if (tv != null) {
            // Same icon and label as the select-all action item of the text layout.
            boolean allSelected = isAllSelected();
            tv.setText(allSelected ? R.string.label_deselect_all : R.string.label_select_all);
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    allSelected ? R.drawable.ic_action_deselect_all : R.drawable.ic_action_select_all, 0, 0, 0);
        }

        return convertView;
    }
}
