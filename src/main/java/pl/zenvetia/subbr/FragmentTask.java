/*
 * Base for background tasks that hold a Context and an optional TaskDialogFragment. When the work
 * ends, the boolean result is passed to that fragment's taskFinished; subclasses provide
 * onSucceeded and onFailed, which take the fragment to report to.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

public abstract class FragmentTask extends AsyncTask<Void, Void, Boolean> {

	private final Context mContext;
	private TaskDialogFragment mFragment;

	public FragmentTask(Context context) {
		mContext = context;
	}

	public void setFragment(TaskDialogFragment fragment) {
		mFragment = fragment;
	}
	
	public Context getContext() {
		return mContext;
	}

	protected abstract void onSucceeded(Fragment fragment);
	protected abstract void onFailed(Fragment fragment);
	
	@Override
	protected void onProgressUpdate(Void... progress) { }
	
	@Override
	protected void onPostExecute(Boolean result) {
		// With no fragment set, the result is dropped.
		if (mFragment != null) {
			mFragment.taskFinished(result.booleanValue());
		}
	}
}
