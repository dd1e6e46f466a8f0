/*
 * Extends the base message with a reporting interval and a list of timestamped coordinates.
 * addNewRecord filters each new fix against the last accepted one. Only moves beyond the distance
 * threshold in LocationTrackingRecord are stored. stopTracking sets the delete flag and resets
 * that filter. toJSON serializes the base fields plus Interval and Records.
 */
package com.dorrerex.axon.model.LocationTracking;

import com.dorrerex.axon.model.AxonSQSMessage;

import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTrackingMessage extends AxonSQSMessage {

	protected static final String TAG_INTERVAL = "Interval";
	protected static final String TAG_RECORDS = "Records";
	
	private boolean hasBeenSent = false;
	private boolean hasSignificantLocationChange = true;
	
	private int interval;
	private Vector<LocationTrackingRecord> trackingRecords;
	/**
	 * Reference point for the distance filter. Parsed records never set it, so the first record
	 * added after construction or after stopTracking is always kept.
	 */
	private LocationTrackingRecord lastGoodRecord;
	
	/**
	 * Parses a location tracking message from its JSON form
	 * 
	 * @param jObject
	 * @throws JSONException
	 * @throws ParseException
	 */
	public LocationTrackingMessage(JSONObject jObject) throws JSONException,
	ParseException {
		super(jObject);

		// Interval falls back to 10 when absent or not numeric.
		setInterval(jObject.optInt(TAG_INTERVAL, 10));
		
		trackingRecords = new Vector<LocationTrackingRecord>();
		JSONArray records = jObject.optJSONArray(TAG_RECORDS);
		
		if(records != null) {// placed to handle null array scenarios
			for(int i = 0; i < records.length(); i++) {
				// Records whose time cannot be parsed come back null and are dropped, so the list
				// can be shorter than the JSON array.
				LocationTrackingRecord record =
						LocationTrackingRecord.parseJSON(records.getJSONObject(i));
				if(record != null) {
					trackingRecords.add(record);
				}
			}
		}
	}
	
	/**
	 * Used to indicate the msg was ever sent at all
	 */
	public boolean wasSentYet() {
		return hasBeenSent;
	}
	
	/**
	 * Marks the msg as sent at least once
	 */
	public void setHasBeenSent() {
		this.hasBeenSent = true;
	}

	public boolean hasSignificantLocationChange() {
		return this.hasSignificantLocationChange;
	}

	public void setHasSignificantLocationChange(boolean trueOrFalse) {
		this.hasSignificantLocationChange = trueOrFalse;
	}	
	
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * @return true if the message holds any tracking records
	 */
	public boolean hasData() {
		return !trackingRecords.isEmpty();
	}
	
	public void clearTrackingRecords() {
		trackingRecords.clear();
	}

	public boolean addNewRecord(Date time, double latitude,
			double longitude) {
		LocationTrackingRecord trackingRecord = new LocationTrackingRecord(
				time, latitude, longitude);

		boolean addRecord = true;
		
		// Example with the 500 m threshold: a fix 300 m from lastGoodRecord is rejected and the
		// method returns false. lastGoodRecord does not move, so later fixes are still measured
		// from that same point until one lands more than 500 m away.
		if(lastGoodRecord != null)  /* at first, none exist yet */ {
			addRecord = trackingRecord.isSignificantLocationChange(lastGoodRecord);
		}
		
		if(addRecord){
			trackingRecords.add(trackingRecord);
			lastGoodRecord = trackingRecord;
			// The flag is only raised here; clearing it is left to
			// setHasSignificantLocationChange.
			this.hasSignificantLocationChange = true;
		}
		
		return addRecord;
	}
	
	
	public boolean trackingOn() {
		// Tracking is on exactly while the delete flag is clear, so stopTracking and a parsed
		// Delete of 1 both turn it off.
		return !isDelete();
	}
	
	public void stopTracking() {
		setDelete(true);
		lastGoodRecord = null;
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = super.toJSON();

		jsonObj.putOpt(TAG_INTERVAL, getInterval());

		JSONArray recordArray = new JSONArray();
		for (int i = 0; i < trackingRecords.size(); i++) {
			LocationTrackingRecord record = trackingRecords.get(i);
			if (record != null) {
				recordArray.put(record.toJSON());
			}
		}
		jsonObj.putOpt(TAG_RECORDS, recordArray);
		VelnoLix.log("Converted LocationTrackingMessage to JSON: \n\n" + jsonObj.toString());
		return jsonObj;
	}
}
