/*
 * Obtains temporary AWS session credentials for a driver and builds SQS and S3 clients from them,
 * all kept in static fields. A singleton also owns the transaction downloader and uploader, which
 * getInstance creates with whatever context is stored at that moment, so setContext must follow to
 * give them the application context. login calls initCredential only when a network connection
 * exists. initCredential posts the driver id, reads the whole reply, decodes it with
 * decypherLoginCredential and pulls three XML attributes from the result.
 */
package com.dorrerex.axon.controller;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.controller.Server.TransactionServerDownloader;
import com.dorrerex.axon.controller.Server.TransactionServerUploader;
import com.dorrerex.axon.util.GeneralUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerManager {
	
	private static Context appContext;
    public static final int COMPANY_DIGIT = 5;

    private static final String CREDENTIAL_URI = System.getProperty("axon.credential.uri", "http://service1.example/mobile?action=request&body=");
    
	/**
	 * These stay null until initCredential succeeds, and each success replaces all three.
	 */
	public static AWSCredentials credentials = null;
	public static AmazonSQSClient amazonSQSClient = null;
	public static AmazonS3Client mAmazonS3Client = null;
	private static ServerManager instance = null;
	public static TransactionServerDownloader transactionDownloader; 
	public static TransactionServerUploader transactionUploader;
	public boolean errorShowing;
	public static Date lastUpdateTime;
	
	public static ServerManager getInstance(){
		// If this runs before setContext, the two transaction objects are built with a null
		// context.
		if (instance == null){
			instance = new ServerManager();
			transactionDownloader = new TransactionServerDownloader(appContext);
			transactionUploader = new TransactionServerUploader(appContext);
			instance.errorShowing = false;
		}
		return instance;
	}
	
	// Upon initialization, call this methods and pass the context
	public void setContext(Context context){
		// getInstance must have run first, since the transaction objects updated below are created
		// there.
		appContext = context;
		
		// Change their contexts too
		transactionDownloader.context = context;
		transactionUploader.context = context;
	}

	public Date getLastModifiedTime() {
		return lastUpdateTime;
	}
	
	public boolean login(String driverId, boolean isAutoLogIn) {
		boolean isLoggedin = false;
		if (GeneralUtils.haveNetworkConnection(AxonApplication.getInstance())) {
			isLoggedin = initCredential(driverId); 
		}
		// Auto login reports success even when offline or when the credential request failed,
		// though the request is still attempted when a connection exists.
		if (isAutoLogIn) {
			isLoggedin = true;
		}
		return isLoggedin;
	}
	
	private ServerManager(){}
	
	public boolean initCredential(String driverId) {
		boolean success = false;
		HttpClient client = null;
		HttpResponse response;
		try {
			
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost();
			post.setURI(new URI(CREDENTIAL_URI + driverId));
	        post.setHeader("Authorization", "Basic " + driverId + " AUTH_SECRET_PLACEHOLDER");
	        response = client.execute(post);
	        
	        // The reply is read in chunks of up to 10000 bytes until read returns -1 at end of
	        // stream, so a reply of any length is gathered whole.
	        byte[] buffer = new byte[10000];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int bytesRead;
			InputStream reader = response.getEntity().getContent();
			bytesRead = reader.read(buffer);
	        while (bytesRead > 0) {
	        	baos.write(buffer, 0, bytesRead);
	        	bytesRead = reader.read(buffer);
	        }
	        baos.close();
	        
	        buffer = baos.toByteArray();
	        String result = decypherLoginCredential(buffer, driverId);
	        String accessKeyID = GeneralUtils.getXMLAttribute("AccessKeyId", result);
			String secretAccessKey = GeneralUtils.getXMLAttribute("SecretAccessKey", result);
			String sessionToken = GeneralUtils.getXMLAttribute("SessionToken", result);

			// All three attributes must be found; otherwise success stays false and any earlier
			// clients are kept.
			if (accessKeyID != null && secretAccessKey != null && sessionToken != null) {
				credentials = new BasicSessionCredentials(accessKeyID, secretAccessKey, sessionToken);
				amazonSQSClient = new AmazonSQSClient(credentials);
				mAmazonS3Client = new AmazonS3Client(credentials);
				mAmazonS3Client.setEndpoint(ServerConstants.S3_ENDPOINT);
				success = true;
			} 
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the response too, also when reading it threw
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		
		
		return success;
	}
	
	// XOR-decodes the server response using the driver id as the repeating key
	private String decypherLoginCredential(byte[] data, String driverId) {
		byte[] phrase = new byte[data.length];
		int i = 0;
		byte key;
		int indexChar = 0;
		for (i = 0; i < data.length; i ++) {
			key = data[i];
			key = (byte) (key ^ driverId.getBytes()[indexChar]);
			// The key index wraps around the id, so with a two-character id, data bytes 0, 1, 2
			// use key positions 0, 1, 0. An empty id makes this modulo throw, which the catch in
			// initCredential turns into a false result.
			indexChar = (indexChar + 1) % driverId.length();
			phrase[i] = key;
		}
		return new String(phrase);
	}
	
	public String getCompanyName(String driverId){
		// This takes the first five characters, so "ABCDE123" gives "ABCDE". An id shorter than
		// five characters throws StringIndexOutOfBoundsException.
		return driverId.substring(0, COMPANY_DIGIT);
	}
}
