package pl.zenvetia.subbr;

/**
 * Callback receiving the file and the chosen code page index.
 */
public interface CodepageSelectableFragment {
	public void onCodepageSelected(FileItem file, int selected);
}
