/*
 * Callback interface through which a delivered location reaches its caller.
 */
package com.dorrerex.axon.location;

import android.location.Location;

public interface LocationChangedListener {
	public void onLocationUpdate(Location currLocation);
}
