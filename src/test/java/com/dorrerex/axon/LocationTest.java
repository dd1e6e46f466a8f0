/*
 * Drives location tracking through the app under Robolectric. A tracking message sent to the
 * driver turns tracking on at sign-in, and the tracking timer's task is run by hand against fixes
 * planted in the shadow LocationManager. Each Refresh then syncs, so the recorded points, an
 * interval change and a delete reach the company queue in that order. A second test checks that
 * LocationHandler hands one fix to its listener after a request, and none once the request is
 * cancelled.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.controller.LocationTrackingManager;
import com.dorrerex.axon.location.LocationChangedListener;
import com.dorrerex.axon.location.LocationHandler;
import com.dorrerex.axon.model.LocationTracking.LocationTrackingMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Location tracking ordered through the queue, and a single fix on request. */
@RunWith(AxonTestRunner.class)
public class LocationTest {

	/**
	 * Shadow of the app's LocationManager, fetched anew in setUp after resetApp; fixes are planted
	 * through it as last known locations or simulated as live updates.
	 */
	private ShadowLocationManager device;

	@Before
	public void setUp() throws Exception {
		resetApp();
		device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Builds a GPS fix stamped with the current time; only latitude and longitude differ between
	 * calls.
	 */
	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Every message here has MsgType 2 and the fixed UniqueId TRACK1, so all of them address the
	 * same tracking order. Delete 1 asks to stop it, and interval is what the refresh later reads
	 * back.
	 */
	private static JSONObject tracking(int interval, int delete) throws Exception {
		JSONObject message = new JSONObject();
		message.put("MsgType", 2);
		message.put("UniqueId", "TRACK1");
		message.put("Delete", delete);
		message.put("CreationDate", "20141201.120000");
		message.put("Interval", interval);
		return message;
	}

	/** The tracking timer's interval is played here: its task runs once at the device's current fix. */
	private void tick(Location fix) throws Exception {
		// The fix must be planted before run, because the task reads the device's current
		// location. The timer is reached by its field name on the manager singleton.
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		((TimerTask) AxonTestSupport.get(LocationTrackingManager.getInstance(), "trackingLocationTimer")).run();
	}

	@Test
	public void trackingStartsRecordsMovesChangesAndStops() throws Exception {
		send(DRIVER, tracking(1, 0));
		TransListPullRefreshActivity list = signIn().get();
		LocationTrackingMessage message = LocationTrackingManager.getInstance().getTrackingMessage();
		assertTrue(message.trackingOn());

		// The first fix is kept. The second is 0.0009 degrees of latitude from it, about 100 m at
		// roughly 111 km per degree, so it falls under the 500 m rule. The third is 0.02 degrees
		// away, about 2.2 km, so two records are expected.
		tick(at(52.1300, -106.6700));
		tick(at(52.1309, -106.6700)); // about 100 m: not recorded
		tick(at(52.1500, -106.6700)); // over 2 km: recorded
		// The refresh must return well under 30 s and start no activity, because a timeout would
		// show as a started activity.
		long started = System.currentTimeMillis();
		clickButton(list, "Refresh");
		assertTrue("no false timeout", System.currentTimeMillis() - started < 30000);
		assertNull(shadowOf(list).getNextStartedActivity());
		List<JSONObject> sent = receiveAll(COMPANY);
		assertEquals(1, sent.size());
		assertEquals(2, sent.get(0).getInt("MsgType"));
		assertEquals(2, sent.get(0).getJSONArray("Records").length());
		// After a successful send the message is marked sent and its records are cleared, which is
		// why the next Refresh finds nothing to send.
		assertTrue(message.wasSentYet());
		assertFalse(message.hasData());

		// no move since: the next sync sends nothing
		clickButton(list, "Refresh");
		assertTrue(receiveAll(COMPANY).isEmpty());

		// The same id with interval 5 updates the existing message object in place, so the message
		// fetched earlier reports the new interval.
		send(DRIVER, tracking(5, 0));
		clickButton(list, "Refresh");
		assertEquals(5, message.getInterval());

		// A fix is recorded just before the delete arrives. The delete sync sends exactly one
		// message, whose Delete is read as the string 1, and afterwards tracking is off and the
		// timer field is null.
		tick(at(52.2000, -106.6700));
		send(DRIVER, tracking(5, 1));
		clickButton(list, "Refresh");
		assertFalse(message.trackingOn());
		sent = receiveAll(COMPANY);
		assertEquals(1, sent.size());
		assertEquals("1", sent.get(0).getString("Delete"));
		assertNull(AxonTestSupport.get(LocationTrackingManager.getInstance(), "trackingLocationTimer"));
	}

	@Test
	public void aSingleFixIsDeliveredOnRequestUnlessCancelled() throws Exception {
		final List<Location> fixes = new ArrayList<Location>();
		LocationChangedListener listener = new LocationChangedListener() {
			@Override
			public void onLocationUpdate(Location currLocation) {
				fixes.add(currLocation);
			}
		};
		Context context = RuntimeEnvironment.getApplication();

		// The fix reaches the listener through the main looper, so the looper is idled before the
		// list of fixes is checked.
		LocationHandler.updateLocationIfNeeded(context, listener);
		device.simulateLocation(at(52.13, -106.67));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
		assertEquals(52.13, fixes.get(0).getLatitude(), 1e-9);

		// Cancelling right after the request drops the pending update, so the later fix at 53.00
		// never reaches the listener.
		LocationHandler.updateLocationIfNeeded(context, listener);
		LocationHandler.cancelLocUpdateIfInProgress(context);
		device.simulateLocation(at(53.00, -106.67));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
	}
}
