/*
 * Writes a list of subtitles to a file in the background and reports the outcome to a
 * SubtitleListFragment. The caller sets the writer, path, charset, frame rate, subtitles and
 * backup flag before the task runs. doInBackground optionally backs up an existing file and
 * returns the writer's result.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.nio.charset.Charset;
import java.util.List;

import pl.zenvetia.subbr.subtitle.Subtitle;
import pl.zenvetia.subbr.subtitle.SubtitleBackup;
import pl.zenvetia.subbr.subtitle.writer.SubtitleWriter;
import pl.zenvetia.subbr.utils.FileUtils;

public class SaveSubtitlesTask extends FragmentTask {

  private List<Subtitle> mSubtitles;
  private SubtitleWriter mWriter;
  private String mFilePath;
  private Charset mCharset;
  private double mFrameRate;
  private boolean mAutoBackup;

  public SaveSubtitlesTask(final Context context) {
    super(context);
  }

  public void setAutoBackup(final boolean autoBackup) {
    mAutoBackup = autoBackup;
  }

  public void setSubtitles(final List<Subtitle> subtitles) {
    mSubtitles = subtitles;
  }

  public void setFilePath(final String path) {
    mFilePath = path;
  }

  public void setCharset(final Charset charset) {
    mCharset = charset;
  }

  public void setFrameRate(final double frameRate) {
    mFrameRate = frameRate;
  }

  public void setWriter(final SubtitleWriter writer) {
    mWriter = writer;
  }

  @Override
  protected Boolean doInBackground(final Void... params) {
    // The backup runs before the writer, so it sees the file's contents before they are
    // overwritten. It is skipped when auto-backup is off or nothing exists at the path yet.
    if (mAutoBackup && FileUtils.exists(mFilePath)) {
      SubtitleBackup.backupFile(mFilePath);
    }
    return mWriter.write(mFilePath, mSubtitles, mCharset, mFrameRate);
  }

  @Override
  protected void onSucceeded(final Fragment fragment) {
    // The fragment may be null, and then no callback is made.
    if (fragment != null) {
      ((SubtitleListFragment)fragment).onSaveSubtitlesTaskSucceeded(mFilePath);
    }
  }

  @Override
  protected void onFailed(final Fragment fragment) {
    if (fragment != null) {
      ((SubtitleListFragment)fragment).onSaveSubtitleTaskFailed();
    }
  }

}
