/*
 * Parses the intent's coordinates, adds a map fragment whose starting camera is already centred
 * there, and places the marker only once getMapAsync delivers the GoogleMap, since the fragment
 * creates that object asynchronously.
 */
package com.dorrerex.axon.activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows a map centred on the "latitude,longitude" of the "location_on_map" extra, with a marker
 * there.
 */
public class MapActivity extends Activity {
	
	private static final float ZOOM = 15f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String[] latLong = getIntent().getStringExtra("location_on_map").split(",");
		// The extra needs two comma-separated parts: "40.7, -74.0" splits into "40.7" and "
		// -74.0", and trim turns the second into -74.0 before parsing. A missing extra, or one
		// without a comma, throws here.
		final LatLng location = new LatLng(Double.parseDouble(latLong[0].trim()), Double.parseDouble(latLong[1].trim()));
		
		MapFragment mapFragment = MapFragment.newInstance(new GoogleMapOptions()
				.camera(CameraPosition.fromLatLngZoom(location, ZOOM)));
		getFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commit();
		
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				map.addMarker(new MarkerOptions().position(location));
			}
		});
	}
}
