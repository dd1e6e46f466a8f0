/*
 * Tests TransactionManager with no screen: messages go in through createSQSMessage and are read
 * back by id, by status, in display order and as saved JSON. setUp clears the singleton, takes the
 * instance and sets the login id to DRIVER. The tests follow the statuses NEW, OPEN, SUBMITTED,
 * DELIVERED and DELETED. They also check that an update of an opened transaction becomes a new
 * object keeping the driver's values, that copies are ordered after their master, and that saved
 * transactions resume intact.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.CopyTransaction;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.MasterTransaction;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.model.Transaction.Transaction.StatusType;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The queues that every job moves transactions through. */
@RunWith(AxonTestRunner.class)
public class TransactionManagerTest {

	private TransactionManager manager;

	@Before
	public void setUp() {
		TransactionManager.getInstance().clearAll();
		// The field is read after clearAll, as the resume test also does, so it holds the instance
		// in use after clearing.
		manager = TransactionManager.getInstance();
		AxonApplication.getInstance().loginId = DRIVER;
	}

	/**
	 * Hands the message to createSQSMessage, then looks the stored transaction up by the message's
	 * UniqueId.
	 */
	private Transaction receive(JSONObject message) {
		manager.createSQSMessage(message);
		return manager.getTransactionById(message.optString("UniqueId"));
	}

	/**
	 * Builds a regular transaction with one Load group holding a bol field of the given value and
	 * an empty type 7 pod field. That pod field is the one getS3ObjectFields returns in the submit
	 * test.
	 */
	private static JSONObject regular(String id, String value) throws Exception {
		return transaction(id, "Load " + id, Transaction.REGULAR, group("Load", false, field(1, "bol", value), field(7, "pod", "")));
	}

	@Test
	public void updatesReplaceStoredTransactionsAndDeletesRemove() throws Exception {
		Transaction first = receive(regular("T1", "dispatch"));
		assertEquals(StatusType.NEW, first.getStatus());
		// an update of a transaction still new is taken too
		first = receive(transaction("T1", "Load T1 v2", Transaction.REGULAR, group("Load", false, field(1, "bol", "dispatch"), field(7, "pod", ""))));
		assertEquals("Load T1 v2", first.getDisplayId());
		assertEquals(1, manager.getTransactions().size());

		manager.viewTransaction(first);
		assertEquals(StatusType.OPEN, first.getStatus());
		first.getGroups().get(0).fields.get(0).value = "driver";
		// After it is opened and edited, the update yields a different object that is back to NEW.
		// It keeps "driver" rather than the message's "changed".
		Transaction updated = receive(regular("T1", "changed"));
		assertNotSame(first, updated);
		assertEquals(StatusType.NEW, updated.getStatus());
		assertEquals("driver", updated.getGroups().get(0).fields.get(0).value);

		JSONObject delete = regular("T1", "x");
		delete.put("Delete", 1);
		// Delete set to 1 removes the id from the manager and marks the held object DELETED.
		receive(delete);
		assertFalse(manager.hasTransactionWithId("T1"));
		assertEquals(StatusType.DELETED, updated.getStatus());
	}

	@Test
	public void submitDeliverAndReopenFollowTheStatuses() throws Exception {
		Transaction trans = receive(regular("T2", "v"));
		// A NEW transaction stays NEW when submitted; it has to be viewed (opened) first.
		manager.submitTransaction(trans);
		assertEquals("a new transaction is not submitted", StatusType.NEW, trans.getStatus());

		manager.viewTransaction(trans);
		manager.submitTransaction(trans);
		assertEquals(StatusType.SUBMITTED, trans.getStatus());
		assertNotNull(trans.getSubmissionDate());
		assertEquals(1, manager.getSubmittedTransactions().size());

		// Delivery needs both the photo field delivered and the form data delivered. The first two
		// calls each lack one, so only the third moves it to DELIVERED.
		Field photo = trans.getS3ObjectFields().get(0);
		photo.setDelivered(false);
		trans.setDataDelivered(true);
		manager.deliverTransactionById("T2");
		assertEquals("a photo still to upload", StatusType.SUBMITTED, trans.getStatus());
		photo.setDelivered(true);
		trans.setDataDelivered(false);
		manager.deliverTransactionById("T2");
		assertEquals("the form still to upload", StatusType.SUBMITTED, trans.getStatus());
		trans.setDataDelivered(true);
		manager.deliverTransactionById("T2");
		assertEquals(StatusType.DELIVERED, trans.getStatus());
		assertNotNull(trans.getDeliverDate());

		// Reopening returns it to OPEN and takes it off the submitted list.
		manager.reopenTransaction(trans);
		assertEquals(StatusType.OPEN, trans.getStatus());
		assertTrue(manager.getSubmittedTransactions().isEmpty());
	}

