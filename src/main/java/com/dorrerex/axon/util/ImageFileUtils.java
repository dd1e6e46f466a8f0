/*
 * Saves bitmaps to, and loads them from, the app's external pictures directory. getPathToImageFile
 * returns that path with a trailing slash so callers can append a filename. Reading takes two
 * passes: decode only the bounds, choose a sample size for a 300x200 target, decode scaled, then
 * rotate by the EXIF orientation read from the same file. Errors are mostly absorbed rather than
 * thrown: writing reports false and reading returns null. loadImage is separate and stretches an
 * already loaded bitmap to the configured thumbnail size for an ImageView.
 */
package com.dorrerex.axon.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.dorrerex.axon.app.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtils {
	private static final String OUT_OF_MEMORY_MSG = "There is not enough space on the device to hold this photo";
	private static final String OUT_OF_MEMORY_TITLE = "Insufficient Memory";
	
	
	/**
	 * Quality 100 is passed for both formats, and the result is false only when opening,
	 * compressing or closing throws.
	 */
	public static boolean writeImageToFile(Context context, String filename, Bitmap bitmap, boolean toJPEG)
	{
		boolean result = true;
		
		try
		{
			File file = new File(getPathToImageFile(context), filename);
			FileOutputStream out = new FileOutputStream(file);
			if(toJPEG)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			else
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch(Exception ex)
		{
			result = false;
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public static Bitmap readImageFromFile(Context context, String filename)
	{
		// Set bitmap to null just in case any exceptions are thrown
		Bitmap bitmap = null;
		
		try 
		{
			String filepath = getPathToImageFile(context) + filename;
			// The Uri's string form is the plain path, which getImageRotationFromUri hands to
			// ExifInterface.
			Uri uri = Uri.parse(filepath);
			
			// Get dimensions of bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixel memory,
			// so the sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(getPathToImageFile(context) + filename, options);
			
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, 300, 200);
			
			// Get scaled bitmap in memory.
			options.inJustDecodeBounds = false;
			// A null decode makes rotateBitmap throw, and the catch below then leaves the result
			// null; OutOfMemoryError is caught the same way.
			Bitmap bmp = BitmapFactory.decodeFile(getPathToImageFile(context) + filename, options);
			bitmap = rotateBitmap(bmp, getImageRotationFromUri(uri));
		} 
		catch (Exception | OutOfMemoryError e) 
		{
		}
		
		return bitmap;
	}
	
	
	/**
	 * Takes the smaller of the rounded height and width ratios. For example, a 900x800 image with
	 * a 300x200 target gives a height ratio of 4 and a width ratio of 3, so 3 is used.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee a final image
			// with both dimensions larger than or equal to the requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}
	
	/**
	 * Null or empty names return early; a missing file is skipped and the delete result is not
	 * reported.
	 */
	public static void deleteImageFile(Context context, String filename)
	{
		// If the filename passed in is null or has no length
		if(filename == null || filename.length() <= 0)
			return;
		
		String filepath = getPathToImageFile(context) + filename;
		Uri uri = Uri.parse(filepath);
		
		// delete the file
		File file = new File(uri.toString());
		if(file.exists())
			file.delete();
	}
	
	/**
	 * Returns null when getExternalFilesDir yields null, because the NullPointerException from
	 * dereferencing it is caught here.
	 */
	public static String getPathToImageFile(Context context)
	{
		String path = null;
		try
		{
			path = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + "/";
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		
		return path;
	}
	
	/**
	 * Builds a new bitmap from the full source area transformed by the rotation matrix, with
	 * filtering enabled.
	 */
	private static Bitmap rotateBitmap(Bitmap toRotate, int rotation)
	{
		Matrix m_rot = new Matrix();
		m_rot.postRotate(rotation);
		
		return Bitmap.createBitmap(toRotate, 0, 0, toRotate.getWidth(), toRotate.getHeight(), m_rot, true);
	}
	
	/**
	 * Any orientation other than the three plain rotations, including normal and mirrored values,
	 * keeps the default from AppConfig.
	 */
	private static int getImageRotationFromUri(Uri uri) throws IOException
	{
		int degrees = AppConfig.ROTATION_DEGREES_DEFAULT;
		if(uri.toString().compareTo("") != 0)
		{
			String imageLocation = uri.toString();
			if (imageLocation == null) 
			{
				imageLocation = uri.getPath();
			}
			ExifInterface exifReader = new ExifInterface(imageLocation);
			int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) 
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
				{
					degrees = AppConfig.ROTATION_DEGREES_90;
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_180:
				{
					degrees = AppConfig.ROTATION_DEGREES_180;
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_270:
				{
					degrees = AppConfig.ROTATION_DEGREES_270;
					break;
				}
			}
		}
		return degrees;
	}
	
	/**
	 * Stretches to the fixed thumbnail width and height without keeping the aspect ratio or
	 * filtering; does nothing if either argument is null.
	 */
	public static void loadImage(Bitmap original, ImageView imageView)throws OutOfMemoryError
	{
		if(imageView != null && original != null)
		{
			Bitmap bmp = Bitmap.createScaledBitmap(original, AppConfig.THUMBNAIL_WIDTH_PX, AppConfig.THUMBNAIL_HEIGHT_PX, false);
			if(bmp != null)
			{
				imageView.setImageBitmap(bmp);
			}
		}
	}
}
