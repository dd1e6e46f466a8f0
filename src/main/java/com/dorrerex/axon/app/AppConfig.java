/*
 * Holds shared constants: date patterns, format tag strings, EXIF orientation codes paired with
 * rotation angles in degrees, and the thumbnail size.
 */
package com.dorrerex.axon.app;

import android.media.ExifInterface;

/**
 * General configuration constants for the Application
 *
 */
public class AppConfig {
	
	/**
	 * Under SimpleDateFormat rules kk is hour-of-day from 1 to 24, so midnight renders as 24
	 * rather than 00.
	 */
	public static final String DATE_TIME_FORMAT = "yyyyMMdd.kkmmss";
	
	public static final String DATE_FORMAT = "yyyyMMdd";
	
	// Format tags
	public static final String TAG_BR = "<br>";
	public static final String TAG_FIELDNAME = "fieldname";
	public static final String TAG_REPEATABLE = "repeatable";
	
	// EXIF spec rotation constants
	public final static int EXIF_ROT_90 = ExifInterface.ORIENTATION_ROTATE_90;
	public final static int EXIF_ROT_180 = ExifInterface.ORIENTATION_ROTATE_180;
	public final static int ROTATION_DEGREES_DEFAULT = 0;
	public final static int ROTATION_DEGREES_90 = 90;
	public final static int ROTATION_DEGREES_180 = 180;
	public final static int ROTATION_DEGREES_270 = 270;
	/**
	 * The EXIF codes come from ExifInterface, while the degree values are plain angles to pair
	 * with them.
	 */
	public final static int EXIF_ROT_270 = ExifInterface.ORIENTATION_ROTATE_270;
	
	// The dimensions of the thumbnail in pixels
	public final static int THUMBNAIL_WIDTH_PX = 200;
	public final static int THUMBNAIL_HEIGHT_PX = 200;
}
