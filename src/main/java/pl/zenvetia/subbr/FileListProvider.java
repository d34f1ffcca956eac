/*
 * Builds the entry lists for a file browser. The empty root path lists the detected storages, and
 * any other path lists that directory's folders plus files with a video, subtitle or numbered
 * backup extension. Storages come from the primary external storage directory and from mount
 * points parsed out of the `mount` command's output. They are cached in the static mStorages,
 * which getParentPath and getFriendlyPathName fill only when empty and getFiles refreshes on every
 * root listing. SubFilenameFilter decides both which entries are listed and which entries are
 * counted as a folder's or storage's size.
 */
package pl.zenvetia.subbr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.zenvetia.subbr.subtitle.SubtitleBackup;
import pl.zenvetia.subbr.utils.PathUtils;

public class FileListProvider {

	/**
	 * Extension sets are matched against lowercased extensions, so entries here must stay
	 * lowercase and without the dot.
	 */
	public static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>() { { add("avi"); add("mp4"); add("m4v"); add("mpeg4"); add("mkv"); } };
	public static final Set<String> SUBTITLE_EXTENSIONS = new HashSet<String>() { { add("txt"); add("sub"); add("mpl"); add("srt"); } };
	public static final Set<String> BACKUP_EXTENSIONS = new HashSet<String>() { { add("bak"); } };
	
	/**
	 * The root is the empty string, so only "" is root; a null path throws NullPointerException
	 * from equals.
	 */
	public static boolean isRootPath(String path) {
		return path.equals(FileListProvider.getRootPath());
	}
	
	public static String getRootPath() {
		return "";
	}
	
	/**
	 * A path equal to a known storage path (ignoring case) goes up to the root; any other path
	 * loses its last segment, e.g. "/mnt/sdcard/Movies" gives "/mnt/sdcard". A non-storage path
	 * without '/' makes lastIndexOf return -1, and substring then throws.
	 */
	public static String getParentPath(String path) {
		boolean isRootStorage = false;
		
		if (mStorages == null)
			mStorages = getStorages();
		
		for (Storage storage : mStorages) {
			if (storage.getPath().compareToIgnoreCase(path) == 0) {
				isRootStorage = true;
				break;
			}
		}
		
		if (isRootStorage)
			return FileListProvider.getRootPath();
		
		return path.substring(0, path.lastIndexOf('/'));
	}
	
