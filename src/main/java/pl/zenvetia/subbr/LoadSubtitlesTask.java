/*
 * Loads a subtitle file in the background, using a path and charset set before it runs. The task
 * succeeds only if the file parses and holds at least one subtitle. The path and loaded file are
 * then handed to a FileManagerFragment, and any other outcome calls its failure callback.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.nio.charset.Charset;

import pl.zenvetia.subbr.subtitle.SubtitleFile;

/**
 * AsyncTask to load subtitles from file
 */
public class LoadSubtitlesTask extends FragmentTask {
	
	private String mFilePath;
	private Charset mCharset;
	private SubtitleFile mSubtitleFile;
	
	public LoadSubtitlesTask(Context context) {
		super(context);
	}
	
	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}
	
	public void setCharset(Charset charset) {
		mCharset = charset;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mSubtitleFile = SubtitleFile.fromFile(getContext(), mFilePath, mCharset, true);
		// A null result and a file with no subtitles both count as failure.
		return mSubtitleFile != null && mSubtitleFile.getSubtitles().size() > 0;
	}

	@Override
	protected void onSucceeded(Fragment fragment) {
		if (fragment != null) {
			((FileManagerFragment)fragment).onLoadSubtitlesTaskSucceeded(mFilePath, mSubtitleFile);
		}
	}

	@Override
	protected void onFailed(Fragment fragment) {
		if (fragment != null) {
			((FileManagerFragment)fragment).onLoadSubtitlesTaskFailed();
		}
	}
}
