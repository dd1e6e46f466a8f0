/*
 * Downloads one S3 object for a Field into a local file on a background thread and reports the
 * outcome to a listener on the UI thread. The bucket name is read from resources when the task is
 * built, the client uses the shared ServerManager credentials, and the object key is the part of
 * the field's key before the first slash.
 */
package com.dorrerex.axon.task;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.model.Transaction.Field;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class FileDownloaderTask extends AsyncTask <String, Void, Boolean> {

	private final File mFile;
	private final Field mField;
	private final FileDownloadListener mCallback;
	private final String mBucket;

	public FileDownloaderTask(Field f, File o, Context c, FileDownloadListener callback) {
		mField = f;
		mFile = o;
		mCallback = callback;
		mBucket = c.getResources().getString(R.string.bucket); 
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// The arguments are never read. Credentials come from ServerManager.
		AmazonS3Client s3Client = new AmazonS3Client(ServerManager.credentials);
		s3Client.setEndpoint(ServerConstants.S3_ENDPOINT);

		try {

			// Example: a stored key "abc/xyz" downloads object "abc"; a key without a slash is
			// used whole.
			String s3Key = this.getS3FileNameWithoutTypeDescriptor();
			VelnoLix.log(s3Key + " is the key to download for attachment." );

			VelnoLix.log("Going to download it from bucket: " + mBucket);

			S3Object object = s3Client.getObject(new GetObjectRequest(mBucket, s3Key));

			InputStream reader = new BufferedInputStream(object.getObjectContent());
			OutputStream writer = new BufferedOutputStream(new FileOutputStream(mFile));

			int read = -1; 
			// Copies one byte at a time; the buffered streams keep this from reaching the network
			// and disk on every byte.
			while( ( read = reader.read()) != -1) {
				writer.write(read);
			}

			writer.flush();
			writer.close();
			reader.close();

			return true;
		} catch (Exception e) {
			VelnoLix.log("Download failure...", e);
			e.printStackTrace();
			return  false;
		}
	}

	private String getS3FileNameWithoutTypeDescriptor() {
		return mField.getS3KeyName().split("/")[0]; 
	}
	
	@Override
	protected void onPostExecute(Boolean result) {

		if (result) {
			mCallback.onDownloadfinished(mFile, mField.getS3KeyType());
		} else {
			mCallback.onDownloadFailed();
		}
	}

	public static interface FileDownloadListener {
		public void onDownloadfinished(File f, String type);
		
		public void onDownloadFailed();
	}
}
