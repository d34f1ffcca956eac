/*
 * Applies one styling action to a collection of subtitles as a FragmentTask. On success it tells
 * the SubtitleListFragment through onTextStylingTaskSucceeded. Callers set the subtitles and the
 * action code before running the task, and also the colour for ACTION_COLOR. Bold, italic and
 * underline act as toggles over the whole group.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.Collection;

import pl.zenvetia.subbr.subtitle.Subtitle;

public class TextStylingTask extends FragmentTask {

    public final static int ACTION_REMOVE = 1;
    public final static int ACTION_COLOR = 2;
    public final static int ACTION_BOLD = 3;
    public final static int ACTION_ITALIC = 4;
    public final static int ACTION_UNDERLINE = 5;

    private Collection<Subtitle> mSubtitles;
    private int mAction;
    private int mColor;

    public TextStylingTask(Context context) {
        super(context);
    }

    public void setSubtitles(Collection<Subtitle> subtitles) {
        mSubtitles = subtitles;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        switch (mAction) {
            case ACTION_REMOVE:
                doRemoveStyle();
                break;
            case ACTION_COLOR:
                doColor();
                break;
            case ACTION_BOLD:
                doBold();
                break;
            case ACTION_ITALIC:
                doItalic();
                break;
            case ACTION_UNDERLINE:
                doUnderline();
                break;
            default:
                break;
        }

        // Returns true for every action, including unknown codes that did nothing.
        return true;
    }

    @Override
    protected void onSucceeded(Fragment fragment) {
        // Any non-null fragment passed here is cast to SubtitleListFragment, so it must be one.
        if (fragment != null)
            ((SubtitleListFragment)fragment).onTextStylingTaskSucceeded();
    }

    @Override
    protected void onFailed(Fragment fragment) {
    }

    private void doColor() {
        for (Subtitle subtitle : mSubtitles)
            subtitle.setColor(mColor);
    }

    private void doBold() {
        // Bold is removed only when every subtitle is already bold; a single non-bold item makes
        // the whole group bold. For example, 2 of 3 bold gives 3 bold, and 3 of 3 gives none. An
        // empty collection leaves isAllBold true but changes nothing.
        boolean isAllBold = true;
        for (Subtitle subtitle : mSubtitles) {
            if (!subtitle.isBold()) {
                isAllBold = false;
                break;
            }
        }

        for (Subtitle subtitle : mSubtitles) {
            if (isAllBold)
                subtitle.removeBold();
            else
                subtitle.setBold();
        }
    }

    private void doItalic() {
        // Same all-or-nothing toggle rule as doBold, applied to italics.
        boolean isAllItalic = true;
        for (Subtitle subtitle : mSubtitles) {
            if (!subtitle.isItalic()) {
                isAllItalic = false;
                break;
            }
        }

        for (Subtitle subtitle : mSubtitles) {
            if (isAllItalic)
                subtitle.removeItalic();
            else
                subtitle.setItalic();
        }
    }

    private void doUnderline() {
        // Same toggle rule again, applied to underline.
        boolean isAllUnderline = true;
        for (Subtitle subtitle : mSubtitles) {
            if (!subtitle.isUnderline()) {
                isAllUnderline = false;
                break;
            }
        }

        for (Subtitle subtitle : mSubtitles) {
            if (isAllUnderline)
                subtitle.removeUnderline();
            else
                subtitle.setUnderline();
        }
    }

    private void doRemoveStyle() {
        for (Subtitle subtitle : mSubtitles)
            subtitle.removeStyle();
    }
}
