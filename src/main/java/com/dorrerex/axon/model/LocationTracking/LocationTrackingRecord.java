package com.dorrerex.axon.model.LocationTracking;

import android.location.Location;
import android.text.format.DateFormat;

import com.dorrerex.axon.app.AppConfig;
import com.dorrerex.axon.util.GeneralUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTrackingRecord {
	
	private static final String JTAG_RECORD_TIME = "RecordTime";
	private static final String JTAG_LATITUDE = "Latitude";
	private static final String JTAG_LONGITUDE = "Longitude";
	
	//Consider any location as "good" if more than _ meters away from last *good* record
	private static int VALID_TRACK_DISTANCE = 500; 

	private Date recordTime;
	private double latitude;
	private double longitude;

	public static LocationTrackingRecord parseJSON(JSONObject obj) {

		// If the time cannot be parsed, no record is built and null is returned.
		String dateTime = obj.optString(JTAG_RECORD_TIME);
		Date time = null;

		try {
			time = GeneralUtils.convertStringToDate(dateTime, AppConfig.DATE_TIME_FORMAT);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Missing coordinates become NaN instead of rejecting the record.
		double latitude = obj.optDouble(JTAG_LATITUDE);
		double longitude = obj.optDouble(JTAG_LONGITUDE);
		
		LocationTrackingRecord record = null;

		if(time != null) {
			record = new LocationTrackingRecord(time, latitude, longitude);
		}
		
		return record;
	}

	public LocationTrackingRecord(Date recordTime, double latitude, double longitude) {
		this.recordTime = recordTime;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	

	/**
	 *  Straight distance check between the previous good record and this one
	 *  
	 * @param preRecord
	 * @return true if this record is farther than VALID_TRACK_DISTANCE from preRecord
	 */
	public boolean isSignificantLocationChange(LocationTrackingRecord preRecord) {	
		boolean result = false;
		
		// distanceTo returns metres, so VALID_TRACK_DISTANCE is in metres.
		float distance = preRecord.toGeoLocation().distanceTo(this.toGeoLocation());

		// A distance of exactly 500 m, or a NaN distance, does not count as a change.
		if(distance > VALID_TRACK_DISTANCE) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Only used to compare two locations
	 * @return Returns an android location based on the lat/lng of "this"
	 */
	private Location toGeoLocation() {
		
		Location location = new Location("Geolocation");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		
		return location;
	}

	public JSONObject toJSON() {
		JSONObject result = null;

		try {
			result = new JSONObject();
			result
			.put(JTAG_RECORD_TIME, DateFormat.format(
					AppConfig.DATE_TIME_FORMAT, recordTime != null ? recordTime : new Date()).toString());
			result.put(JTAG_LATITUDE, latitude);
			result.put(JTAG_LONGITUDE, longitude);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

}
