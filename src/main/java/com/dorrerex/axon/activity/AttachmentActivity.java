/*
 * Lists a transaction's attachment fields and opens the tapped one, downloading it first when
 * there is no local copy. onCreate finds the transaction from the id in the intent extras and
 * binds its attachments to the list. On a click, a field with no file is given a timestamped path
 * in the temp directory. The file is then either opened at once or fetched by a download task,
 * whose listener opens it and closes the waiting dialog.
 */
package com.dorrerex.axon.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorrerex.axon.adapter.AttachmentAdaptor;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.task.FileDownloaderTask;
import com.dorrerex.axon.util.GeneralUtils;

import java.io.File;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class AttachmentActivity extends ListActivity {
	Vector<Field> mAttachmentFields;
	public ProgressDialog mWaitingDialog;
	
	public static String mSavingPath;
	public static final String FOLDER_NAME = "AXON";
	private static final String ERROR = "The resource is not available";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		String tranID = bundle.getString(TransactionActivity.TRANSACTION_ID_KEY);
		mAttachmentFields  = TransactionManager.getInstance().getRegularTransactionById(tranID).getAttachments();
		getListView().setAdapter(new AttachmentAdaptor(this, mAttachmentFields));
		getListView().setOnItemClickListener(onItemClickListener);
		
		// Static and set on every create. The click handler joins it to the generated file name.
		mSavingPath = GeneralUtils.getAppTempDirPath(this);
		super.onCreate(savedInstanceState);
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Field field = mAttachmentFields.get(position);
			File f = field.getFile();
			if (f == null || !f.exists()) {
	    		// For a field named "invoice" with key type "pdf" and a clock of 123 ms, this
	    		// gives "V_invoice_123.pdf".
	    		String name = "V_" + field.name + "_" + System.currentTimeMillis() + "." + field.getS3KeyType();
	    		f = new File(mSavingPath + "/" + name);
	    		// The path is stored on the field, so a later click on this row reuses the
	    		// downloaded file instead of fetching it again.
	    		field.setFile(f);
			}

			// A newly made path never exists yet, so it always leads to a download.
			if(!f.exists()) {
				VelnoLix.log("Unable to find attachment file, downloading it.");
				FileDownloaderTask downloader = new FileDownloaderTask(field, f,
						AttachmentActivity.this, mFileDownload);
				// Both listener callbacks dismiss this field, so it must be set before the task
				// starts.
				mWaitingDialog = ProgressDialog.show(AttachmentActivity.this, "Please wait...", "Loading...");
				downloader.execute("");

			} else {
				GeneralUtils.fileViewer(f, field.getS3KeyType(), AttachmentActivity.this);
			}
		}
	};
	
    FileDownloaderTask.FileDownloadListener mFileDownload = new FileDownloaderTask.FileDownloadListener() {
		@Override
		public void onDownloadfinished(File file, String type) {
			GeneralUtils.fileViewer(file, type, AttachmentActivity.this);
			mWaitingDialog.dismiss();
		}

		@Override
		public void onDownloadFailed() {
			mWaitingDialog.dismiss();
			Toast.makeText(AttachmentActivity.this, ERROR, Toast.LENGTH_SHORT).show();
		}
	};
    
}
