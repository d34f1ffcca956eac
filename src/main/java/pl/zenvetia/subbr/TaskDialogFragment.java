package pl.zenvetia.subbr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a progress dialog the user can't cancel while a FragmentTask runs, then reports the
 * task's result to the target fragment. setTask and setMessage must be called before showing.
 * The instance is retained, so the task and its dialog outlive a configuration change.
 */
public class TaskDialogFragment extends DialogFragment {
	private FragmentTask mTask;
	private String mMessage;
	private boolean mFinished;
	private boolean mResult;
	
	public void setTask(FragmentTask task) {
		mTask = task;
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	/**
	 * Runs once per task, because a retained fragment is not created again on rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		setCancelable(false);
		
		if (mTask != null) {
			mTask.setFragment(this);
			mTask.execute();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(mMessage);
		return dialog;
	}
	
	/**
	 * A retained dialog would otherwise dismiss itself through its dismiss message on rotation.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
	/**
	 * A task that ended while paused is reported now. An instance restored without its task (the
	 * process was killed) has nothing to wait for and just closes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (mFinished || mTask == null) {
			finish();
		}
	}
	
	/**
	 * Called by FragmentTask.onPostExecute on the UI thread.
	 */
	public void taskFinished(boolean result) {
		mFinished = true;
		mResult = result;
		
		if (isResumed()) {
			finish();
		}
	}
	
	private void finish() {
		dismiss();
		
		if (mTask != null) {
			if (mResult) {
				mTask.onSucceeded(getTargetFragment());
			} else {
				mTask.onFailed(getTargetFragment());
			}
		}
	}
}
