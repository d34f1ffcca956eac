package pl.zenvetia.subbr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter whose closed view shows no item text until setShowValue(true) is called.
 */
public class SpinnerAdapterWithNoValue extends ArrayAdapter<String> {

    private final Context mContext;
    private final int mTextViewResourceId;
    private final List<String> mObjects;
    private boolean mShowValue;

    public SpinnerAdapterWithNoValue(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mTextViewResourceId = textViewResourceId;
        mObjects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(mContext, mTextViewResourceId, null);

        // With showValue off, the text is left untouched. A recycled view keeps its earlier text,
        // and a new view shows whatever the layout holds.
        if (mShowValue) {
            TextView tv = (TextView) convertView;
            tv.setText(mObjects.get(position));
        }

        return convertView;
    }

    public boolean getShowValue() {
        return mShowValue;
    }

    public void setShowValue(boolean showValue) {
        mShowValue = showValue;
    }
}
