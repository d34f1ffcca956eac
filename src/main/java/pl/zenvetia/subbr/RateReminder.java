package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;

/**
 * Counts launches in a preference and signals that the rate prompt is due on every 10th call of
 * check; BuyReminder's prompt (every 30th) wins over it and resets it. A negative count disables
 * the reminder.
 */
public class RateReminder {
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    public static class ReminderDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // As with the buy reminder, the dialog closes only through one of its buttons.
            setCancelable(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_rate_reminder)
                .setMessage(R.string.msg_rate_reminder)
                .setPositiveButton(R.string.label_rate_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The same market page as the rate item in the settings. Once it has
                        // opened, the reminder is switched off.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_pro_uri)));
                            getActivity().startActivity(intent);
                            setCount(getActivity(), -1);
                            Analytics.notifyButtonClicked(getActivity(), "rate_reminder_rate_button", null);
                        }
                        catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.button_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setCount(getActivity(), 0);
                        Analytics.notifyButtonClicked(getActivity(), "rate_reminder_later_button", null);
                    }
                })
                .setNegativeButton(R.string.button_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setCount(getActivity(), -1);
                        Analytics.notifyButtonClicked(getActivity(), "rate_reminder_never_button", null);
                    }
                });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Call once per launch. Returns true when the prompt is due, for example when a stored 9
     * becomes 10, which is reset to 0.
     */
    public static boolean check(ActionBarActivity activity) {
        boolean showPrompt = false;

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        int launchCount = preference.getInt(activity.getString(R.string.pref_rate_reminder_count), 0);

        if (launchCount >= 0) { // a negative count disables the reminder
            ++launchCount;
            if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
                launchCount = 0;
                showPrompt = true;
            }
            setCount(activity, launchCount);
        }

        return showPrompt;
    }

    /**
     * Restarts the 10-launch wait. Unlike BuyReminder's, it leaves a disabled reminder (negative
     * count, after "never" or rating) disabled, since it runs whenever the buy prompt shows.
     */
    public static void resetReminder(ActionBarActivity activity) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preference.getInt(activity.getString(R.string.pref_rate_reminder_count), 0) >= 0) {
            setCount(activity, 0);
        }
    }

    public static void showReminder(ActionBarActivity activity) {
        DialogFragment fragment = new ReminderDialogFragment();
        fragment.show(activity.getSupportFragmentManager(), "RateReminderDialogFragment");
    }

    private static void setCount(Context context, int count) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(context.getString(R.string.pref_rate_reminder_count), count);
        editor.commit();
    }
}
