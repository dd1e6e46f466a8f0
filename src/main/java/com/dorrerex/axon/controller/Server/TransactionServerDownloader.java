/*
 * Pulls pending transactions from the user's SQS queue, parses each message body as JSON and hands
 * the results to the transaction manager, which then saves to disk. Receiving runs on a background
 * thread that polls in batches of up to 10 until a poll comes back empty, while the calling thread
 * spins on a 60-second timer. The two threads stop each other through the shared volatile flag
 * finishedDownloadingSQS. Collected poll results are deleted from the queue before parsing, and
 * the object's monitor keeps a late poll from adding results while they are being compiled.
 */
package com.dorrerex.axon.controller.Server;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.dorrerex.axon.activity.TimeoutErrorActivity;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionServerDownloader {
	
	/**
	 * Used only to start the timeout error activity.
	 */
	public Context context;
	
	public TransactionServerDownloader(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Written by the poll thread when an empty poll or an exception ends it, and by the timer when
	 * time runs out; both loops read it, so it is volatile to make each thread see the other's
	 * write.
	 */
	private volatile boolean finishedDownloadingSQS;
	
	/**
	 * Converts a nanoTime difference to seconds as a double, e.g. 60,500,000,000 ns / 1e9 = 60.5,
	 * which meets the 60-second limit.
	 */
	public static final double NANOSECONDS_PER_SECOND = 1000000000.0;
	
	/**
	 * Each login has its own queue, named by appending the login id to the base URI.
	 */
	private String sourceQueueURL()
	{
		return ServerConstants.QUEUE_URI + AxonApplication.getInstance().loginId;
	}
	
	/********************************************************************************************************
	 * 
	 * Retrieve Transactions From The Server
	 * 
	 ********************************************************************************************************/
	
	/**
	 * Downloads the transactions from the server queue, hands each one to the transaction manager
	 * and saves the transactions to disk
	 */
	@SuppressWarnings("deprecation")
	public void getTransactions()
	{
		// Returns without touching the queue when offline.
		if(!GeneralUtils.haveNetworkConnection(AxonApplication.getInstance()))
		{
			return;
		}
		
		// Credentials are set up lazily on first use; if that fails, nothing is fetched.
		if (ServerManager.credentials == null)
		{
			if(!ServerManager.getInstance().initCredential(AxonApplication.getInstance().loginId))
			{
				return;
			}
		}
		
		TransactionManager transManager = TransactionManager.getInstance();
		
		//Fetches the transactions in JSON format
		Vector <JSONObject> jsonMessages = fetchTransQueue();
		
		// Messages whose body failed to parse are already absent here, and the rest arrive in
		// receive order.
		for (JSONObject object: jsonMessages)
		{
			transManager.createSQSMessage(object);
		}
		
		// Runs even when nothing was fetched.
		transManager.saveTransactionsToDisk();
	}
	

	/**
	 * Polls the queue for all messages, parses each message body into a JSON object
	 * and updates the last update time
	 * 
	 * @return
	 * 			the parsed messages stored in a vector
	 */
	@SuppressWarnings("deprecation")
	private Vector<JSONObject> fetchTransQueue()
	{
		Vector<JSONObject> transactionVector = new Vector<JSONObject>();
		
		ReceiveMessageRequest rmr = new ReceiveMessageRequest(sourceQueueURL());
		// Ten is the most one SQS receive call can return.
		rmr.setMaxNumberOfMessages(10);
		// Messages received but not yet deleted stay hidden from later receives for as long as the
		// polling may take, so the loop below does not receive them again before they are deleted.
		rmr.setVisibilityTimeout(ServerConstants.CONNECTION_TIMEOUT_SECONDS);
		
		// Must be reset before the poll thread starts, or a flag left true by the previous fetch
		// would end both loops at once.
		finishedDownloadingSQS = false;
		
		try
		{	
			ArrayList<ReceiveMessageResult> receiveResults = new ArrayList<ReceiveMessageResult>();
			
			// Blocks the calling thread until the queue is drained or the timer fires.
			pollAndRetrieveAllMessages(rmr, receiveResults);
			
			// Deletion happens here, before parsing, so a body that is not valid JSON is logged
			// below and not fetched again.
			ArrayList<Message> messages = compileMessages(receiveResults);
			
			VelnoLix.log("Number of messages received in total: " + messages.size());
			
			for (Message msg : messages)
			{
				try
				{
					VelnoLix.log("Message received: " + msg.getBody());
					
					transactionVector.add(new JSONObject(msg.getBody()));	
					
					VelnoLix.log("Message received: " + transactionVector.lastElement().toString());
				}
				catch(JSONException jse)
				{
					VelnoLix.log(jse.getMessage());
					
					jse.printStackTrace();
				}								
			}

			// Reached unless an AmazonClientException escaped the steps above, including runs
			// where the timer fired.
			ServerManager.lastUpdateTime = Calendar.getInstance().getTime();
		}
		catch (AmazonClientException ace)
		{
			VelnoLix.log("Unable to execute HTTP connection: ServerManager.fetchTransQueue()");
			VelnoLix.log(ace.getMessage());
			// Replaces the shared SQS client with a fresh one built from the stored credentials
			// for later calls.
			ServerManager.amazonSQSClient = new AmazonSQSClient(ServerManager.credentials);
		}
		
		// Empty when the queue was empty, polling failed or an exception was caught.
		return transactionVector;
	}
	
	/**
	 * Deletes each poll's messages right after collecting them. Each delete batch holds at most 10
	 * entries, which fits the SQS batch limit. Synchronized with the poll thread, which may still be
	 * receiving after a timeout.
	 */
	private synchronized ArrayList<Message> compileMessages(ArrayList<ReceiveMessageResult> receiveResults) 
	{
		ArrayList<Message> messages = new ArrayList<Message>();
		
		// Only polls that returned messages were collected, so each delete batch is non-empty.
		for(ReceiveMessageResult result : receiveResults)
		{			
			messages.addAll(result.getMessages());
			
			removeMessagesFromQueue(result.getMessages());
		}
		
		return messages;
	}
	
	/**
	 * Starts the receiving thread, then spins in initiateSQSTimeout on the caller's thread; each
	 * non-empty poll result is appended to receiveResults.
	 */
	private void pollAndRetrieveAllMessages(final ReceiveMessageRequest rmr, final ArrayList<ReceiveMessageResult> receiveResults)
	{
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					int numMessagesReceived;
					
					do
					{
						// The same request is reused, so each poll asks for up to 10 messages with
						// the same visibility timeout.
						ReceiveMessageResult receiveResult = ServerManager.amazonSQSClient.receiveMessage(rmr);
						
						numMessagesReceived = receiveResult.getMessages().size();
						
						VelnoLix.log("Number of messages received this poll: " + numMessagesReceived);
						
						// Adding under the object's lock and checking the flag keeps a poll that
						// finishes after the timeout out of the list compileMessages is reading.
						if(numMessagesReceived > 0)
						{
							// A result that comes after the timeout stays on the queue for the next fetch.
							synchronized(TransactionServerDownloader.this)
							{
								if(!finishedDownloadingSQS)
									receiveResults.add(receiveResult);
							}
						}
						else
						{
							// An empty poll means the queue is drained, which also releases the
							// timer loop.
							finishedDownloadingSQS = true;
						}
					}
					while(numMessagesReceived > 0 && !finishedDownloadingSQS);
				}
				catch(Exception e)
				{
					// Any receive failure ends polling; results collected so far are kept.
					VelnoLix.log("An error occurred while trying to download JSON from SQS...", e);
				}
				
				// Set on every exit so the timer loop returns at once instead of waiting out the
				// full 60 seconds.
				finishedDownloadingSQS = true;
			}				
		});
		
		thread.setPriority(Thread.NORM_PRIORITY);
		
		thread.start();
		
		boolean timeoutExceeded = initiateSQSTimeout(thread);
		
		// Success needs both conditions: the thread ended on its own before the limit.
		if(!timeoutExceeded && finishedDownloadingSQS)
		{
			VelnoLix.log("Successfully finished SQS download.");
		}
		else
		{
			VelnoLix.log("Failed to finish downloading from SQS, timeout was triggered...");
		}
	}
	
	/**
	 * Busy-loops on the calling thread until the flag is set or the limit passes, and returns true
	 * only when the limit was reached first.
	 */
	private boolean initiateSQSTimeout(Thread thread)
	{
		boolean timeoutExceeded = false;
		
		long start = System.nanoTime();
		
		VelnoLix.log("60 second timer started for SQS download.");
		
		while(!finishedDownloadingSQS && !timeoutExceeded)
		{
			long current = System.nanoTime();
			
			long elapsedTime = current - start;
				
			if(elapsedTime / NANOSECONDS_PER_SECOND >= ServerConstants.CONNECTION_TIMEOUT_SECONDS)
			{
				// The interrupt asks the thread to stop; setting the flag below also ends its loop
				// after the current receive and makes it discard that result.
				thread.interrupt();
				
				timeoutExceeded = true;
				
				finishedDownloadingSQS = true;

				// The user sees this at most once while errorShowing stays true.
				showTimeoutErrorForSQS();
			}
		}
				
		VelnoLix.log("60 second timer ended for SQS download.");
			
		return timeoutExceeded;
	}
	
	/**
	 * Removes messages from the queue.
	 * 
	 * @param messages
	 */
	private void removeMessagesFromQueue(List<Message> messages)
	{
		VelnoLix.log("Deleting messages from queue of size: " + messages.size());
		
		Vector<DeleteMessageBatchRequestEntry> receiptHandles = new Vector<DeleteMessageBatchRequestEntry>();
		
		for (Message message : messages)
		{
			// The message id is the batch entry id, and the receipt handle names the receipt to
			// delete.
			DeleteMessageBatchRequestEntry dmbre = new DeleteMessageBatchRequestEntry(message.getMessageId(),
					message.getReceiptHandle());

			
			receiptHandles.add(dmbre);
		}
		
		DeleteMessageBatchRequest dmbr = new DeleteMessageBatchRequest(sourceQueueURL(),receiptHandles);
		
		try
		{
			ServerManager.amazonSQSClient.deleteMessageBatch(dmbr);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void showTimeoutErrorForSQS()
	{
		// Any error activity already showing blocks another one.
		if(!ServerManager.getInstance().errorShowing)
		{
			ServerManager.getInstance().errorShowing = true;
			
        	Intent intent = new Intent(context, TimeoutErrorActivity.class	);
        	
        	intent.putExtra("ERROR_MSG_TAG", ServerConstants.TIMEOUT_ERROR_RECEIVE_DESCRIPTION);
            
        	context.startActivity(intent);
		}
	}

}
