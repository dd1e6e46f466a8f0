package com.dorrerex.axon.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

/**
 * Allows the caller to get a location if it is available. A requested single update is
 * delivered through LocationChangedListener.onLocationUpdate().
 */
public class LocationHandler {

	private static LocationManager locationManager = null;
	/**
	 * Holds one listener at a time, and each updateLocationIfNeeded call replaces the previous
	 * one.
	 */
	private static LocationChangedListener locationListener = null;
	protected static Criteria criteria = null;
	private static Location lastKnownLocation = null;
	protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.dorrerex.SINGLE_LOCATION_UPDATE_ACTION";
	protected static PendingIntent singleUpatePI = null;

	//This is the receiver for when a single update has occurred
	protected static BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			//When the location has been retrieved, unregister receiver and remove updates, set return location
			context.unregisterReceiver(singleUpdateReceiver);
			// The fix arrives as an extra under KEY_LOCATION_CHANGED, and a missing fix is not
			// passed to the listener.
			Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			if(locationListener != null && location != null) {
				locationListener.onLocationUpdate(location);
			}
			// Stops the request behind this PendingIntent so it delivers no further updates.
			locationManager.removeUpdates(singleUpatePI);
		}
	};

	/**
	 * Returns the first last known location found among all providers,
	 * or the previously found one if none is available
	 * @param context
	 * @return
	 */
	public static Location getLastKnownLocation(Context context){

		if(locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			VelnoLix.log("GPS is enabled");
		} else {
			VelnoLix.log("GPS is not enabled");
		}

		// Keeps the first cached fix in getAllProviders order, which need not be the newest or
		// most accurate. If no provider has one, the fix from an earlier call is returned, or null
		// if there was never one.
		List <String> matchingProviders = locationManager.getAllProviders();
		for (String provider: matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				lastKnownLocation = location;
				break;
			}
		}

		return lastKnownLocation;
	}

	/**
	 * Requests a single fine location update, delivered to the given listener,
	 * if a matching provider is enabled
	 * @param context
	 * @param Listener
	 */
	public static void updateLocationIfNeeded(Context context, LocationChangedListener Listener) {

		// Set even when null, so passing null drops the previous listener and requests nothing.
		locationListener = Listener;

		if(locationListener != null) {

			if(locationManager == null) {
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}

			// Built once and reused by every later request, asking getBestProvider for fine
			// accuracy.
			if(criteria == null) {
				criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
			}

			// Passing true limits the choice to enabled providers. A null result means none fits,
			// and no update is requested.
			String bestLocationProviderString = locationManager.getBestProvider(criteria, true);

			if(bestLocationProviderString != null) {

				IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
				Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
				// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
				// call, so removeUpdates matches the pending request.
				singleUpatePI = PendingIntent.getBroadcast(context, 0,
						updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Registered before the request so that its broadcast has a receiver.
				context.registerReceiver(singleUpdateReceiver, locIntentFilter);
				locationManager.requestSingleUpdate(criteria, singleUpatePI);
			}
		}
	}


	public static void cancelLocUpdateIfInProgress(Context context) {
		//Stop the single location update and remove updates
		//if there is a location update in progress currently
		try {
			// Unregistering a receiver that is not registered throws, and that exception is
			// ignored so this can run when nothing is pending.
			context.unregisterReceiver(singleUpdateReceiver);
		} catch (Exception e) {}

		if(singleUpatePI != null) {
			locationManager.removeUpdates(singleUpatePI);
			singleUpatePI = null;
			// Cleared so the next request fetches the manager again from its context.
			locationManager = null;
		}
	}

}
