/*
 * Submits local transactions to the company's SQS queue, first uploading each undelivered
 * attachment field to S3, and sends single location tracking messages through the same batch path.
 * Each S3 upload and each SQS batch send is bounded by a busy-wait timer of
 * CONNECTION_TIMEOUT_SECONDS on the calling thread. The batch send runs on a separate thread, and
 * the two threads coordinate only through the volatile flag finishedSQSUpload, which must be reset
 * before each send. Batch entry ids are list indexes, so a successful result entry maps back to
 * its transaction through a parallel id list, and only those transactions are marked
 * data-delivered.
 */
package com.dorrerex.axon.controller.Server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;
import com.bugsense.trace.BugSenseHandler;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TimeoutErrorActivity;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.LocationTracking.LocationTrackingMessage;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.util.GeneralUtils;
import com.dorrerex.axon.util.ImageFileUtils;
import com.dorrerex.axon.util.InternalFileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class TransactionServerUploader {
	
	/**
	 * Used to resolve attachment files and to start the timeout error activities.
	 */
	public Context context;
	
	public TransactionServerUploader(Context context)
	{
		this.context = context;
	}
				
	/**
	 * Set by the send thread once results are recorded and by the timer on timeout; both loops
	 * read it, so it is volatile.
	 */
	private volatile boolean finishedSQSUpload;
	
	public static final double NANOSECONDS_PER_SECOND = 1000000000.0;
	
	/**
	 * The destination queue is the base URI with the company name looked up for the current login
	 * appended.
	 */
	private String destQueueURL()
	{
		return ServerConstants.QUEUE_URI + ServerManager.getInstance().
				getCompanyName(AxonApplication.getInstance().loginId);
	}
	
	/********************************************************************************************************
	 * 
	 * Submit Transactions To The Server
	 * 
	 ********************************************************************************************************/
	
	/**
	 * Sends all transactions specified in the vector to the server.
	 * Also marks the transactions as submitted upon successful server communication.
	 * 
	 * @param transMarkedSubmitted
	 * 							vector containing local transactions to be submitted 
	 */
	@SuppressWarnings("deprecation")
	public void submitTransactions(Vector<Transaction> transMarkedSubmitted)
	{
		if(!GeneralUtils.haveNetworkConnection(AxonApplication.getInstance()))
		{
			return;
		}
		
		if (ServerManager.credentials == null)
		{
			if(!ServerManager.getInstance().initCredential(AxonApplication.getInstance().loginId))
			{
				return;
			}
		}
			
		// Transactions are processed in vector order, which fixes the batch entry ids below.
		Iterator <Transaction> iter = transMarkedSubmitted.iterator();
		
		List<SendMessageBatchRequestEntry> list = new Vector<SendMessageBatchRequestEntry>();
		List<String> transactionIds = new Vector<String>();
		
		finishedSQSUpload = false;
		
		VelnoLix.log("Attempting to submit all transactions to the server");
		
		//Uploads the attachments and collects each transaction's JSON into one batch
		while (iter.hasNext())
		{
			Transaction tempTransaction = iter.next();
			
			Iterator<Field> transAttachmentFields = tempTransaction.getS3ObjectFields().iterator();
			
			VelnoLix.log("Uploading all of [" + tempTransaction.getDisplayId() +"]'s attachments");
			
			// Each attachment runs its own 60-second timer, so the total time grows with the
			// attachment count.
			attemptToUploadAllAttachments(transAttachmentFields);
			
			// Cleared before sending; only the send thread sets it back to true, for entries SQS
			// reports as successful.
			tempTransaction.setDataDelivered(false);		

			String jsonToSend = tempTransaction.toJSON().toString();

			// The id is the index the entry will take, so the first is "0" and the third is "2";
			// transactionIds gets the same index on the next line, which is how the send thread
			// maps "2" back to transactionIds.get(2).
			list.add(new SendMessageBatchRequestEntry(""+list.size(), jsonToSend));
			
			transactionIds.add(tempTransaction.getUniqueId());
		}
		
		// An empty batch is never sent.
		if(list.size() != 0)
		{
			sendMessageBatch(list, transactionIds);
		}
		
		//Hand every submitted transaction to the manager for delivery
		for(String id : transactionIds)
		{
			// Called for every collected id whatever the batch outcome; the delivery state set by
			// the send thread is already recorded by this point.
			TransactionManager.getInstance().deliverTransactionById(id);
		}
	}
	
	private void attemptToUploadAllAttachments(Iterator<Field> fieldsIter)
	{
		while (fieldsIter.hasNext())
		{
			Field field = fieldsIter.next();
			
			// Attachments already delivered are skipped, so a resubmission uploads only the ones
			// that failed before.
			if (!field.isDelivered())
			{
				attemptS3FieldDelivery(field);
			}
		}
	}
	
	private void attemptS3FieldDelivery(Field field)
	{
		// Stays null when building the request throws, which selects the failure branch below.
		PutObjectRequest por = null;
		
		por = constructPutObjectRequest(field, por);
		
		if (por != null)
		{
			attemptUploadToS3(field, por);
		}
		else
		{
			String msg = "Unable to upload images, please try again later.";
			VelnoLix.log(msg);
			field.setDelivered(false);
			
			BugSenseHandler.sendEvent(msg);
		}
	}

	private void attemptUploadToS3(Field field, PutObjectRequest por)
	{
		try
		{
			// Five connections and a single retry are applied to both shared clients, so the
			// setting also affects later SQS calls.
			ClientConfiguration cf = new ClientConfiguration();
					
			cf.setMaxConnections(5);	
			cf.setMaxErrorRetry(1);
						
			ServerManager.mAmazonS3Client.setConfiguration(cf);
			ServerManager.amazonSQSClient.setConfiguration(cf);
			
			TransferManager transferManager = new TransferManager(ServerManager.mAmazonS3Client);
		    	    			    		    	
			Upload upload = transferManager.upload(por);

			boolean timeoutNotExceeded = true;
			
			long start = System.nanoTime();
			
			VelnoLix.log("60 second timer started for S3 upload.");
			
			// Spins until the transfer ends, whether it completed or failed, or until 60 seconds
			// pass; e.g. 61e9 ns elapsed gives 61.0 >= 60 and stops the transfer.
			while (!upload.isDone() && timeoutNotExceeded)
			{
				long current = System.nanoTime();
				
				long elapsedTime = current - start;
					
				if(elapsedTime / NANOSECONDS_PER_SECOND >= ServerConstants.CONNECTION_TIMEOUT_SECONDS)
				{
					transferManager.shutdownNow();
					
					timeoutNotExceeded = false;

					showTimeoutErrorForS3();
				}
			}
			
			VelnoLix.log("60 second timer ended for S3 upload.");
			// Marked delivered only if the timer did not fire and the upload completed; a failed
			// upload is done too.
			field.setDelivered(timeoutNotExceeded && upload.getState() == Transfer.TransferState.Completed);
			// Its threads end here; the shared S3 client stays open for the next upload.
			transferManager.shutdownNow(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			String msg = "Failed to upload images, please try again later.";
			VelnoLix.log(msg);
			field.setDelivered(false);
			
			BugSenseHandler.sendException(e);
		}
	}
	
	/**
	 * Returns por unchanged, null from the caller, if resolving the file throws; on success the
	 * field also records the file.
	 */
	private PutObjectRequest constructPutObjectRequest(Field field, PutObjectRequest por)
	{
		try
		{
			File file; 
			// A value containing "content" is treated as a content URI and resolved to a real file
			// path; any other value is a file name appended directly to the image directory path.
			if (field.value.contains("content")) 
			{
				Uri androidURI = Uri.parse(field.value);
				String path = InternalFileUtils.getRealPathFromURI(androidURI, context);	
				file = new File(path);
			}
			else 
			{
				Uri uri = Uri.parse(ImageFileUtils.getPathToImageFile(context) + field.value);
				file = new File(uri.toString());
			}
			
			// The object key is the bare file name, e.g. "photo.jpg", in the bucket named by the
			// string resource.
			por = new PutObjectRequest(AxonApplication.getInstance().getResources().getString(R.string.bucket), file.getName(), file);
			field.setFile(file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return por;
	}
	
	/********************************************************************************************************
	 * 
	 * Submit Tracking Messages To The Server
	 * 
	 ********************************************************************************************************/
	
	/**
	 * Sends a single tracking message to the server.
	 * 
	 * @param msg
	 * 			the tracking message to send
	 * 
	 * @return true if the message batch was sent without an exception
	 */
	@SuppressWarnings("deprecation")
	public boolean submitTrackingMessage(LocationTrackingMessage msg)
	{
		// Stays false only when offline, when credentials fail or when building the entry throws;
		// sendMessageBatch handles its own failures and timeouts, so reaching it gives true.
		boolean result = false;
		
		if(!GeneralUtils.haveNetworkConnection(AxonApplication.getInstance()))
		{
			return result;
		}
		
		if (ServerManager.credentials == null)
		{
			if(!ServerManager.getInstance().initCredential(AxonApplication.getInstance().loginId))
			{
				return result;
			}
		}
				 	
		List<SendMessageBatchRequestEntry> list = new Vector<SendMessageBatchRequestEntry>();
		List<String> transactionIds = new Vector<String>();
				 
		try 
		{	
			String msgBody = msg.toJSON().toString();
			// One entry, so its id is "0" and maps to index 0 of transactionIds.
			list.add(new SendMessageBatchRequestEntry("" + list.size(), msgBody));
			transactionIds.add(msg.getUniqueId());
		 
			// Reset like submitTransactions does, so the timer loop waits for this upload
			finishedSQSUpload = false;
			sendMessageBatch(list, transactionIds);
			
			result = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/********************************************************************************************************
	 * 
	 * SQS Functions
	 * 
	 ********************************************************************************************************/
	
	private void sendMessageBatch(List<SendMessageBatchRequestEntry> list, final List<String> transactionIds)
	{
		// Sends to the company queue built by destQueueURL, not the per-login queue the downloader
		// reads.
		final SendMessageBatchRequest smbrq = new SendMessageBatchRequest(destQueueURL(),list);
	
		try
		{
			VelnoLix.log("Attempting to upload JSON for transactions.");
			
			Thread thread = generateSQSUploadThread(transactionIds, smbrq);
			
			thread.setPriority(Thread.NORM_PRIORITY);
			
			thread.start();
			
			// Blocks the caller until the thread records results or 60 seconds pass.
			boolean timeoutExceeded = initiateSQSTimeout(thread);
			
			if(!timeoutExceeded && finishedSQSUpload)
			{
				VelnoLix.log("Successfully finished SQS upload.");
			}
			else
			{
				VelnoLix.log("Failed to finish uploading to SQS, timeout was triggered...");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private Thread generateSQSUploadThread(final List<String> transactionIds, final SendMessageBatchRequest smbrq)
	{
		return new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				try
				{
					// If this throws, the flag is never set, so the caller's timer runs the full
					// 60 seconds and then shows the timeout error.
					SendMessageBatchResult smbrs = ServerManager.amazonSQSClient.sendMessageBatch(smbrq);
					
					// A response arriving after the timer fired is ignored, so those transactions
					// stay marked undelivered.
					if(!finishedSQSUpload)
					{
						Iterator<SendMessageBatchResultEntry> iter = smbrs.getSuccessful().iterator();
					
						while (iter.hasNext())
						{
							// Entry ids are the list indexes assigned in submitTransactions or
							// submitTrackingMessage.
							String index = iter.next().getId();
							
							String uniqueId = transactionIds.get(Integer.parseInt(index));
							
							Transaction transaction = TransactionManager.getInstance().getTransactionById(uniqueId);
							// A tracking message shares this batch path but is no transaction
							if (transaction != null)
								transaction.setDataDelivered(true);
							
							VelnoLix.log("Submitted: " + uniqueId);
						}
						
						finishedSQSUpload = true;
					}
				}
				catch(Exception e)
				{
					VelnoLix.log("Network issue while uploading JSON...", e);
				}
			}
    	});
	}
	
	private boolean initiateSQSTimeout(Thread thread)
	{
		boolean timeoutExceeded = false;
		
		long start = System.nanoTime();
		
		VelnoLix.log("60 second timer started for SQS upload.");
		
		// Returns as soon as the send thread sets the flag; otherwise it stops the thread and
		// reports after the limit.
		while(!finishedSQSUpload && !timeoutExceeded)
		{
			long current = System.nanoTime();
			
			long elapsedTime = current - start;
				
			if(elapsedTime / NANOSECONDS_PER_SECOND >= ServerConstants.CONNECTION_TIMEOUT_SECONDS)
			{
				thread.interrupt();
				
				timeoutExceeded = true;
				
				finishedSQSUpload = true;

				showTimeoutErrorForSQS();
			}
		}
		
		VelnoLix.log("60 second timer ended for SQS upload.");
		
		return timeoutExceeded;
	}
	
	private void showTimeoutErrorForS3()
	{
		// At most one error activity opens while errorShowing is true; the S3 and SQS messages
		// share this guard.
		if(!ServerManager.getInstance().errorShowing)
		{
			ServerManager.getInstance().errorShowing = true;
			
        	Intent intent = new Intent(context, TimeoutErrorActivity.class	);
        	
        	intent.putExtra("ERROR_MSG_TAG", ServerConstants.TIMEOUT_ERROR_UPLOAD_S3_DESCRIPTION);
            
        	context.startActivity(intent);
		}
	}
	
	private void showTimeoutErrorForSQS()
	{
		if(!ServerManager.getInstance().errorShowing)
		{
			ServerManager.getInstance().errorShowing = true;
			
        	Intent intent = new Intent(context, TimeoutErrorActivity.class	);
        	
        	intent.putExtra("ERROR_MSG_TAG", ServerConstants.TIMEOUT_ERROR_UPLOAD_SQS_DESCRIPTION);
            
        	context.startActivity(intent);
		}
	}
}
