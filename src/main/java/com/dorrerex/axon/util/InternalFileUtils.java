package com.dorrerex.axon.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorrerex.axon.app.AxonApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class InternalFileUtils {

	
	/**
	 * Write any Serializable object to a file.
	 *
	 * @param object Any Serializable object.
	 * @param fileName Name of the file to read/write to. Use the same name to read the object back in.
	 */
	public static void writeToFile(Serializable object, String fileName){
	    FileOutputStream fos = null;
	    ObjectOutputStream oos = null;
	    // Failures are only printed; the caller cannot tell whether the object was written.
	    try {
	        // MODE_PRIVATE replaces any existing file of that name in the app's private files
	        // directory.
	        fos = AxonApplication.getInstance().getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
	        oos = new ObjectOutputStream(fos);
	        oos.writeObject(object);

	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }finally {
	        try {
	            // The object stream is closed first so its buffered data is flushed into the file
	            // stream.
	            if (oos != null)
	                oos.close();
	            if (fos != null)
	                fos.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Read any serializable object from a file.
	 *
	 * @param fileName The name of the file to the object from.
	 * @return The deserialized object to be cast into the desired class.
	 */
	public static Object readFromFile(String fileName){
	    FileInputStream fis = null;
	    ObjectInputStream ois = null;

	    Object ret = null;
	    // Returns null if the file is missing, unreadable or holds a class this build cannot load.
	    try {
	        fis = AxonApplication.getInstance().getApplicationContext().openFileInput(fileName);
	        ois = new ObjectInputStream(fis);
	        ret = ois.readObject();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (ois != null)
	                ois.close();
	            if (fis != null)
	                fis.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return ret;
	} 
	
	/**
	 * For a filepath argument like
	 * content://media/external/images/media/5681
	 * this method will give back
	 * /mnt/sdcard/DCIM/Camera/IMG_00021.jpg
	 * 
	 */
	public static String getRealPathFromURI(Uri contentUri, Context c)
	{
		String path = contentUri.getPath();
	    String[] projection = new String[] {"_data"};
	    ContentResolver cr = c.getApplicationContext().getContentResolver();
	    // Asks the provider for the "_data" column; with no cursor or no row, the URI's own path
	    // is returned.
	    Cursor metaCursor = cr.query(contentUri, projection, null, null, null);
	    if (metaCursor != null) 
	    {
	        try 
	        {
	            if (metaCursor.moveToFirst())
	                path = metaCursor.getString(0);
	        }
	        finally
	        {
	            metaCursor.close();
	        }
	    }
	    return path;
	}
	
	public static boolean deleteFile(String fileName)
	{
		return AxonApplication.getInstance().getApplicationContext().deleteFile(fileName);
	}
	
	public static boolean hasFile(String fileName)
	{
		// Grab the app context
		Context mAppContext = AxonApplication.getInstance().getApplicationContext();
		
		// Assume we don't have it
		Boolean ret = false;
		
		// Grab the list of files
		String[] fileList = mAppContext.fileList();
		// Exact, case-sensitive match against the app's private file names.
		for(String tmp: fileList)
		{
			if(tmp.equals(fileName))
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	public static String renameFileTo(File original, String newName)
	{
		// split the original file string into an array
		String[] directories = original.getAbsolutePath().split("/");
		String pathToFileDirectory = "";
		for(int i = 0; i < directories.length - 1; i++)
		{
			pathToFileDirectory += directories[i] + "/";
		}
		pathToFileDirectory += newName;
		File newFile = new File(pathToFileDirectory);
		boolean success = original.renameTo(newFile);
		if(!success)
			pathToFileDirectory = null;
		
		return pathToFileDirectory;
	}
}
