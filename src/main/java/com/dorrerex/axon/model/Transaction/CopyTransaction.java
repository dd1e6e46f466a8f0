/*
 * Transaction copied from a master, carrying the master's unique id under the "MasterId" key. The
 * id is read only when that key is present and written only when it is non-null, so an unlinked
 * copy adds nothing to the base JSON.
 */
package com.dorrerex.axon.model.Transaction;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyTransaction extends Transaction 
{
	private static final String TAG_MASTER_UNIQUE_ID = "MasterId";
	
	public String uniqueIdOfMaster;
	
	public CopyTransaction(JSONObject jObject) throws JSONException, ParseException
	{
		super(jObject);
		
		if (jObject.has(TAG_MASTER_UNIQUE_ID))
		{
			uniqueIdOfMaster = jObject.getString(TAG_MASTER_UNIQUE_ID);
		}
	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject jObject = super.toJSON();
		
		if (uniqueIdOfMaster != null)
		{
			try 
			{
				jObject.put(TAG_MASTER_UNIQUE_ID, uniqueIdOfMaster);		
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return jObject;
	}
}
