/*
 * One row of a file listing: a file, folder, storage root or a hint row, with its path, display
 * name, size, icon, hidden flag and modification time. Path, type and size are fixed at
 * construction; the rest can be set later. compareTo gives the listing order, and Serializable
 * lets the dialogs store an item in their saved state.
 */
package pl.zenvetia.subbr;

import java.io.Serializable;

import pl.zenvetia.subbr.utils.PathUtils;

public class FileItem implements Comparable<FileItem>, Serializable {
	public static final int TYPE_FILE = 0;
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_STORAGE = 2;
	public static final int TYPE_HINT = 10;
	
	private final String mPath;
	private String mFileName;
	private final int mType;
	private final long mSize;
	private int mIcon;
	private boolean mIsHidden = false;
	private long mLastModified = 0;
	
	public FileItem(String path, long size, int type) {
		mPath = path;
		// The display name defaults to the part after the last '/'; with no '/' lastIndexOf is -1
		// and the whole path is used.
		mFileName = path.substring(path.lastIndexOf('/') + 1);
		mType = type;
		mSize = size;
	}
	
	public FileItem(String path, long size, int type, int icon) {
		this(path, size, type);
		mIcon = icon;
	}
	
	public void setFileName(String name) {
		mFileName = name;
	}
	
	public void setIcon(int icon) {
		mIcon = icon;
	}
	
	public void setHidden() {
		mIsHidden = true;
	}
	
	public void setLastModified(long lastModified) {
		mLastModified = lastModified;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public String getExtension() {
		return PathUtils.getExtension(mFileName);
	}
	
	public int getType() {
		return mType;
	}
	
	public long getSize() {
		return mSize;
	}
	
	public boolean isHidden() {
		return mIsHidden;
	}
	
	public int getIcon() {
		return mIcon;
	}
	
	public long getLastModified() {
		return mLastModified;
	}
	
	@Override
	public int compareTo(FileItem fi) {
		// Orders by descending type value first, so hints (10) come before storage (2), folders
		// (1) and files (0); for a folder against a file, 0 - 1 = -1 puts the folder first. Within
		// a type, hidden items sort before visible ones, then names compare case-insensitively.
		return  mType != fi.getType() ? fi.getType() - mType :
				(mIsHidden == true && fi.isHidden() == false ? -1 :
				(mIsHidden == false && fi.isHidden() == true ? 1 :
				mFileName.toLowerCase().compareTo(fi.getFileName().toLowerCase())));
	}
}