	@Test
	public void copiesFollowTheirMasterAndASpacerSeparatesRegulars() throws Exception {
		MasterTransaction master = (MasterTransaction) receive(transaction("M", "Master", Transaction.MASTER,
				group("Run", true, field(1, "stop", "Depot"))));
		Transaction regular = receive(regular("R", "v"));
		assertEquals(master, manager.getAllTransactionInDisplayOrder().get(0));

		// Each generated copy is titled "Copy of " plus the master's display id and gets its own
		// unique id. insertTransaction is what stores it.
		CopyTransaction older = manager.generateCopyForMaster(master);
		manager.insertTransaction(older);
		CopyTransaction newer = manager.generateCopyForMaster(master);
		manager.insertTransaction(newer);
		assertEquals("Copy of Master", older.getDisplayId());
		assertNotEquals(older.getUniqueId(), newer.getUniqueId());
		manager.viewTransaction(older);

		Vector<Transaction> shown = manager.getAllTransactionInDisplayOrder();
		// Five entries: master, the still-new copy, the opened copy, the spacer, then the regular.
		// New copies sort ahead of opened ones.
		assertEquals(5, shown.size());
		assertSame(master, shown.get(0));
		assertSame("new copies before opened ones", newer, shown.get(1));
		assertSame(older, shown.get(2));
		assertNull("spacer", shown.get(3).getUniqueId());
		assertSame(regular, shown.get(4));

		// Removing a copy also drops it from master.copies, leaving four entries.
		manager.removeTransaction(newer);
		assertEquals(1, master.copies.size());
		assertEquals(4, manager.getAllTransactionInDisplayOrder().size());
	}

	@Test
	public void savedTransactionsResumeWithStatusAndPrintableKey() throws Exception {
		Transaction trans = receive(regular("T3", "v"));
		manager.viewTransaction(trans);
		trans.setHtmlFileKey("printable-T3");
		// These JSON strings are what resumeSQSMessage takes back after the manager is cleared.
		Vector<String> saved = manager.getSerializableTrans();

		manager.clearAll();
		manager = TransactionManager.getInstance();
		for (String json : saved) manager.resumeSQSMessage(json);
		Transaction resumed = manager.getTransactionById("T3");
		// Unlike a fresh message, the resumed transaction keeps its saved OPEN status and its
		// printable key.
		assertEquals(StatusType.OPEN, resumed.getStatus());
		assertEquals("printable-T3", resumed.getHtmlFileKey());

		// removing it removes its printable from the bucket
		byte[] html = "<html></html>".getBytes();
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(html.length);
		// The printable is put in the bucket first, so its removal can be observed.
		s3().putObject(BUCKET, "printable-T3", new ByteArrayInputStream(html), metadata);
		// Credentials are set on ServerManager before the removal that reaches the bucket.
		ServerManager.credentials = new BasicAWSCredentials("driver", "driver");
		manager.removeTransaction(resumed);
		assertFalse(s3().listObjects(BUCKET).getObjectSummaries().stream().anyMatch(o -> o.getKey().equals("printable-T3")));
		assertFalse(manager.hasTransactionWithId("T3"));
	}
}
