/*
 * Builds a two-button dialog with no state of its own. Only the delete button reaches the target
 * fragment, through onDeleteSubtitlesDialogPositiveResult; cancel reports nothing.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirms deleting the selected subtitles; the target fragment must be a SubtitleListFragment.
 */
public class DeleteSubtitlesDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_title_delete_subtitles)
            .setMessage(R.string.msg_delete_subtitles)
            .setPositiveButton(R.string.button_delete_now, new DialogInterface.OnClickListener() {
                // Nothing is saved in the bundle, because the dialog carries no data: after
                // recreation it shows the same text, and the callback goes to the target fragment
                // that the fragment manager restores.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((SubtitleListFragment) getTargetFragment()).onDeleteSubtitlesDialogPositiveResult();
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Using cancel rather than dismiss runs any cancel listener before the dialog
                    // closes; the target fragment is not called.
                    dialog.cancel();
                }
            });
        return builder.create();
    }
}
