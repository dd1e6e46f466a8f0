/*
 * Drives the transaction list screen end to end: transactions are put on the driver's queue with
 * send, the list activity is started by signIn, and rows are read back through the list adapter.
 * setUp calls resetApp before every test. The tests check the display order, which is masters,
 * then their copies, then a spacer row with no id, then regulars. They also cover the notice shown
 * for an empty queue, the pull-to-refresh header cycle, a queue client slowed past a second per
 * call, and creating and deleting copies of masters while a timed sync rebuilds the list.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amazonaws.Request;
import com.amazonaws.handlers.AbstractRequestHandler;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Transaction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The list that the driver's queue fills, its syncs, and copies of masters. */
@RunWith(AxonTestRunner.class)
public class TransactionListTest {

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	/**
	 * Builds a fresh row view for the adapter position, passing null so no recycled view is
	 * reused, and reads its R.id.name text. Position 0 is the list's refresh header, so
	 * transactions start at position 1.
	 */
	private static String rowText(TransListPullRefreshActivity list, int position) {
		View row = list.listView.getAdapter().getView(position, null, list.listView);
		return String.valueOf(((TextView) row.findViewById(R.id.name)).getText());
	}

	/**
	 * Reads the drawable resource id that Robolectric's shadow records for the row's ticket image.
	 * The tests compare it with new_ticket or open_ticket to see the row's status.
	 */
	private static int rowIcon(TransListPullRefreshActivity list, int position) {
		View row = list.listView.getAdapter().getView(position, null, list.listView);
		return shadowOf(((ImageView) row.findViewById(R.id.ticket_image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void queuedMessagesBecomeTheListInDisplayOrder() throws Exception {
		// The master lists its copy's id under Copies, and the copy names the master under
		// MasterId, so the pair is linked from both sides.
		JSONObject master = transaction("M1", "Master load", Transaction.MASTER, group("Load", false, field(1, "bol", "B-1")));
		master.put("Copies", new org.json.JSONArray().put("C1"));
		JSONObject copy = transaction("C1", "Copy load", Transaction.COPY, group("Load", false, field(1, "bol", "B-1")));
		copy.put("MasterId", "M1");
		send(DRIVER, master);
		send(DRIVER, copy);
		send(DRIVER, transaction("R1", "Regular load", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-2"))));
		send(DRIVER, transaction("R2", "Cancelled load", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-3"))));
		// R2 is sent a second time with Delete set to 1, so it must not reach the list.
		JSONObject delete = transaction("R2", "Cancelled load", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-3")));
		delete.put("Delete", 1);
		send(DRIVER, delete);

		TransListPullRefreshActivity list = signIn().get();

		// header, master, its copy, spacer, regular
		ListAdapter rows = list.listView.getAdapter();
		// Five rows: header, M1, its copy C1, the spacer and R1; the deleted R2 is not counted.
		assertEquals(5, rows.getCount());
		assertEquals("Master load", rowText(list, 1));
		assertEquals("Copy load", rowText(list, 2));
		// The spacer is a Transaction whose unique id is null, which is how it is told apart from
		// real rows.
		assertNull(((Transaction) rows.getItem(3)).getUniqueId());
		assertEquals("Regular load", rowText(list, 4));
		assertEquals(R.drawable.new_ticket, rowIcon(list, 4));
		assertEquals(View.GONE, list.findViewById(R.id.pull_refresh_no_transactions).getVisibility());

		// an update of an opened transaction restarts it as new, with the driver's values kept
		TransactionManager manager = TransactionManager.getInstance();
		// Opening R1 switches its icon to open_ticket, and the field edit on the next line plays a
		// value the driver typed.
		manager.viewTransaction(manager.getTransactionById("R1"));
		manager.getTransactionById("R1").getGroups().get(0).fields.get(0).value = "B-2 checked";
		assertEquals(R.drawable.open_ticket, rowIcon(list, 4));
		// The update has the same id R1 but a new title and the dispatch value B-2. After Refresh
		// the title and the new icon come from the update, while the field keeps the driver's "B-2
		// checked".
		send(DRIVER, transaction("R1", "Regular load, rerouted", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-2"))));
		clickButton(list, "Refresh");
		assertEquals("Regular load, rerouted", rowText(list, 4));
		assertEquals(R.drawable.new_ticket, rowIcon(list, 4));
		assertEquals("B-2 checked", manager.getTransactionById("R1").getGroups().get(0).fields.get(0).value);
	}

	@Test
	public void emptyQueueShowsTheNotice() throws Exception {
		TransListPullRefreshActivity list = signIn().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.pull_refresh_no_transactions).getVisibility());
		// With nothing queued, only the header row is left.
		assertEquals(1, list.listView.getAdapter().getCount());
	}

	/**
	 * Sends a down event and a move event 50 ms later at x 100, from y `from` to y `to`, without
	 * lifting. The caller decides whether to send ACTION_UP.
	 */
	private static void pull(View list, float from, float to) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
	}

	@Test
	public void pullToRefreshDownloadsAndShowsTheLastUpdate() throws Exception {
		final TransListPullRefreshActivity list = signIn().get();
		// The list is laid out first, because getChildAt(0) only returns a child once views are
		// placed.
		layout();
		final TextView header = (TextView) list.listView.getChildAt(0);
		send(DRIVER, transaction("R3", "Pulled load", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-4"))));
		// Dragging from y 5 to y 400 is 395 pixels, past the header's height, so the header shows
		// the release text the activity set.
		pull(list.listView, 5, 400);
		// the first download already set the time in the header
		assertTrue(header.getText().toString().startsWith("Last updated: "));
		long now = SystemClock.uptimeMillis();
		// Lifting at the same y triggers the refresh, and the header reads Loading... at once,
		// before the download ends.
		list.listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals("Loading...", header.getText().toString());
		// Polls until R3 has arrived (header plus one row) and onRefreshComplete has put the
		// header text back.
		waitUntil(() -> list.listView.getAdapter().getCount() == 2 && "Pull to refresh".equals(header.getText().toString()));
		assertEquals("Pulled load", rowText(list, 1));

		// the next pull tells when the list was last updated
		pull(list.listView, 5, 400);
		assertTrue(header.getText().toString().startsWith("Last updated: "));
	}

	@Test
	public void aSlowNetworkReceivesEachMessageOnce() throws Exception {
		TransListPullRefreshActivity list = signIn().get();
		// every queue call now takes longer than a second
		ServerManager.amazonSQSClient.addRequestHandler(new AbstractRequestHandler() {
			@Override
			public void beforeRequest(Request<?> request) {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					// beforeRequest cannot throw a checked exception, so the interruption is
					// wrapped.
					throw new IllegalStateException(e);
				}
			}
		});
		send(DRIVER, transaction("R4", "Slow load", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-5"))));
		clickButton(list, "Refresh");
		// No activity was started, so the slow calls led to no other screen.
		assertNull("no timeout screen", shadowOf(list).getNextStartedActivity());
		// Header plus one row means R4 was received exactly once.
		assertEquals(2, list.listView.getAdapter().getCount());
		assertEquals("Slow load", rowText(list, 1));
	}

	@Test
	public void masterCopiesAreCreatedAndDeleted() throws Exception {
		send(DRIVER, transaction("M1", "Master day", Transaction.MASTER, group("Run", false, field(1, "stop", "Yard"))));
		send(DRIVER, transaction("M2", "Master run", Transaction.MASTER, group("Run", false, field(1, "stop", "Depot"))));
		TransListPullRefreshActivity list = signIn().get();

		// Row 2 is M2. Its copy is placed after it at row 3, giving header, M1, M2 and the copy.
		longPressAndChoose(list.listView, 2, "Create copy");
		assertEquals(4, list.listView.getAdapter().getCount());
		assertEquals("Copy of Master run", rowText(list, 3));
		Transaction copy = (Transaction) list.listView.getAdapter().getItem(3);
		assertEquals("M2", ((com.dorrerex.axon.model.Transaction.CopyTransaction) copy).uniqueIdOfMaster);

		// while the driver is asked, dispatch withdraws the first master and the timer's sync
		// rebuilds the list
		longPressAndChoose(list.listView, 3, "Delete");
		JSONObject withdrawn = transaction("M1", "Master day", Transaction.MASTER, group("Run", false));
		withdrawn.put("Delete", 1);
		send(DRIVER, withdrawn);
		runTimedSync();
		layout();
		// Header, M2 and the copy remain while the dialog waits.
		assertEquals(3, list.listView.getAdapter().getCount());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming removes the copy. The copy reference taken earlier still reports DELETED even
		// though the manager no longer finds its id.
		assertEquals(2, list.listView.getAdapter().getCount());
		assertEquals("Master run", rowText(list, 1));
		assertEquals(Transaction.StatusType.DELETED, copy.getStatus());
		assertFalse(TransactionManager.getInstance().hasTransactionWithId(copy.getUniqueId()));
	}
}
