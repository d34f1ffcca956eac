/*
 * A Spinner whose two setSelection overloads also report a reselection, so picking the position
 * that is already selected still reaches the item-selected listener, which the plain widget skips.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerActionMode extends Spinner {

    public SpinnerActionMode(Context context) {
        super(context);
    }

    public SpinnerActionMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerActionMode(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Notifies the listener even when the already selected item is chosen again
    @Override
    public void setSelection(int position, boolean animate) {
        // The position is compared before the super call, because afterwards it would match. The
        // listener is then called directly with id 1, and this assumes a listener has been set.
        boolean isSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);

        if (isSelected)
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, 1);
    }

    @Override
    public void setSelection(int position) {
        boolean isSelected = position == getSelectedItemPosition();
        super.setSelection(position);

        if (isSelected)
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, 1);
    }
}