	/**
	 * Replaces a leading storage path with the storage's label, e.g. "/mnt/sdcard/Movies" under
	 * internal "/mnt/sdcard" becomes that label followed by "/Movies". The first storage in list
	 * order whose path is a prefix wins; a path matching none is returned unchanged.
	 */
	public static String getFriendlyPathName(Context context, String path) {
		if (FileListProvider.isRootPath(path)) {
			path = context.getString(R.string.label_select_storage);
		} else {
			/* Substitute storage path with it's friendly name. */
			if (mStorages == null)
				mStorages = FileListProvider.getStorages();
			
			for (Storage storage : mStorages) {
				String storagePath = storage.getPath();
				
				int start = path.indexOf(storagePath);
				
				if (start == 0) {
					path = storage.getName(context) + path.substring(start + storagePath.length());
					break;
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Appends to files rather than replacing its contents. Returns false for a null path or a
	 * storage with a null path, and throws with the access-denied message when a directory cannot
	 * be listed. Only non-root listings are sorted, and the sort covers the whole list, including
	 * items that were already in it.
	 */
	public static boolean getFiles(Context context, String path, 
					List<FileItem> files) throws Exception {
		if (path == null)
			return false;
		
		/* Check for special root path. */
		if (FileListProvider.isRootPath(path)) {
			/* Get all storages and add them to the list. */
			mStorages = FileListProvider.getStorages();
			
			for (Storage storage : mStorages) {
				path = storage.getPath();
				
				if (path == null)
					return false;
				
				File dir = new File(path);
				
				File[] elements = dir.listFiles(new SubFilenameFilter());
				// A storage's size is the number of entries passing the filter, or 0 when its
				// directory cannot be listed.
				long size = (elements != null) ? elements.length : 0;
				
				int icon;
				if (storage.getType() == Storage.STORAGE_EXTERNAL)
					icon = R.drawable.ic_microsd;
				else
					icon = R.drawable.ic_microsd;
				FileItem file = new FileItem(path, size, FileItem.TYPE_STORAGE, icon);
				
				file.setFileName(storage.getName(context));
				files.add(file);
			}
		} else {
			/* Get settings. */
			SharedPreferences preferences = 
						PreferenceManager.getDefaultSharedPreferences(context);
				
			// Hidden entries are skipped unless this preference is on, and it defaults to off.
			boolean hidden = preferences.getBoolean(
						context.getString(R.string.pref_show_hidden), false);
				
			File dir = new File(path);
				
			/* Get a list of files with supported extensions. */
			File[] list = dir.listFiles(new SubFilenameFilter());
				
			if (list == null)
				throw new Exception(context.getString(R.string.msg_access_denied));
			
			for (File file : list) {
				int type = file.isDirectory() ? FileItem.TYPE_FOLDER : FileItem.TYPE_FILE;
					
				boolean isHidden = file.isHidden();
					
				if (!isHidden || hidden) {
					long size = 0;
					int icon = 0;
					
					if (type == FileItem.TYPE_FOLDER) {
						/* Get size as number of elements inside. */
						File[] elements = file.listFiles(new SubFilenameFilter());
						size = (elements != null) ? elements.length : 0;
						icon = R.drawable.ic_folder;
					} else if (type == FileItem.TYPE_FILE) {
						size = file.length();
						
						// Lowercasing lets "Movie.MKV" match the "mkv" entry.
						String extension = PathUtils.getExtension(file.getPath()).toLowerCase(); 
							
						/* Get icon ID according to extension. */
						if (FileListProvider.VIDEO_EXTENSIONS.contains(extension))
							icon = R.drawable.ic_video_file;
						else if (FileListProvider.SUBTITLE_EXTENSIONS.contains(extension))
							icon = R.drawable.ic_text_file;
						else if (FileListProvider.BACKUP_EXTENSIONS.contains(extension))
							icon = R.drawable.ic_backup_file;
					}
						
					FileItem fileItem = new FileItem(file.getPath(), size, type, icon);
					// Hidden entries that are shown are flagged on the item so the list can mark
					// them.
					if (isHidden)
						fileItem.setHidden();
					fileItem.setLastModified(file.lastModified());
					
					files.add(fileItem);
				}
			}
				
			// Uses FileItem's natural ordering.
			Collections.sort(files);
		}
		
		return true;
	}
	
	/* Returns a list of discovered storages on the device. */
	private static List<Storage> getStorages() {
		// A set, so a mount point that appears on several lines is kept once.
		Set<String> result = new HashSet<String>();
		
        	String output = "";
        	
        	try {
				// Reads the whole output of `mount` into one string. Any failure is printed, and
				// parsing continues with whatever was read so far, which may be nothing.
				Process process = new ProcessBuilder().command("mount")
							.redirectErrorStream(true).start();
				
				InputStream is = process.getInputStream();
				byte[] buffer = new byte[1024];
				int count;
				
				while ((count = is.read(buffer)) != -1) {
					output += new String(buffer, 0, count);
				}
				
				is.close();
				// Waits only once the output is read, so a full pipe cannot block the command.
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String[] lines = output.split("\n");
        
			for (String line : lines) {
				// Keeps lines without "asec" that contain, in this order and in any case, "vold",
				// one of the listed filesystem types and "rw". In "/dev/block/vold/179:1
				// /mnt/extsd vfat rw", the device token contains "vold" and is dropped, so only
				// "/mnt/extsd" is collected.
				if ((!line.toLowerCase(Locale.US).contains("asec")) && 
						(line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))) {
					String[] parts = line.split(" ");
					for (String part : parts) {
						if ((part.startsWith("/")) && (!part.toLowerCase(Locale.US).contains("vold"))) {
							result.add(part);
						}
					}
				}
			}
		
		List<Storage> storages = new ArrayList<Storage>();
		
		// The primary storage is added first and takes the internal or external type from the
		// removable flag. It is added only when its state is not removed, unmounted or badly
		// removed and StatFs accepts the path; a rejected path is silently skipped.
		String internalDir = Environment.getExternalStorageDirectory().toString();
		
		if (internalDir.length() > 0) {
			String state = Environment.getExternalStorageState();
			
			/* Filter out not present or badly removed storage. */
			if (!state.equals(Environment.MEDIA_REMOVED) && 
					!state.equals(Environment.MEDIA_UNMOUNTED) && 
					!state.equals(Environment.MEDIA_BAD_REMOVAL)) {
				try {
					/* Check if path is accessible. */
					new StatFs(internalDir);

					int storageType = Environment.isExternalStorageRemovable() ? 
								Storage.STORAGE_EXTERNAL : Storage.STORAGE_INTERNAL;
					
					storages.add(new Storage(internalDir, storageType));
				} catch (IllegalArgumentException e) {

				}
			}
		}
		
		// Remaining mount points other than the primary one (compared ignoring case) are added as
		// external, each only if StatFs accepts it. Their order follows the HashSet's iteration
		// order.
		for (String dir : result) {
			if (dir.compareToIgnoreCase(internalDir) != 0)
				try {
					new StatFs(dir);
				
					storages.add(new Storage(dir, Storage.STORAGE_EXTERNAL));
				} catch (IllegalArgumentException e) {

				} 
		}
		
		return storages;
	}
	
	/**
	 * Shared cache of storages; it stays null until first needed.
	 */
	private static List<Storage> mStorages;
	
	/**
	 * Holds a storage's path and type; getName returns an empty string for a type other than the
	 * two constants.
	 */
	private static class Storage {	
		public final static int STORAGE_INTERNAL = 1;
		public final static int STORAGE_EXTERNAL = 2;

		private final String mPath;
		private final int mType;
		
		public Storage(String path, int type) {
			mPath = path;
			mType = type;
		}
		
		public String getPath() {
			return mPath;
		}
		
		public int getType() {
			return mType;
		}
		
		public String getName(Context context) {
			String name = "";
			
			switch (mType) {
			case Storage.STORAGE_INTERNAL:
				name = context.getString(R.string.label_internal_storage);
				break;
			case Storage.STORAGE_EXTERNAL:
				name = context.getString(R.string.label_external_storage);
				break;
			}
			
			return name;
		}
	}
	
	/**
	 * Accepts every directory so browsing can continue. A file is accepted when its extension is
	 * in the video or subtitle set, or when it is a backup whose SubtitleBackup number is greater
	 * than 0.
	 */
	private static class SubFilenameFilter implements FilenameFilter {

		public SubFilenameFilter() { }

		@Override
		public boolean accept(File dir, String filename) {
			boolean result = false;
			// The filter gets only the bare name, so the full path is rebuilt to test whether the
			// entry is a directory.
			boolean isDirectory = (new File(dir.getAbsolutePath() + "/" + filename)).isDirectory();
			
			if (!isDirectory) {
				String extension = PathUtils.getExtension(filename).toLowerCase();
					
				/* Show backup files only with a valid backup number. */
				if (BACKUP_EXTENSIONS.contains(extension)) {
					if (SubtitleBackup.getBackupFileNumber(filename) > 0)
						result = true;
				/* Filter video and subtitle file to show only with extension matching list. */
				} else {
					if (FileListProvider.VIDEO_EXTENSIONS.contains(extension) ||
								FileListProvider.SUBTITLE_EXTENSIONS.contains(extension))
						result = true;
				}
			/* Accept all directories to allow browsing. */
			} else {
				result = true;
			}
			
			return result;
		}
	}
}
