package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Lets the user pick a text colour, opening on mColor; the target fragment must be a
 * SubtitleListFragment.
 */
public class ColorPickerDialogFragment extends DialogFragment {
    private int mColor;
    private ColorPicker mColorPicker;

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mColor = savedInstanceState.getInt("color");
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.color_picker_fragment, null);
        mColorPicker = (ColorPicker) view.findViewById(R.id.color_picker);
        SVBar svBar = (SVBar) view.findViewById(R.id.color_svbar);
        // The bar is joined first, so setColor also moves it to the colour's saturation and value.
        mColorPicker.addSVBar(svBar);
        mColorPicker.setColor(mColor);
        mColorPicker.setOldCenterColor(mColor);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_title_color_picker)
            .setView(view)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((SubtitleListFragment) getTargetFragment()).onColorPickerDialogPositiveResult(mColorPicker.getColor());
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        return builder.create();
    }

    /**
     * Keeps the opening colour; the picker's own view state restores the colour being picked.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("color", mColor);
    }
}
