/*
 * Transaction that tracks the unique ids of its copies and can spawn a CopyTransaction from
 * itself.
 */
package com.dorrerex.axon.model.Transaction;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterTransaction extends Transaction 
{
	private static final String TAG_COPIES = "Copies";
	
	public Vector<String> copies; // This is a list of uniqueIds for the copies.

	public MasterTransaction()
	{
		
	}
	/**
	 * copies is an empty vector when the key is absent.
	 */
	public MasterTransaction(JSONObject jObject) throws JSONException, ParseException
	{
		super(jObject);
		
		copies = new Vector<String>();
		
		if (jObject.has(TAG_COPIES))
		{
			JSONArray jArray = jObject.getJSONArray(TAG_COPIES);
			for (int i = 0; i < jArray.length(); ++i)
			{
				copies.add(jArray.getString(i));
			}
		}
	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject jObject = super.toJSON();
		
		JSONArray jArray = new JSONArray();
		
		for (Iterator<String> iter = copies.iterator(); iter.hasNext();)
		{
			jArray.put(iter.next());
		}
		
		try
		{
			jObject.put(TAG_COPIES, jArray);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return jObject;
	}
	
	/**
	 * Builds the copy by round-tripping this master through toJSON, so the copy gets the
	 * serialized content. It then links the copy to this master, marks it COPY, stamps its
	 * creation with the current time and clears the submission and delivery dates. Returns null if
	 * the JSON cannot be parsed back.
	 */
	public CopyTransaction createCopy()
	{
		JSONObject jObject = this.toJSON();
		
		CopyTransaction copy = null;
		try
		{
			copy = new CopyTransaction(jObject);
			copy.uniqueIdOfMaster = this.getUniqueId();
			copy.setType(COPY);
			copy.setCreationDate(Calendar.getInstance().getTime());
			copy.setSubmissionDate(null);
			copy.setDeliverDate(null);
			// The master's printable stays the master's
			copy.setHtmlFileKey(null);
			
			// Example: display id "A12" becomes "Copy of A12".
			copy.setDisplayId("Copy of " + copy.getDisplayId());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		return copy;
	}
	
}
