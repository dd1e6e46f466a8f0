/*
 * Checks LocationTrackingMessage and LocationTrackingManager directly, without the UI. The first
 * test traces which points addNewRecord keeps and checks that kept records survive a JSON round
 * trip. It also shows how clearing and stopping affect the point new records are measured from.
 * The second test feeds the manager messages and watches its timer field to see which messages
 * start, restart, leave alone or stop tracking.
 */
package com.dorrerex.axon;

import static org.junit.Assert.*;

import com.dorrerex.axon.controller.LocationTrackingManager;
import com.dorrerex.axon.model.LocationTracking.LocationTrackingMessage;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The 500 m rule of tracking records, and how tracking messages start, change and stop tracking. */
@RunWith(AxonTestRunner.class)
public class LocationTrackingTest {

	@Before
	public void setUp() throws Exception {
		// Nulling the static manager field means getInstance is not handed the instance from an
		// earlier test, so no message or timer carries over.
		AxonTestSupport.setStatic(LocationTrackingManager.class, "manager", null);
	}

	private static LocationTrackingMessage message(String id, int interval, int delete) throws Exception {
		JSONObject json = new JSONObject();
		json.put("MsgType", 2);
		json.put("UniqueId", id);
		json.put("Delete", delete);
		json.put("CreationDate", "20141201.120000");
		json.put("Interval", interval);
		return new LocationTrackingMessage(json);
	}

	@Test
	public void onlyMovesOfMoreThan500mFromTheLastKeptRecordAreKept() throws Exception {
		LocationTrackingMessage message = message("T", 1, 0);
		// At about 111 km per degree of latitude, 0.004 is about 440 m and 0.005 is about 560 m.
		// The third point is measured from 52.0, the last kept point, not from the refused 52.004.
		assertTrue(message.addNewRecord(new Date(), 52.0, -106.0));
		assertFalse("about 440 m", message.addNewRecord(new Date(), 52.004, -106.0));
		assertFalse("about 440 m from the kept one, though 880 m from there", message.addNewRecord(new Date(), 51.996, -106.0));
		assertTrue("about 560 m", message.addNewRecord(new Date(), 52.005, -106.0));

		JSONObject json = message.toJSON();
		assertEquals(2, json.getJSONArray("Records").length());
		// Rebuilding a message from toJSON and writing it again still yields both records, so the
		// Records array survives the round trip.
		assertEquals(2, new LocationTrackingMessage(json).toJSON().getJSONArray("Records").length());

		// Clearing empties the records but keeps the reference point, so the same 52.005 is
		// refused. After stopTracking the reference is gone, and the next point is kept again.
		message.clearTrackingRecords();
		assertFalse(message.hasData());
		assertFalse("still compared with the last kept one", message.addNewRecord(new Date(), 52.005, -106.0));
		message.stopTracking();
		assertFalse(message.trackingOn());
		assertTrue("after a stop the next record is kept", message.addNewRecord(new Date(), 52.005, -106.0));
	}

	private static Object timer() throws Exception {
		return AxonTestSupport.get(LocationTrackingManager.getInstance(), "trackingLocationTimer");
	}

	@Test
	public void messagesStartChangeAndStopTracking() throws Exception {
		LocationTrackingManager manager = LocationTrackingManager.getInstance();
		LocationTrackingMessage first = message("A", 1, 0);
		// handleLocationTrackingMessage returns the message now in force; for a new id that is the
		// argument itself, and the timer field becomes non-null.
		assertSame(first, manager.handleLocationTrackingMessage(first));
		Object started = timer();
		assertNotNull(started);

		// A repeat with the same id and interval leaves the very same timer object. A changed
		// interval is copied into the first message and replaces the timer with a new one.
		manager.handleLocationTrackingMessage(message("A", 1, 0));
		assertSame("the same order again changes nothing", started, timer());
		manager.handleLocationTrackingMessage(message("A", 5, 0));
		assertEquals(5, first.getInterval());
		assertNotSame("a new interval restarts the timer", started, timer());

		// A delete for an id that is not the active one leaves tracking on. A new id that is not a
		// delete replaces the active message and turns the old one off.
		manager.handleLocationTrackingMessage(message("B", 1, 1));
		assertTrue("another id's stop is ignored", first.trackingOn());

		LocationTrackingMessage second = message("B", 2, 0);
		assertSame(second, manager.handleLocationTrackingMessage(second));
		assertFalse("a new id stops the last one", first.trackingOn());

		// Deleting the active id turns its message off and leaves no timer at all.
		manager.handleLocationTrackingMessage(message("B", 2, 1));
		assertFalse(second.trackingOn());
		assertNull(timer());
	}
}
