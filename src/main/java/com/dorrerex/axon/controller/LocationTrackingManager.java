package com.dorrerex.axon.controller;

import android.location.Location;

import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.location.LocationHandler;
import com.dorrerex.axon.model.LocationTracking.LocationTrackingMessage;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class LocationTrackingManager {

	private static LocationTrackingManager manager = null;
	private LocationTrackingMessage trackingMessage;
	
	// Timer for tracking the location
	private TrackingLocationTimer trackingLocationTimer;
	// One timer thread, made at the first start, runs every tracking task in turn
	private Timer timer;
	
	public static LocationTrackingManager getInstance() {
		if (manager == null) {
			manager = new LocationTrackingManager();
		}
		return manager;
	}
	
	public LocationTrackingMessage getTrackingMessage() {
		return trackingMessage;
	}
	
	public LocationTrackingMessage handleLocationTrackingMessage(LocationTrackingMessage msg) {
		
		if (msg == null) {
			return null;
		}
		
		if (msg.trackingOn()) {
			
			boolean ignoreMsg = false;
			
			// If we already have a tracking message
			if (trackingMessage != null && trackingMessage.trackingOn()) {
				
				// IF we have the same unique id
				if (trackingMessage.getUniqueId().equalsIgnoreCase(msg.getUniqueId())) {
					
					// If the interval is different
					if (msg.getInterval() != trackingMessage.getInterval()) {
						trackingMessage.setInterval(msg.getInterval());
					} 
					
					// If the interval is the same
					else {
						// ignore this messages
						ignoreMsg = true;
					}
				}
				
				// Different unique id - start a new tracking message
				else {
					
					// Stop the last one being tracked
					if (trackingMessage.trackingOn()) {
						stopTracking();
					}
					
					trackingMessage = msg;
				}
			}
			
			// We don't have a tracking message yet (brand new startup)
			else {
				trackingMessage = msg;
			}
			
			if (!ignoreMsg) {
				startTracking();
			}
			
		}
		
		// STOP
		else {
			
			// If we have a actual message object
			if (trackingMessage != null && trackingMessage.trackingOn()) {
				
				// If the unique ids are the same and we are tracking for that message
				if (trackingMessage.getUniqueId().equalsIgnoreCase(msg.getUniqueId()) && trackingMessage.trackingOn()) {
					stopTracking();
				}
			}
		}
		
		return trackingMessage;
	}
	
	public void submitTrackingMessage() {
		if (trackingMessage != null) {	
			submitTrackingMessage(trackingMessage);
		}
	}
	private void submitTrackingMessage(LocationTrackingMessage msg) {
		// Only send if it has data
		if (msg.hasData()) {

			// Set the submission time right before submitting
			msg.setSubmissionDate(Calendar.getInstance().getTime());
			
			VelnoLix.log("About to submit the tracking message");
			boolean submitted = ServerManager.transactionUploader.submitTrackingMessage(msg);
			if (submitted) {
				
				VelnoLix.log("Submitted, clear it up");
				// Clear tracking data for the next message (without removing the message itself)
				msg.setHasSignificantLocationChange(false);
				msg.setHasBeenSent();
				msg.clearTrackingRecords();
			}
		}
	}
	
	private void startTracking() {
		
		// Get the interval in milliseconds
		int interval = 1000 * 60 * trackingMessage.getInterval();
		
		// Create a new location timer
		if (trackingLocationTimer != null) {
			trackingLocationTimer.cancel();
		}
		
		VelnoLix.log("Starting tracking");
		trackingLocationTimer = new TrackingLocationTimer();
		if (timer == null)
			timer = new Timer();
		timer.schedule(trackingLocationTimer, 60000L, interval );
	}
	
	private void stopTracking() {
		trackingMessage.stopTracking();
		submitTrackingMessage(trackingMessage);
		
		VelnoLix.log("Stopping tracking");
		if (trackingLocationTimer != null) {
			trackingLocationTimer.cancel();
			trackingLocationTimer = null;
		}
	}
	
	/**
	 * Timer task for a location update
	 */
	private class TrackingLocationTimer extends TimerTask {

		@Override
		public void run() {
			Location lastKnownLocation = LocationHandler.getLastKnownLocation(AxonApplication.getInstance().getApplicationContext());
			
			if (lastKnownLocation != null) {
				// Add the location to the trackingMessage
				trackingMessage.addNewRecord(Calendar.getInstance().getTime(), lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
			}
			
			VelnoLix.log("TrackingLocationTimer ran");
		}			
	}
	
}
