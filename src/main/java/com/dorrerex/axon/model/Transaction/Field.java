/*
 * Models one form field: a type code, prompt, readonly and mandatory flags, default and current
 * value, options for list fields, and a repeat style that sets a copy's starting value. Fields are
 * built from JSON or copied from another field, refreshed in place by updateInfo, and written back
 * by toJSON. Values are plain strings whose meaning depends on type: "lat,lon" for addresses,
 * "name/ext" for attachments, and a file path for photos and signatures, which getValueString
 * turns into an inline HTML image.
 */
package com.dorrerex.axon.model.Transaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.util.ImageFileUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Field implements Cloneable, Serializable
{
	private static final long serialVersionUID = 5034248292238481901L;
	
	public static final int TYPE_SINGLE_TEXT = 1;
	public static final int TYPE_MULTI_TEXT = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_NUMBER = 4;
	public static final int TYPE_CHECKBOX = 5;
	public static final int TYPE_LIST = 6;
	public static final int TYPE_PHOTO = 7;
	public static final int TYPE_ADDRESS = 8;
	public static final int TYPE_SIGNATURE = 9;
	public static final int TYPE_ATTACHMENT = 10;
	public static final int TYPE_TIME = 11;
	public static final int TYPE_DATE_TIME = 12;

	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_EMPTY = 1;
	public static final int REPEAT_DEFAULT = 2;
	public static final int REPEAT_COPY = 3;

	private static final String TAG_TYPE = "Type";
	private static final String TAG_FIELD_NAME = "FieldName";
	private static final String TAG_VALUE = "Value";
	private static final String TAG_PROMPT = "Prompt";
	private static final String TAG_DEFAULT_VALUE = "DefaultValue";
	private static final String TAG_MANDATORY = "Mandatory";
	private static final String TAG_READONLY = "Readonly";
	private static final String TAG_LIST = "List";
	private static final String TAG_REPEAT_STYLE = "RepeatStyle";

	public static final String ATTACHMENT_TYPE_PNG = "png";
	public static final String ATTACHMENT_TYPE_JPG = "jpg";
	public static final String ATTACHMENT_TYPE_JPEG = "jpeg";
	public static final String ATTACHMENT_TYPE_PDF = "pdf";
	public static final String ATTACHMENT_TYPE_RTF = "rtf";
	public static final String ATTACHMENT_TYPE_TXT = "txt";

	/**
	 * Starts true for every new instance, copies included, since neither constructor sets it.
	 */
	private boolean delivered = true;

	public int type;
	public String name;
	public boolean readonly;
	public boolean mandatory;
	public String prompt;
	public String defaultValue;
	public Vector<String> list;
	public int repeatStyle;
	public String value;

	private File mfile;
	/**
	 * Transient, so the view attached by setView is dropped by Java serialization and comes back
	 * null.
	 */
	private transient View mView;

	/**
	 * Deep-copies the definition but not the delivered flag or the attached file. The starting
	 * value follows repeatStyle: REPEAT_DEFAULT takes the default, REPEAT_COPY takes the source's
	 * current value, and any other style gives an empty string.
	 */
	public Field(Field field)
	{
		this.type = field.type;
		this.name = new String(field.name);
		this.readonly = field.readonly;
		this.mandatory = field.mandatory;
		this.prompt = new String(field.prompt);
		this.defaultValue = new String(field.defaultValue);

		if (this.type == TYPE_LIST)
		{
			this.list = new Vector<String>();

			Iterator<String> it = field.list.iterator();
			while (it.hasNext())
			{
				String s = it.next();
				this.list.add(new String(s));
			}
		}

		this.repeatStyle = field.repeatStyle;

		switch (this.repeatStyle)
		{
		case REPEAT_DEFAULT:
			this.value = defaultValue;
			break;
		case REPEAT_COPY:
			this.value = field.value;
			break;
		default:
		{
			if (this.type == TYPE_CHECKBOX)
			{
				this.value = "";
			}
			else
			{
				this.value = "";
			}
		}
		}
	}

	/**
	 * Type, FieldName, Readonly, Mandatory and Prompt are required keys, so a missing one throws
	 * JSONException. RepeatStyle stays 0 when absent.
	 */
	public Field(JSONObject jObject) throws JSONException
	{
		this.type = jObject.getInt(TAG_TYPE);

		this.name = jObject.getString(TAG_FIELD_NAME);

		// Each flag is true only for the integer 1. getInt also accepts the "1"/"0" strings that
		// toJSON writes.
		this.readonly = jObject.getInt(TAG_READONLY) == 1;
		this.mandatory = jObject.getInt(TAG_MANDATORY) == 1;

		this.prompt = jObject.getString(TAG_PROMPT);

		if (jObject.has(TAG_REPEAT_STYLE))
		{
			this.repeatStyle = jObject.getInt(TAG_REPEAT_STYLE);
		}

		if (this.type == TYPE_LIST)
		{
			this.list = new Vector<String>();

			JSONArray listArray = jObject.getJSONArray(TAG_LIST);
			for (int i = 0; i < listArray.length(); ++i)
			{
				this.list.add(listArray.getString(i));
			}
		}

		// When DefaultValue is present, Value overrides it as the current value. Without
		// DefaultValue, Value becomes both default and current value, and with neither key both
		// are empty.
		if (jObject.has(TAG_DEFAULT_VALUE))
		{
			this.defaultValue = jObject.getString(TAG_DEFAULT_VALUE);

			if (jObject.has(TAG_VALUE))
			{
				this.value = jObject.getString(TAG_VALUE);
			}
			else
			{
				this.value = defaultValue;
			}
		}
		else
		{
			if (jObject.has(TAG_VALUE))
			{
				this.defaultValue = jObject.getString(TAG_VALUE);
			}
			else
			{
				if (this.type == TYPE_CHECKBOX)
				{
					this.defaultValue = "";
				}
				else
				{
					this.defaultValue = "";
				}
			}

			this.value = this.defaultValue;
		}

		// Make sure the current value is always one of the list options
		if (type == TYPE_LIST && listIndexForString(this.value) == -1)
		{
			// Example: options [Red, Blue] with value "green" become [Red, Blue, green]. Value
			// "red" matches Red regardless of case and adds nothing.
			this.list.add(this.value);
		}
	}
	
	public boolean isDelivered() {
		return delivered;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	/**
	 * The entered value is kept unless it still equals the old default, in which case it takes the
	 * new default. Otherwise, when type or readonly changed, it takes the incoming value. Example:
	 * old default "A" with value "A" and new default "B" gives "B".
	 */
	public void updateInfo(Field field)
	{
		boolean updateValue = true;

		if (this.type == field.type && this.readonly == field.readonly)
		{
			updateValue = false;
		}

		this.type = field.type;
		this.name = field.name;
		this.readonly = field.readonly;
		this.mandatory = field.mandatory;
		this.prompt = field.prompt;
		// The incoming options vector is shared rather than copied, so later changes to either
		// field's list show in both.
		this.list = field.list;
		this.repeatStyle = field.repeatStyle;

		// This compares against the old default, so it must run before defaultValue is overwritten
		// below.
		if (this.value.equals(this.defaultValue))
		{
			this.value = field.defaultValue;
		}
		else if (updateValue)
		{
			this.value = field.value;
		}

		this.defaultValue = field.defaultValue;
	}

	public JSONObject toJSON()
	{
		JSONObject jObject = new JSONObject();

		try
		{
			jObject.put(TAG_PROMPT, prompt);
			jObject.put(TAG_FIELD_NAME, name);
			// Type is written as a string, as are the flags below. DefaultValue and RepeatStyle
			// are not written, so a Field rebuilt from this output takes its Value as its default
			// and gets repeat style 0.
			jObject.put(TAG_TYPE, type + "");
			if ((type == TYPE_PHOTO) || (type == TYPE_SIGNATURE)) {
				// Keeps only the text after the last slash, e.g. "/files/sig_1.jpg" becomes
				// "sig_1.jpg". A value with no slash is written unchanged.
				String[] valueSplit = value.split("/");
				String valueToMatchS3BucketKeyForFile = valueSplit[valueSplit.length-1];
				jObject.put(TAG_VALUE, valueToMatchS3BucketKeyForFile);
			} else {
				jObject.put(TAG_VALUE, value);
			}

			jObject.put(TAG_MANDATORY, mandatory ? "1" : "0");
			jObject.put(TAG_READONLY, readonly ? "1" : "0");

			if (type == TYPE_LIST)
			{
				JSONArray jArray = new JSONArray();

				for (String string : list)
				{
					jArray.put(string);
				}

				jObject.put(TAG_LIST, jArray);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jObject;
	}

	/**
	 * Returns the index of the first option equal to value, ignoring case, or -1 when nothing
	 * matches or the field is not a list.
	 */
	public int listIndexForString(String value)
	{
		int index = -1;

		if (this.type == TYPE_LIST)
		{
			for (int i = 0; i < list.size(); ++i)
			{
				String listElement = list.elementAt(i);
				if (listElement.equalsIgnoreCase(value))
				{
					index = i;
					break;
				}
			}
		}
		return index;
	}

	public boolean isFilledInMandatory()
	{
		// Only a mandatory, editable field with an empty value fails.
		return readonly || !mandatory || !value.equals("");
	}

	public View getView()
	{
		return mView;
	}

	public void setView(View view)
	{
		mView = view;
	}

	/**
	 * For attachment values of the form "name/ext", returns the trimmed part before the first
	 * slash. Returns null for other types or when there is no slash.
	 */
	public String getS3KeyName()
	{
		String keyName = null;

		if (this.type == TYPE_ATTACHMENT)
		{
			int loc = value.indexOf("/");
			if (loc >= 0)
			{
				keyName = value.substring(0, loc).trim();
			}
		}
		return keyName;
	}
	
	public String getS3KeyType() {
		String keyType = null;

		if (this.type == TYPE_ATTACHMENT)
		{
			int loc = value.indexOf("/");
			// With no slash, indexOf gives -1 and the whole value is returned. Example: "Report /
			// PDF" yields "pdf".
			keyType = value.substring(loc + 1).trim();
			
		}
		
		return keyType == null ? null : keyType.toLowerCase();
	}

	/**
	 * Parses "lat,lon" with optional hemisphere letters: "12.5 S, 30.1 E" gives (-12.5, 30.1).
	 * Returns null for non-address types or when the split does not give exactly two parts. A
	 * non-numeric part makes Double.valueOf throw NumberFormatException.
	 */
	public LatLng getGeoLocation()
	{
		LatLng location = null;

		if (this.type == TYPE_ADDRESS)
		{
			String[] latLon = value.split(",");
			if (latLon.length == 2)
			{
				String lat = latLon[0].trim().toLowerCase(Locale.ENGLISH);
				String lon = latLon[1].trim().toLowerCase(Locale.ENGLISH);

				int latMultiplier = 1;
				if (lat.contains("s"))
				{
					latMultiplier = -1;
					lat = lat.replaceAll("s", "");
				}
				else if (lat.contains("n"))
				{
					lat = lat.replaceAll("n", "");
				}

				double latitude = Double.valueOf(lat) * latMultiplier;

				int lonMultiplier = 1;
				if (lon.contains("w"))
				{
					lonMultiplier = -1;
					lon = lon.replaceAll("w", "");
				}
				else if (lon.contains("e"))
				{
					lon = lon.replaceAll("e", "");
				}
				double longitude = Double.valueOf(lon) * lonMultiplier;

				location = new LatLng(latitude, longitude);
			}
		}
		return location;
	}

	public File getFile ()
	{
		return mfile;
	}

	public void setFile (File filePath)
	{
		mfile = filePath;
	}

	/**
	 * Photo and signature fields return an HTML img tag with the image inlined, and other types
	 * return the raw value.
	 */
	public String getValueString(Context context)
	{
		String value = "";

		if ((this.type == TYPE_SIGNATURE) || (this.type == TYPE_PHOTO))
		{
			value = htmlOfImageFromField();
		}
		else
		{
			value = this.value;
		}
		return value;
	}

	/**
	 * Returns an empty string both when the value is empty, after logging it, and when the image
	 * file cannot be found.
	 */
	private String htmlOfImageFromField() {
		String processedHtml = "";

		if (this.value.length() > 0) {
			try {
				processedHtml = getLoadedImageTag(value);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		else
		{
			VelnoLix.log("The field has no image value");
		}
		return  processedHtml;
	}

	private String getLoadedImageTag(String filename) throws FileNotFoundException {
		int width = 300;
		int height = 200;
		String image64 = loadImageFromStream(filename);
		return getPopulatedImageTag(image64, width, height);
	}

	/**
	 * Reads the bitmap named by filename, re-encodes it as JPEG at quality 100 and returns the
	 * bytes as Base64 text for the data URI.
	 */
	private String loadImageFromStream(String filename) throws FileNotFoundException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap bmp = ImageFileUtils.readImageFromFile(AxonApplication.getAxonApplicationContext(),filename);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArray = baos.toByteArray();
		return  Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	/**
	 * Builds an img tag whose data URI holds the JPEG, sized by the fixed 300 by 200 passed from
	 * getLoadedImageTag.
	 */
	private String getPopulatedImageTag(String encodedImage, int width, int height) {
		String imageTag = "<img src=\"data:image/jpeg;base64," + encodedImage + "\" width=\"" + width + "\" height=\"" + height +"\"/>";
		return imageTag;
	}
}
