/*
 * Shows a dialog of key/value rows describing one FileItem: name, location, size and date, then
 * type-specific rows. For a video these are format and frame rate read from its header; for a
 * subtitle or backup they are the parsed format and subtitle count. A folder gets file and folder
 * counts that start at 0. When the dialog is shown, FolderSizeTask walks the folder on a
 * background thread and rewrites the size and count rows through the adapter. setFile must be
 * called before the first creation; afterwards mFile is saved to the bundle under "file" and
 * restored from it.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.zenvetia.subbr.subtitle.SubtitleFile;
import pl.zenvetia.subbr.utils.FrameRateUtils;
import pl.zenvetia.subbr.utils.PathUtils;
import pl.zenvetia.subbr.videoheader.VideoHeader;

public class FilePropertiesDialogFragment extends DialogFragment {
	private FileItem mFile;
	
	private FilePropertiesListAdapter mAdapter;
	
	public void setFile(FileItem file) {
		mFile = file;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retains the fragment across configuration changes, and mFile is also restored from the
        // bundle when one is given.
        setRetainInstance(true);
        
        if (savedInstanceState != null)
        	mFile = (FileItem)savedInstanceState.getSerializable("file");
        
        // The order of adds fixes the row positions. For a folder, rows 0 to 5 are name, location,
        // size, date, files and folders, and FolderSizeTask.updateUI depends on positions 2, 4 and
        // 5.
        List<PropertyPair> data = new ArrayList<PropertyPair>();
        data.add(new PropertyPair(R.string.label_name, mFile.getFileName()));
        data.add(new PropertyPair(R.string.label_location, PathUtils.getDirectoryPath(mFile.getPath())));
        
        int type = mFile.getType();
        if (type == FileItem.TYPE_FILE) {
        	data.add(new PropertyPair(R.string.label_size, PathUtils.getFileReadableSize(mFile.getSize())));
        } else if (type == FileItem.TYPE_FOLDER) {
        	// A folder's size starts as the readable form of 0 until FolderSizeTask reports.
        	data.add(new PropertyPair(R.string.label_size, PathUtils.getFileReadableSize(0)));
        }
        String date = FileListAdapter.getDateFormat().format(new Date(mFile.getLastModified()));
        data.add(new PropertyPair(R.string.label_date, date));
        
        if (type == FileItem.TYPE_FILE) {
	        String extension = mFile.getExtension().toLowerCase();
	        
	        if (FileListProvider.VIDEO_EXTENSIONS.contains(extension)) {
	        	// A null header (unreadable or unsupported video) gives "unknown" for both format
	        	// and frame rate.
	        	VideoHeader header = VideoHeader.fromFile(mFile.getPath());
	        	
	        	if (header != null) {
	        		data.add(new PropertyPair(R.string.label_format, header.getFormat()));
	        		data.add(new PropertyPair(R.string.label_framerate, FrameRateUtils.getReadableFrameRate(
	        					header.getFrameRate())));
	        	} else {
	        		data.add(new PropertyPair(R.string.label_format, getString(R.string.label_unknown)));
	        		data.add(new PropertyPair(R.string.label_framerate, getString(R.string.label_unknown)));
	        	}
	        } else if (FileListProvider.SUBTITLE_EXTENSIONS.contains(extension) ||
	        			FileListProvider.BACKUP_EXTENSIONS.contains(extension)) {
	        	SubtitleFile subFile = SubtitleFile.fromFile(getActivity(),
	        				mFile.getPath(), null, false);

	        	// A file that fails to parse or yields no subtitles is shown as unknown. Otherwise
	        	// the format name comes from the parser at the file's format index.
	        	if (subFile != null && subFile.getSubtitles().size() > 0) {
	        		data.add(new PropertyPair(R.string.label_format,
	        					SubtitleFile.PARSERS[subFile.getFormatIndex()].getName()));
	        		data.add(new PropertyPair(R.string.label_subtitles, 
	        					Integer.toString(subFile.getSubtitles().size())));
	        	}else {
	        		data.add(new PropertyPair(R.string.label_format, getString(R.string.label_unknown)));
	        		data.add(new PropertyPair(R.string.label_subtitles, getString(R.string.label_unknown)));
	        	}
	        }
        } else if (type == FileItem.TYPE_FOLDER) {
        	data.add(new PropertyPair(R.string.label_files, Long.toString(0)));
        	data.add(new PropertyPair(R.string.label_folders, Long.toString(0)));
        }
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The adapter is attached only when the inflated view is non-null; otherwise mAdapter
        // stays null and updateUI does nothing.
        ListView lv = (ListView)inflater.inflate(R.layout.file_properties_fragment, null);
        
        if (lv != null) {
	        mAdapter = new FilePropertiesListAdapter(getActivity(), data);
	        lv.setAdapter(mAdapter);
        }
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        			.setTitle(mFile.getFileName())
        			.setView(lv)
        			.setPositiveButton(R.string.button_ok, 
        						new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	dialog.dismiss();
			            }
			        });
        
        final AlertDialog dialog = builder.create();
        
        // The size scan starts only once the dialog is shown, and only for folders, so updateUI
        // only ever touches the folder row layout.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	@Override
        	public void onShow(DialogInterface dialog) {
        		if (type == FileItem.TYPE_FOLDER) {
            		FolderSizeTask task = new FolderSizeTask(getActivity());
            		task.execute();            		
            	}
        	}
        });
        
        return dialog;
	}
	
	/* Save state. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("file", mFile);
	}
	
	/**
	 * Sums file sizes and counts files and folders below the folder. It refreshes the rows through
	 * progress updates while scanning and once more when finished.
	 */
	public class FolderSizeTask extends AsyncTask<Void, Void, Boolean> {
		private long mSize;
		private long mFileCount;
		private long mFolderCount;
		
		private final Context mContext;

		public FolderSizeTask(Context context) {
			mContext = context;
		}

		public Context getContext() {
			return mContext;
		}
	    
	    @Override
	    protected void onProgressUpdate(Void... values) {
	    	updateUI();
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	updateUI();
	    }
	    
	    @Override
	    protected Boolean doInBackground(Void... args) {
	    	if (mFile != null)
	    		getFolderSize(new File(mFile.getPath()));
	    	
	    	return true;
	    }
	    
	    /**
	     * Recursive depth-first walk. A directory whose listing returns null is skipped silently,
	     * and nested folders at every depth add to mFolderCount.
	     */
	    private void getFolderSize(File dir) {
	    	File[] files = dir.listFiles();
	    	
	    	if (files != null) {
		    	for (File file : files) {
		    		if (file.isDirectory()) {
		    			mFolderCount++;
		    			getFolderSize(file);
		    		} else {
		    			mSize += file.length();
		    			mFileCount++;
		    			
		    			/* Only update every 20 files. */
		    			if (mFileCount % 20 == 0)
		    				publishProgress();
		    		}
		    	}
	    	}
	    }
	    
	    /**
	     * Writes into rows 2, 4 and 5, matching the folder row order built in onCreateDialog, then
	     * redraws the list.
	     */
	    private void updateUI() {
	    	/* Update UI. */
    		if (mAdapter != null) {
    			PropertyPair property = mAdapter.getItem(2);
    			property.setValue(PathUtils.getFileReadableSize(mSize));
    			
    			property = mAdapter.getItem(4);
    			property.setValue(Long.toString(mFileCount));
    			
    			property = mAdapter.getItem(5);
    			property.setValue(Long.toString(mFolderCount));
    			
    			mAdapter.notifyDataSetChanged();
    		}
	    }
	}
	
	/**
	 * Key is a string resource id for the label; the value is mutable so FolderSizeTask can update
	 * it in place.
	 */
	public class PropertyPair {
		private final int mKey;
		private String mValue;
		
		public PropertyPair(int key, String value) {
			mKey = key;
			mValue = value;
		}
		
		public int getKey() {
			return mKey;
		}
		
		public String getValue() {
			return mValue;
		}
		
		public void setValue(String value) {
			mValue = value;
		}		
	}
}
