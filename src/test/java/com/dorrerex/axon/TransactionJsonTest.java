/*
 * Checks the transaction model's JSON forms and group handling, without any UI. The first test
 * round-trips a Transaction, a MasterTransaction and a CopyTransaction through toJSON and their
 * JSON constructors. The second shows how a repeated Group starts from each field's RepeatStyle,
 * and how adding and removing groups report positions. The third reads attachment keys,
 * geolocations and the mandatory check from Field.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;

import com.dorrerex.axon.model.Transaction.CopyTransaction;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Group;
import com.dorrerex.axon.model.Transaction.MasterTransaction;
import com.dorrerex.axon.model.Transaction.Transaction;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Transactions, groups and fields as JSON, and how groups repeat. */
@RunWith(AxonTestRunner.class)
public class TransactionJsonTest {

	@Test
	public void transactionsSurviveTheirOwnJson() throws Exception {
		// Field type 6 carries a List. Its value xl is not among S and M, so the parsed list gains
		// it and ends with three entries.
		JSONObject list = field(6, "size", "xl");
		list.put("List", new JSONArray().put("S").put("M"));
		JSONObject json = transaction("J1", "Round trip", Transaction.REGULAR,
				group("A", true, field(1, "t", "text"), list, field(7, "pod", "dir/sub/photo.jpg")));
		json.put("Template", "<html></html>");
		Transaction trans = new Transaction(json);
		// a value missing from the list joins it
		assertEquals(3, trans.getGroups().get(0).fields.get(1).list.size());

		trans.setStatus(Transaction.StatusType.SUBMITTED);
		// The submission date carries a latitude and longitude, which are written out as Latitude
		// and read back.
		trans.setSubmissionDate(Calendar.getInstance().getTime(), 52.5, -106.5);
		trans.setDeliverDate(Calendar.getInstance().getTime());
		trans.setHtmlFileKey("key");
		// Only the photo's file name is written; the dir/sub path is dropped.
		JSONObject written = trans.toJSON();
		assertEquals("photos travel by file name", "photo.jpg",
				written.getJSONArray("Groups").getJSONObject(0).getJSONArray("Fields").getJSONObject(2).getString("Value"));

		Transaction back = new Transaction(written);
		assertEquals(Transaction.StatusType.SUBMITTED, back.getStatus());
		assertEquals("Round trip", back.getDisplayId());
		assertEquals("<html></html>", back.getHtmlTemplate());
		assertEquals("key", back.getHtmlFileKey());
		assertNotNull(back.getDeliverDate());
		assertEquals(52.5, back.toJSON().getDouble("Latitude"), 1e-9);
		assertEquals("text", back.getGroups().get(0).fields.get(0).value);
		assertTrue(back.getGroups().get(0).repeatable);

		// The master is built with a single group; copies holds its copies' unique ids, and that
		// list survives the round trip.
		MasterTransaction master = new MasterTransaction(transaction("M1", "Master", Transaction.MASTER, group("A", false)));
		master.copies.add("C1");
		master.setHtmlFileKey("master-printable");
		assertEquals("C1", new MasterTransaction(master.toJSON()).copies.get(0));
		// createCopy links back to the master through uniqueIdOfMaster and does not take over the
		// master's html file key.
		CopyTransaction copy = master.createCopy();
		assertEquals("M1", new CopyTransaction(copy.toJSON()).uniqueIdOfMaster);
		assertNull("the master's printable stays the master's", copy.getHtmlFileKey());
		// dispatch may send a master as already sent; it and its copy have no submission date
		master.setStatus(Transaction.StatusType.SUBMITTED);
		// Even with SUBMITTED status, the copy writes no SubmissionDate key, since no submission
		// date was ever set.
		assertFalse(master.createCopy().toJSON().has("SubmissionDate"));
	}

	@Test
	public void repeatedGroupsStartFromTheirRepeatStyle() throws Exception {
		JSONObject keep = field(1, "keep", "typed");
		keep.put("RepeatStyle", Field.REPEAT_COPY);
		JSONObject reset = field(1, "reset", "typed");
		reset.put("DefaultValue", "default");
		reset.put("RepeatStyle", Field.REPEAT_DEFAULT);
		JSONObject empty = field(1, "empty", "typed");
		empty.put("RepeatStyle", Field.REPEAT_EMPTY);
		// new Group(original) builds a repeat. REPEAT_COPY keeps the typed value, REPEAT_DEFAULT
		// takes DefaultValue, and REPEAT_EMPTY clears the value.
		Group original = new Group(group("Stop", true, keep, reset, empty));
		Group repeat = new Group(original);
		assertEquals("typed", repeat.fields.get(0).value);
		assertEquals("default", repeat.fields.get(1).value);
		assertEquals("", repeat.fields.get(2).value);

		Transaction trans = new Transaction(transaction("G", "Groups", Transaction.REGULAR,
				group("Head", false, field(1, "h", "")), group("Stop", true, field(1, "s", ""))));
		Group stop = trans.getGroupsByName("Stop").get(0);
		// addGroupAfter returns 2, placing the new Stop after Head and the original Stop.
		// getGroupPosition gives 1 for it, its place among the two Stop groups.
		assertEquals(2, trans.addGroupAfter(new Group(stop), 1));
		assertEquals(3, trans.getViewableGroups().size());
		assertEquals(1, trans.getGroupPosition(trans.getViewableGroups().get(2)));
		// a removal tells where the group stood; a name's last group leaves no empty set behind
		assertEquals(2, trans.removeGroup(trans.getViewableGroups().get(2)));
		assertEquals(1, trans.getGroupsByName("Stop").size());
		// Removing Head, the only group with that name, returns 0. Adding a Head again returns 1,
		// so it now follows the remaining Stop.
		assertEquals(0, trans.removeGroup(trans.getViewableGroups().get(0)));
		assertEquals(1, trans.addGroup(new Group(group("Head", false, field(1, "h", "")))));
	}

	@Test
	public void fieldsReadTheirParts() throws Exception {
		// A type 10 value is split at the slash. The part before is the key name, and the part
		// after, trimmed and lowercased, is the type.
		Field attachment = new Field(field(10, "a", "Ticket9085 / PDF"));
		assertEquals("Ticket9085", attachment.getS3KeyName());
		assertEquals("pdf", attachment.getS3KeyType());
		// An S hemisphere makes the latitude negative; text that is not a coordinate pair gives
		// null.
		Field south = new Field(field(8, "where", "33.9 S, 18.4 E"));
		assertEquals(-33.9, south.getGeoLocation().latitude, 1e-9);
		assertEquals(18.4, south.getGeoLocation().longitude, 1e-9);
		assertNull(new Field(field(8, "where", "nowhere")).getGeoLocation());

		JSONObject mandatory = field(1, "m", "");
		mandatory.put("Mandatory", 1);
		// A field with Mandatory 1 and an empty value fails until a value is set. A Readonly
		// mandatory field passes even when empty.
		Field required = new Field(mandatory);
		assertFalse(required.isFilledInMandatory());
		required.value = "done";
		assertTrue(required.isFilledInMandatory());
		mandatory.put("Readonly", 1);
		assertTrue(new Field(mandatory).isFilledInMandatory());
	}
}
