/*
 * Edits one subtitle in an AlertDialog: its text in an EditText, and its start and end times
 * through buttons that open AdjustSyncDialogFragment. The adjust dialog gets this fragment as its
 * target and reports back through onAdjustTime. mTimeToAdjust remembers which button opened it. OK
 * turns the text back into spans and passes the index and subtitle to the target fragment, which
 * must be a SubtitleListFragment. setSubtitle must be called before the first show; after
 * recreation, the state comes from the saved bundle.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.zenvetia.subbr.subtitle.SpannedParser;
import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.TimeSpan;

public class SubtitleEditDialogFragment extends DialogFragment implements TimeAdjustableDialogFragment {

    private static final int ADJUST_START_TIME = 1;
    private static final int ADJUST_END_TIME = 2;

    private int mIndex;
    private Subtitle mSubtitle;
    private Button mStartButton;
    private Button mEndButton;
    private int mTimeToAdjust;

    public void setSubtitle(int index, Subtitle subtitle) {
        mIndex = index;
        mSubtitle = subtitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the bundle overrides anything set by setSubtitle, including which time is
        // pending adjustment.
        if (savedInstanceState != null) {
            mIndex = savedInstanceState.getInt("index");
            mSubtitle = (Subtitle) savedInstanceState.getSerializable("subtitle");
            mTimeToAdjust = savedInstanceState.getInt("time_to_adjust");
        }

        // The spans become HTML tags with newline line breaks, so the styling stays editable as
        // markup in the text box.
        final String text = SpannedParser.parseSpanned(mSubtitle.getSpanned(), SpannedParser.TEXTSTYLING_HTML, SpannedParser.LINEBREAK_NEWLINE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.subtitle_edit_fragment, null);

        mStartButton = (Button)view.findViewById(R.id.subtitle_edit_start_button);
        mStartButton.setText(mSubtitle.getStart().toString());
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records which time the adjust dialog's result will be applied to.
                mTimeToAdjust = ADJUST_START_TIME;
                AdjustSyncDialogFragment dlg = new AdjustSyncDialogFragment();
                dlg.setTargetFragment(SubtitleEditDialogFragment.this, 0);
                dlg.show(getFragmentManager(), "AdjustSyncDialogFragment");
            }
        });

        mEndButton = (Button)view.findViewById(R.id.subtitle_edit_end_button);
        mEndButton.setText(mSubtitle.getEnd().toString());
        mEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimeToAdjust = ADJUST_END_TIME;
                AdjustSyncDialogFragment dlg = new AdjustSyncDialogFragment();
                dlg.setTargetFragment(SubtitleEditDialogFragment.this, 0);
                dlg.show(getFragmentManager(), "AdjustSyncDialogFragment");
            }
        });

        final EditText editText = (EditText)view.findViewById(R.id.subtitle_edit_text);
        editText.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_edit_subtitle)
                .setView(view)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // Html.fromHtml treats raw newlines as whitespace, so they become <br />
                        // tags to keep the line breaks typed in the box.
                        String modified = editText.getText().toString().replace("\n", "<br />");
                        // The same Subtitle object is updated and then handed back with its index,
                        // so the list fragment knows which row it belongs to.
                        mSubtitle.setSpanned(Html.fromHtml(modified));

                        ((SubtitleListFragment)getTargetFragment()).onSubtitleDialogPositiveResult(mIndex, mSubtitle);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("index", mIndex);
        savedInstanceState.putSerializable("subtitle", mSubtitle);
        // Saving mTimeToAdjust lets a still-open adjust dialog update the right time after
        // recreation.
        savedInstanceState.putInt("time_to_adjust", mTimeToAdjust);
    }

    @Override
    public void onAdjustTime(int direction, int minutes, int seconds, int milliseconds) {
        // The offset is built with zero hours and flattened to milliseconds. TimeSpan.fromTime
        // applies whatever the direction value means.
        double totalMilliseconds = TimeSpan.fromTime(direction, 0, minutes, seconds, milliseconds).getTotalMilliseconds();
        TimeSpan ts = null;

        switch (mTimeToAdjust) {
            case ADJUST_START_TIME:
                ts = mSubtitle.getStart();
                break;
            case ADJUST_END_TIME:
                ts = mSubtitle.getEnd();
                break;
            default:
                break;
        }

        // If no time button has been pressed, mTimeToAdjust is 0, which matches neither case, so
        // nothing changes.
        if (ts != null) {
            ts.addMilliseconds(totalMilliseconds);

            switch (mTimeToAdjust) {
                case ADJUST_START_TIME:
                    // The button text is refreshed from the adjusted TimeSpan.
                    mStartButton.setText(ts.toString());
                    break;
                case ADJUST_END_TIME:
                    mEndButton.setText(ts.toString());
                    break;
                default:
                    break;
            }
        }
    }
}
