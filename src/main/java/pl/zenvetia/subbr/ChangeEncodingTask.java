/*
 * Background task that applies a chosen charset to a subtitle file and then passes that file to
 * the SubtitleListFragment. Both setters must be called before the task runs. doInBackground
 * always reports success, and a null file skips the charset change.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.nio.charset.Charset;

import pl.zenvetia.subbr.subtitle.SubtitleFile;

public class ChangeEncodingTask extends FragmentTask
{
	private SubtitleFile mSubtitleFile;
	private Charset mCharset;
	
	public ChangeEncodingTask(Context context) 
	{
		super(context);
	}
	
	public void setSubtitleFile(SubtitleFile subtitleFile)
	{
		mSubtitleFile = subtitleFile;
	}
	
	public void setCharset(Charset charset)
	{
		mCharset = charset;
	}

	@Override
	protected void onSucceeded(Fragment fragment) 
	{
		if (fragment != null)
		{
			((SubtitleListFragment) fragment).onChangeEncodingTaskSucceeded(mSubtitleFile);
		}
	}

	@Override
	protected void onFailed(Fragment fragment) 
	{
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		if (mSubtitleFile != null)
		{
			mSubtitleFile.setCharset(mCharset);
		}
		
		return true;
	}

}
