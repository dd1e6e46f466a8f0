/*
 * Uploads a rendered HTML file to S3 for a transaction and returns its public URL through a
 * delegate. The transaction's previous object is deleted first, a new key is stored on the
 * transaction, and the file is made publicly readable; a null result means failure.
 */
package com.dorrerex.axon.task;

import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.task.delegates.HtmlToS3Delegate;

import java.io.File;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class HtmlToS3Task extends AsyncTask<Void, Void, String> {

	private Transaction transaction;
	private File htmlFile;
	private HtmlToS3Delegate delegate;

	public HtmlToS3Task(Transaction _transaction, File _htmlFile, HtmlToS3Delegate _delegate) {
		transaction = _transaction;
		htmlFile = _htmlFile;
		delegate = _delegate;
	}

	@Override
	protected String doInBackground(Void... params) {
		String bucketName = AxonApplication.getInstance().getResources().getString(R.string.bucket);
		AmazonS3Client s3 = new AmazonS3Client(ServerManager.credentials);
		s3.setEndpoint(ServerConstants.S3_ENDPOINT);
		String result;
		try {
			// delete previous html on S3
			if(transaction.getHtmlFileKey() != null) {
				s3.deleteObject(bucketName, transaction.getHtmlFileKey());
			}

			// create new s3 key for our html
			String key = "html_print_template_" + System.currentTimeMillis();
			transaction.setHtmlFileKey(key);

			// transfer html file to s3
			s3.putObject(bucketName, key, htmlFile);
			s3.setObjectAcl(bucketName, key, CannedAccessControlList.PublicRead);	// set permissions
			// Example: endpoint E, bucket b and key html_print_template_123 give
			// "E/b/html_print_template_123".
			result = ServerConstants.S3_ENDPOINT + "/" + bucketName + "/" + key;
		} catch (AmazonClientException e) {
			e.printStackTrace();
			// Null is the failure signal that onPostExecute turns into onFailure.
			return null;
		}
		VelnoLix.log("URL is: [" + result + "]");
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			delegate.onSuccess(result);
		} else {
			delegate.onFailure();
		}
	}

}
