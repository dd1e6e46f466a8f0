/*
 * Reads a bitmap from a file off the UI thread and hands it to a delegate, calling
 * onFailedImageLoad whenever no bitmap was produced.
 */
package com.dorrerex.axon.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dorrerex.axon.util.ImageFileUtils;

public class LoadImageTask extends AsyncTask<Void, Void, Bitmap> { 
	private Context _context;
	private String _filename;
	private LoadingDelegate _delegate;
	
 	public LoadImageTask(Context context, String filename, LoadingDelegate delegate) {
		_context = context;
		_filename = filename;
		_delegate = delegate;
	}

 	// interface for handling bitmap result
 	public interface LoadingDelegate {
 	    void onSuccessfulImageLoad(Bitmap bmp);
 		void onFailedImageLoad();
 	}
 	
	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		
		try {
			// An OutOfMemoryError while decoding is swallowed, leaving bitmap null, so a too-large
			// image ends in the failure callback rather than a crash.
			bitmap = ImageFileUtils.readImageFromFile(_context, _filename);
		} catch (OutOfMemoryError e) {
		// do nothing
		}

		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp == null) {
			_delegate.onFailedImageLoad();
		} else {
			_delegate.onSuccessfulImageLoad(bmp);
		}
	}
	
}
