package com.dorrerex.axon.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.dorrerex.axon.controller.ServerManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class GeneralUtils {
	/**
	 * Returns the text between <key> and </key>, or null when either tag is absent. Example: key
	 * "id", xml "x<id>7</id>": start 1, value read from 1+2+2=5 up to 6, giving "7".
	 */
	public static String getXMLAttribute(String key, String xml) {
		String val = null;
		int start = xml.indexOf("<" + key + ">");
		int end = xml.indexOf("</" + key + ">");
		
		if(start >= 0 && end >= 0)
			val = xml.substring(start + key.length() + 2, end);
		
		return val;
	}
	
	/**
	 * True whenever the system reports any active network.
	 */
	public static boolean haveNetworkConnection(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni != null)
	        return (true);
	    return (false);
	}
	
	
	/**
	 * Generates a random string composed of hex characters (0-f)
	 */
	public static String generateRandomString()
	{
		char[] randomCharacters = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuffer ret = new StringBuffer();
		Random random = new Random();
		// Eight draws of nextInt(16), each 0-15 indexing the 16-character table, give 16^8 (about
		// 4.3 billion) possible strings.
		for(int i = 0; i < 8; i++)
		{
			int randomIndex = random.nextInt(16);
			ret.append(randomCharacters[randomIndex]);
		}
			
		return ret.toString();
	}
	
	public static Date convertStringToDate(String string, String format) throws ParseException
	{
		// Parsed in the default locale; unparseable input throws ParseException to the caller.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
		return dateFormatter.parse(string);
	}
	
	public static String convertDateToString(Date date, String format)
	{
		String result = null;
		// A null date yields null rather than an exception.
		if(date != null)
		{
			SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
			result = dateFormatter.format(date);
		}
		
		return result;
	}
	
	public static String convertDateToDisplayDate(String date)
	{
		/*
		 * The date will look like 20140525
		 * 
		 * This method will convert that into 2014-05-25
		 * right now the date is just the plain old number representation, when it's logical to
		 * put it into understandable text as stored on the server, we need to convert it
		 */
		
		String displayDate = date;
		
		// Verify that this date is numeric, only numbers, no - :'s
		if(date.matches("[0-9]+"))
		{
			// 0 1 2 3 4 5 6 7 8
			// 2 0 1 4 0 5 2 5
			// --------^ ^ ^ ^--- day
			// YEAR-----| | --- month
			
			String year = date.substring(0, 4);
			// Expects exactly eight digits: fewer throw StringIndexOutOfBoundsException, extra
			// digits are dropped. Non-numeric input is returned unchanged.
			String month = date.substring(4, 6);
			String day = date.substring(6, 8);
			
			displayDate = year + "-" + month + "-" + day;
		}
		
		return displayDate;
	}
	
	public static String convertDisplayDateToDate(String displayDate)
	{
		/*
		 * The dataDate will look like 2014-05-19
		 * Convert it into a date that the server can submit
		 * NOTE MUST BE SAME FORMAT AS OTHER FORMATS DISPLAYED ABOVE
		 */
		
		String date = displayDate;
		// make sure it's the right format... split the values around "-"
		if(displayDate.matches("[0-9]+-[0-9]+-[0-9]+"))
		{

			// Parts are joined as given, so "2014-05-19" becomes "20140519"; unpadded parts like
			// "2014-5-9" give "201459", which does not round-trip.
			String year = displayDate.split("-")[0];
			String month = displayDate.split("-")[1];
			String day = displayDate.split("-")[2];
			
			date = year + month + day;			
		}
		
		return date;
	}
	
	/**
	 * Ex: 183147 is a time, it will be converted to look like:
	 * 18:31:47
	 * @param time The time to be converted to display time.
	 * @return The display form of the time passed in
	 */
	public static String convertTimeToDisplayTime(String time)
	{
		String displayTime = time;
		
		//make sure it's the right format
		if(time.matches("[0-9]+"))
		{
			// 0 1 2 3 4 5
			// 1 8 3 1 4 7
			// 18:31:47
			
			String hour = time.substring(0, 2);
			// Expects six digits (HHmmss); fewer throw, extra digits are dropped.
			String minute = time.substring(2, 4);
			String second = time.substring(4, 6);
			
			displayTime = hour + ":" + minute + ":" + second;
		}
		
		return displayTime;
	}
	
	/**
	 * Ex: 18:31:47 will be converted to
	 * 183147 for an actual time
	 */
	public static String convertDisplayTimeToTime(String displayTime)
	{
		String time = displayTime;
		
		// check the format
		if(displayTime.matches("[0-9]+:[0-9]+:[0-9]+"))
		{
			//  0  1  2  3  4  5  6  7
			//  1  8  :  3  1  :  4  7
			//  183147
			
			String hour = displayTime.split(":")[0];
			// Example: "18:31:47" becomes "183147"; each part must be two digits to round-trip.
			String minute = displayTime.split(":")[1];
			String second = displayTime.split(":")[2];
			
			time = hour + minute + second;
		}
		
		return time;
	}
	
	public static String convertDateTimeToDisplayDateTime(String dateTime)
	{
		String displayDateTime = dateTime;
		
		// check the format... number literals separated by a period
		if(dateTime.matches("[0-9]+\\.[0-9]+"))
		{
			// Example: "20140617.141832" becomes "2014-06-17 14:18:32"; each half goes through its
			// own converter with its own length rules.
			String date = dateTime.split("\\.")[0];
			String time = dateTime.split("\\.")[1];
			
			// convert the date
			String convertedDate = convertDateToDisplayDate(date);

			// convert the time
			String convertedTime = convertTimeToDisplayTime(time);
			
			// add the date string and the time string together
			displayDateTime = convertedDate + " " + convertedTime;
		}
		
		return displayDateTime;
	}
	
	public static String convertDisplayDateTimeToTime(String displayDateTime)
	{
		String dateTime = displayDateTime;
		
		// check the format
		if(displayDateTime.matches("[0-9]+-[0-9]+-[0-9]+ [0-9]+:[0-9]+:[0-9]+"))
		{
			// Inverse of convertDateTimeToDisplayDateTime: "2014-06-17 14:18:32" becomes
			// "20140617.141832".
			String date = displayDateTime.split(" ")[0];
			String time = displayDateTime.split(" ")[1];
			
			String convertedDate = convertDisplayDateToDate(date);
			String convertedTime = convertDisplayTimeToTime(time);
			
			dateTime = convertedDate + "." + convertedTime;
			
			VelnoLix.log("Converted date time is now: [" + dateTime + "]");
		}
		
		return dateTime;
	}
	
	public static String getAppTempDirPath(Context context) 
	{
		File tempDir = null;
	
		// First try the external storage for temp dir 
		String storageState = android.os.Environment.getExternalStorageState();
		// External storage is preferred; getExternalFilesDir can still return null, which falls
		// through to internal storage.
		if ( Environment.MEDIA_MOUNTED.equals(storageState))
			tempDir = context.getExternalFilesDir("axon");
	
		// As a backup use the internal storage for temp dir
		if ( tempDir == null ) 
		{
			String tempDirPath = context.getFilesDir().getAbsolutePath();
			// Appends "axon" with exactly one separator whether or not the path ends in '/'.
			tempDir = new File( tempDirPath.charAt(tempDirPath.length()-1) == '/' ? tempDirPath + "axon" : tempDirPath + "/axon");
			if ( !tempDir.exists()  ) {
				if ( !tempDir.mkdir() )
					tempDir = null;
			}
		}
	
		// Returns an empty string, never null, when no directory could be made; callers test for
		// "".
		return tempDir==null?"":tempDir.getAbsolutePath();
	}
	
	public static Uri getTempPathForCapturedImg(Context context, String imgFileNamePrefix)
	{
		Uri uri = null;
		
		String tempFilePath = getAppTempDirPath(context);
		if ( tempFilePath!= null && !tempFilePath.equals(""))
		{
			// Builds a path for a file not yet created, e.g. prefix "img_" gives
			// .../axon/img_20140618_091832.jpg. The uri stays null when no temp dir exists.
			tempFilePath += (tempFilePath.charAt(tempFilePath.length()-1)=='/'?"":"/") + imgFileNamePrefix + getTempFilenameForImage();
			File file = new File(tempFilePath);
			uri = Uri.fromFile(file);
		}
		
		return uri;
	}
	
	public static String getTempFilenameForImage()
	{
		// Locale.US keeps the digits ASCII regardless of device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		return sdf.format(new Date()) + ".jpg";
	}
	
	/**
	 * Check if the device has a camera
	 */
	public static boolean hasAnyCamera(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);		
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Scales by the shorter side only: a 4000x3000 image requested at 300x200 gives
	    // round(3000/200) = 15. The ratio can round to 0; BitmapFactory treats values below 1 as
	    // 1.
	    if (height > reqHeight || width > reqWidth) 
	    {
	        // Calculate ratios of height and width to requested height and width
	        if(width > height)
	            inSampleSize = Math.round((float) height / (float) reqHeight);
	        else
	            inSampleSize = Math.round((float) width / (float) reqWidth);
	    }

	    return inSampleSize;
	}
	
	public static void fileViewer(File file, String extension, Context context)
	{
		try
        {
			
        	//starts an activity based on the file extension
        	MimeTypeMap myMime = MimeTypeMap.getSingleton();
        	Intent newIntent = new Intent(Intent.ACTION_VIEW);            	
        	// An unknown extension gives a null MIME type; if no activity can open the intent, the
        	// exception lands in the catch and an alert is shown.
        	newIntent.setDataAndType(Uri.fromFile(file), myMime.getMimeTypeFromExtension(extension));
        	context.startActivity(newIntent);            
        }
        catch(Exception e)
        {
        	VelnoLix.log("Incompatible file extension.", e);
        	showAlert(context, "Error", "Incompatible file, unable to open for viewing.");
        }
	}
	
	public static void showAlert(final Context context, String title, String message)
	{
		// Any failure building or showing the dialog is logged and swallowed; callers get no
		// signal.
		try
		{
			final AlertDialog alert = new AlertDialog.Builder(context).create();
			alert.setTitle(title);
			alert.setMessage(message);
			
			// set the button
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					alert.dismiss();
				}
			});
			
			alert.show(); // show alert
		}
		catch(Exception e)
		{
			VelnoLix.log("Context error displaying alert...", e);
		}
	}
	
	public static void showErrorAlert(final Activity activity, final Context context, String title, String message)
	{
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle(title);
		alert.setMessage(message);
		
		// set the button
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Okay", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				alert.dismiss();
				activity.finish();
				
				ServerManager.getInstance().errorShowing = false;
			}
		});
		
		// Cancel and outside-touch are off so the only way out is Okay, which finishes the
		// activity and resets errorShowing.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		
		alert.show(); // show alert
	}
}
