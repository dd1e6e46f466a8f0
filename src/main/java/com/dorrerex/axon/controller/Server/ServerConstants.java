/*
 * Holds the shared timeout, the timeout messages and the service endpoints for the server code;
 * the two endpoints can be overridden through system properties, which are read once when the
 * class is initialized.
 */
package com.dorrerex.axon.controller.Server;

public class ServerConstants 
{
	/**
	 * Bounds each busy-wait timer for SQS and S3 transfers and is also the download visibility
	 * timeout, so changing it changes both.
	 */
	public static final int CONNECTION_TIMEOUT_SECONDS = 60;
	
	public static final String TIMEOUT_ERROR_TITLE = "Connection Timeout";
	public static final String TIMEOUT_ERROR_RECEIVE_DESCRIPTION = "Downloading transactions timed out. Please check your network connection and try again later.";
	public static final String TIMEOUT_ERROR_UPLOAD_S3_DESCRIPTION = "Uploading transaction attachments timed out. Please check your network connection and try again later.";
	public static final String TIMEOUT_ERROR_UPLOAD_SQS_DESCRIPTION = "Uploading transaction data timed out. Please check your network connection and try again later.";
	
	// SQS Queue Base
	public static final String QUEUE_URI = System.getProperty("axon.queue.uri", "https://queue.amazonaws.com/");

	// S3 endpoint of every bucket client
	public static final String S3_ENDPOINT = System.getProperty("axon.s3.endpoint", "https://s3.amazonaws.com");
	
	public static final String DEBUG_BUCKET = "cmaxon";
	
	// In debugging mode or not
	public static final boolean DEBUG_MODE = false;

}
