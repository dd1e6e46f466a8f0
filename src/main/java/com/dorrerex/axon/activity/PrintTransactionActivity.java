package com.dorrerex.axon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.error.InvalidHtmlException;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.task.HtmlToS3Task;
import com.dorrerex.axon.task.delegates.HtmlToS3Delegate;
import com.dorrerex.axon.util.GeneralUtils;
import com.dorrerex.axon.util.PrintTemplateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

/**
 * This activity is responsible for opening the webview containing the Transaction
 * and rendering it for printing or for sending to an external application.
 */
public class PrintTransactionActivity extends Activity
{
	/**
	 * Null until generateHtmlFile writes the file successfully. emailWebview and printWebview do
	 * nothing while it is null.
	 */
	private File htmlFile;
	private Transaction transaction;
	private String webviewHTML;
	private final String OUT_OF_MEMORY_TITLE = "Insufficient Memory";
	private final String OUT_OF_MEMORY_MSG = "Your device does not have enough memory to generate the print preview";
	private final String INVALID_HTML_TITLE = "Invalid Print Template";
	private final String INVALID_HTML_MSG = "The print template used to display this transaction is formatted incorrectly.";
	private final String PARSE_ERROR_TITLE = "Invalid Print Template";
	private final String PARSE_ERROR_MSG = "An error occurred while trying to read the print template.";
	
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_transaction);

		WebView webview = (WebView) findViewById(R.id.print_webview);

		// Retreive the html file and transaction id
		Intent intent = getIntent();
		String data = intent.getStringExtra(TransactionActivity.TRANSACTION_PRINT_DATA_TAG);
		String transID = intent.getStringExtra(TransactionActivity.TRANSACTION_UNIQUE_ID);
		TransactionManager transManager = TransactionManager.getInstance();
		transaction = transManager.getRegularTransactionById(transID);

		// The intent extra is only null-checked and logged. The rendered html comes from the
		// transaction through PrintTemplateUtils.
		if (data != null)
		{
			VelnoLix.log(data);
			
			// Perform any & all string substitutions to the html template, then render it
			try
			{
				// Out of memory, invalid html and NullPointerException each end in an alert, so
				// the WebView stays empty and no file is written.
				String populatedData = (PrintTemplateUtils.populateXmlTreeData(this, transaction)).toXml();
				VelnoLix.log("The completed html template is: \n\n" + populatedData);
				
				if(populatedData != null)
				{
					webview.loadData(populatedData, "text/html", "UTF-8");	
					// generateHtmlFile reads this field, so it must be assigned before that call.
					webviewHTML = populatedData;
					generateHtmlFile();
				}
			}
			catch(OutOfMemoryError e)
			{
				GeneralUtils.showAlert(this, OUT_OF_MEMORY_TITLE, OUT_OF_MEMORY_MSG);
			}
			catch(InvalidHtmlException e)
			{
				GeneralUtils.showAlert(this, INVALID_HTML_TITLE, INVALID_HTML_MSG);
			}
			catch(NullPointerException e)
			{
				GeneralUtils.showAlert(this, PARSE_ERROR_TITLE, PARSE_ERROR_MSG);
			}
		}
		else
			VelnoLix.log("HTML Template is null");
	}

	/**
	 * This method wraps the rendered html with a head and body and saves it to a
	 * file in the app temp directory. From there, the file is ready to be printed
	 * or sent to another application.
	 */
	private void generateHtmlFile()
	{
		File file = null;
		String filename = "axon_printable_transaction";
		
		try
		{
			// The name is fixed, so each preview overwrites the previous printable file.
			file = new File(GeneralUtils.getAppTempDirPath(this)+"/"+filename+".html");
		} 
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		// The template must start with a 6-character opening tag and end with a 7-character
		// closing tag. With "<html><p>x</p></html>", the head and "<body>" go after "<html>".
		// Shorter html throws StringIndexOutOfBoundsException here.
		String before = webviewHTML.substring(0, 6);
		String after = webviewHTML.substring(6, webviewHTML.length());
		
		String head = "<head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"></head>";
		String htmlString = "<!DOCTYPE html>"+before+head+"<body>"+after;
		
		// The last 7 characters are the closing "</html>", so the result above becomes
		// "...<body><p>x</p></body></html>".
		before = htmlString.substring(0, htmlString.length()-7);
		after = htmlString.substring(htmlString.length()-7, htmlString.length());		
		
		htmlString = before+"</body>"+after;
		
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			fos.write(htmlString.getBytes());
			fos.close();
			// Assigned only after a full write and close, so a failed write leaves the earlier
			// value in place.
			htmlFile = file;
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			GeneralUtils.showAlert(this, OUT_OF_MEMORY_TITLE, OUT_OF_MEMORY_MSG);
		}
	}

	/**
	 * This method handles the emailing onClick event. First it displays a dialog
	 * prompting the user to either send the transaction to an email or brother 
	 * print (other) service
	 * 
	 * @param view
	 */
	public void emailWebview(View view)
	{
		VelnoLix.log("About to prompt to email the transaction out");
		if (htmlFile == null)
			return;

		// set up for email stuff
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		// Create the dialog which will ask the user do they want to email/Brother.
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Send To?");
		alert.setMessage("Would you like to send to Email or Other?  ");

		// "Other" uploads the html file, then shares the returned URL as plain text. Both
		// callbacks dismiss the progress dialog.
		alert.setButton(AlertDialog.BUTTON_NEUTRAL,"Other",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				alert.dismiss();
				progressDialog = ProgressDialog.show(PrintTransactionActivity.this, "Sending...", "");
				
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Axon Printable Transaction");
				
				new HtmlToS3Task(transaction, htmlFile, new HtmlToS3Delegate()
				{
					@Override
					public void onSuccess(String urlToFile)
					{
						emailIntent.putExtra(Intent.EXTRA_TEXT, urlToFile); 
						startActivity(Intent.createChooser(emailIntent, "Send To"));
						progressDialog.dismiss();
					}
					@Override
					public void onFailure()
					{
						VelnoLix.log("FAILED TO SEND TO BROTHER APP");
						progressDialog.dismiss();
					}
				}).execute();
			}
		});
		
		// "Email" attaches the local html file itself as a stream; nothing is uploaded.
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "Email", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				alert.dismiss();

				emailIntent.setType("text/html");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Axon Printable Transaction");

				Uri uri = Uri.fromFile(htmlFile);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(emailIntent, "Send To"));
			}
		});
		alert.show();
	}

	/**
	 * This method creates an intent and starts the print dialog activity
	 * with the generated html file.
	 * 
	 * @param view
	 */
	public void printWebview(View view)
	{
		VelnoLix.log("Printing webview");
		if (htmlFile == null)
			return;
		Intent printIntent = new Intent(this, PrintDialogActivity.class);  

		// The print activity receives the file URI typed as text/html.
		printIntent.setDataAndType(Uri.fromFile(htmlFile), "text/html");
		printIntent.putExtra("title", "Transaction");  

		startActivity(printIntent);
	}

}
