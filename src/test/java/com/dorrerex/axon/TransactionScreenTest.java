/*
 * Drives TransactionActivity and the edit and map screens it starts. A transaction is queued for
 * the driver, the list is signed into, a row is opened, and groups are read back as rows whose
 * cells hold formatted field values. The tests cover formatting by field type, and duplicating and
 * deleting repeatable groups. They also cover the mandatory-field check on submit, and delivery of
 * form and photo by timed syncs, first with the bucket unreachable and then reachable. The rest
 * check reopening a submitted transaction after confirmation, and address fields that open
 * MapActivity with their coordinates. setUp calls resetApp before each test.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.handlers.AbstractRequestHandler;
import com.dorrerex.axon.activity.MapActivity;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.activity.TransactionActivity;
import com.dorrerex.axon.activity.TransactionEditActivity;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The transaction screen, its groups, submitting and the map. */
@RunWith(AxonTestRunner.class)
public class TransactionScreenTest {

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	/**
	 * Builds the group row at `position` and takes child fieldIndex + 1 of its main container. The
	 * +1 skips the container's first child, so field 0 is child 1.
	 */
	private static String rowValue(TransactionActivity screen, int position, int fieldIndex) {
		View row = screen.getListView().getAdapter().getView(position, null, screen.getListView());
		View cell = ((android.view.ViewGroup) row.findViewById(R.id.cell_main_container)).getChildAt(fieldIndex + 1);
		return String.valueOf(((TextView) cell.findViewById(R.id.cell_info_txt)).getText());
	}

	@Test
	public void openingShowsTheGroupsAndMarksItOpen() throws Exception {
		// The expected values below trace each type: type 3 "20140618" shows as 2014-06-18, type 5
		// "1" shows as Yes, and type 12 "20140617.141832" shows as 2014-06-17 14:18:32.
		send(DRIVER, transaction("R5", "Load 5", Transaction.REGULAR,
				group("Pickup", false, field(1, "shipper", "Acme"), field(3, "date", "20140618"), field(5, "sealed", "1")),
				group("Drop", false, field(12, "due", "20140617.141832"))));
		send(DRIVER, transaction("M5", "Master 5", Transaction.MASTER, group("Route", false, field(1, "lane", "North"))));
		TransListPullRefreshActivity list = signIn().get();

		// List rows are header 0, master M5 1, spacer 2 and R5 3, because masters come before the
		// spacer and regulars.
		TransactionActivity screen = openTransaction(list, 3).get();
		assertEquals(Transaction.StatusType.OPEN, TransactionManager.getInstance().getTransactionById("R5").getStatus());
		assertEquals(2, screen.getListView().getAdapter().getCount());
		assertEquals("Acme", rowValue(screen, 0, 0));
		assertEquals("2014-06-18", rowValue(screen, 0, 1));
		assertEquals("Yes", rowValue(screen, 0, 2));
		assertEquals("2014-06-17 14:18:32", rowValue(screen, 1, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.submit).getVisibility());

		TransactionActivity master = openTransaction(list, 1).get();
		// A master has no Submit button, and tapping its group yields no intent.
		assertEquals(View.GONE, master.findViewById(R.id.submit).getVisibility());
		assertNull(tapGroup(master, 0));
	}

	@Test
	public void repeatableGroupsAreDuplicatedAndDeleted() throws Exception {
		send(DRIVER, transaction("R6", "Load 6", Transaction.REGULAR,
				group("Pallet", true, field(1, "sku", "S-1")),
				group("Notes", false, field(1, "ref", "H"))));
		TransactionActivity screen = openTransaction(signIn().get(), 1).get();
		Transaction transaction = TransactionManager.getInstance().getTransactionById("R6");

		// Duplicating the repeatable Pallet group gives rows Pallet, Pallet and Notes.
		longPressAndChoose(screen.getListView(), 0, "Duplicate");
		assertEquals(2, transaction.getGroupsByName("Pallet").size());
		assertEquals(3, screen.getListView().getAdapter().getCount());

		// the second row's menu offers Delete too, its twin being the row above
		longPressAndChoose(screen.getListView(), 1, "Delete");
		// Deleting a group asks for confirmation first.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, transaction.getGroupsByName("Pallet").size());

		// the row's add icon duplicates as well
		View row = screen.getListView().getAdapter().getView(0, null, screen.getListView());
		row.findViewById(R.id.ico_add).performClick();
		assertEquals(2, transaction.getGroupsByName("Pallet").size());
	}

	@Test
	public void submittedTransactionIsDeliveredWithItsPhotoBySync() throws Exception {
		// The receiver is mandatory but empty, so the first Submit is refused with a toast and the
		// transaction stays OPEN.
		JSONObject receiver = field(1, "receiver", "");
		receiver.put("Mandatory", 1);
		send(DRIVER, transaction("R7", "Load 7", Transaction.REGULAR, group("Delivery", false, receiver, field(7, "pod", ""))));
		ActivityController<TransListPullRefreshActivity> list = signIn();
		ActivityController<TransactionActivity> screen = openTransaction(list.get(), 1);
		Transaction transaction = TransactionManager.getInstance().getTransactionById("R7");

		clickButton(screen.get(), "Submit");
		assertEquals("Not all mandatory fields have been filled in.", ShadowToast.getTextOfLatestToast());
		assertEquals(Transaction.StatusType.OPEN, transaction.getStatus());

		// Tapping the group gives the intent that starts the edit screen, which is built and set
		// up from it.
		ActivityController<TransactionEditActivity> edit = Robolectric.buildActivity(TransactionEditActivity.class,
				tapGroup(screen.get(), 0)).setup();
		Field receiverField = transaction.getGroups().get(0).fields.get(0);
		((TextView) receiverField.getView()).setText("J. Smith");
		takePhoto(edit.get(), edit.get().findViewById(R.id.photo_capture));
		edit.pause().stop().destroy();
		// Once the editor is destroyed, the photo field's value is the key that the end of the
		// test looks up in the bucket.
		String photo = transaction.getGroups().get(0).fields.get(1).value;

		// A last-known GPS fix is set before Submit, and its latitude 52.13 is later found in the
		// sent JSON.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.13);
		here.setLongitude(-106.67);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		clickButton(screen.get(), "Submit");
		assertEquals(Transaction.StatusType.SUBMITTED, transaction.getStatus());
		assertTrue(((TextView) screen.get().findViewById(R.id.submissionTime)).getText().toString().startsWith("Last submit: "));

		// while the bucket cannot be reached the photo fails at once and waits for the next sync
		AbstractRequestHandler offline = new AbstractRequestHandler() {
			@Override
			public void beforeRequest(Request<?> request) {
				throw new AmazonClientException("Network is unreachable");
			}
		};
		ServerManager.mAmazonS3Client.addRequestHandler(offline);
		runTimedSync();
		assertFalse(transaction.getGroups().get(0).fields.get(1).isDelivered());
		assertEquals(Transaction.StatusType.SUBMITTED, transaction.getStatus());
		// The company queue is drained here, so the count after the next sync covers only that
		// sync.
		receiveAll(COMPANY);
		ServerManager.mAmazonS3Client.removeRequestHandler(offline);
		runTimedSync();
		List<JSONObject> sent = receiveAll(COMPANY);
		assertEquals(1, sent.size());
		JSONObject json = sent.get(0);
		assertEquals("R7", json.getString("UniqueId"));
		assertEquals(52.13, json.getDouble("Latitude"), 1e-9);
		JSONObject sentFields = json.getJSONArray("Groups").getJSONObject(0).getJSONArray("Fields").getJSONObject(0);
		assertEquals("J. Smith", sentFields.getString("Value"));
		// The uploaded photo's length must equal new_ticket.png's size on disk.
		assertEquals(java.nio.file.Files.size(java.nio.file.Paths.get("src/main/res/drawable/new_ticket.png")), s3().getObjectMetadata(BUCKET, photo).getContentLength());
		assertEquals(Transaction.StatusType.DELIVERED, transaction.getStatus());
	}

	@Test
	public void editingASentTransactionReopensItAfterConfirmation() throws Exception {
		send(DRIVER, transaction("R8", "Load 8", Transaction.REGULAR, group("Notes", false, field(2, "notes", "none"))));
		TransactionActivity screen = openTransaction(signIn().get(), 1).get();
		Transaction transaction = TransactionManager.getInstance().getTransactionById("R8");
		// The Notes field is not mandatory, so this submit succeeds straight away.
		clickButton(screen, "Submit");
		assertEquals(Transaction.StatusType.SUBMITTED, transaction.getStatus());

		// Tapping a group of a submitted transaction starts no editor. It asks "Are you certain?"
		// instead, and confirming reopens the transaction to OPEN and then starts the edit screen.
		assertNull(tapGroup(screen, 0));
		assertEquals("Are you certain?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Transaction.StatusType.OPEN, transaction.getStatus());
		assertEquals(TransactionEditActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addressesOpenTheMap() throws Exception {
		// Type 8 fields hold "latitude,longitude". Consignee holds only an address, while Stop
		// mixes a name with two addresses.
		send(DRIVER, transaction("R9", "Load 9", Transaction.REGULAR,
				group("Consignee", false, field(8, "where", "52.123922,-106.671417")),
				group("Stop", false, field(1, "name", "Depot"), field(8, "at", "51.5,-0.12"), field(8, "next", "46.8139,-71.2080"))));
		TransactionActivity screen = openTransaction(signIn().get(), 1).get();

		// an address-only group opens the map instead of the editor
		Intent map = tapGroup(screen, 0);
		assertEquals("52.123922,-106.671417", map.getStringExtra("location_on_map"));
		// The map options are found among the fragment's arguments by their type, not by a key,
		// and their camera target must equal the parsed coordinates.
		MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class, map).setup().get();
		MapFragment fragment = (MapFragment) mapScreen.getFragmentManager().findFragmentById(android.R.id.content);
		GoogleMapOptions options = null;
		for (String key : fragment.getArguments().keySet()) {
			if (fragment.getArguments().get(key) instanceof GoogleMapOptions) {
				options = (GoogleMapOptions) fragment.getArguments().get(key);
			}
		}
		assertEquals(52.123922, options.getCamera().target.latitude, 1e-9);
		assertEquals(-106.671417, options.getCamera().target.longitude, 1e-9);

		// the first "Show on Map" cell of a mixed group with two addresses
		View row = screen.getListView().getAdapter().getView(1, null, screen.getListView());
		// Child 2 is field index 1 (the "at" address), because of the +1 offset that rowValue also
		// uses.
		View cell = ((android.view.ViewGroup) row.findViewById(R.id.cell_main_container)).getChildAt(2);
		cell.findViewById(R.id.cell_bottom_txtimg).performClick();
		// The coordinates are parsed and compared as numbers with a tolerance, not as text.
		String[] shown = shadowOf(screen).getNextStartedActivity().getStringExtra("location_on_map").split(",");
		assertEquals(51.5, Double.parseDouble(shown[0]), 1e-6);
		assertEquals(-0.12, Double.parseDouble(shown[1]), 1e-6);

		// and the edit screen's map button of the second address
		TransactionEditActivity edit = Robolectric.buildActivity(TransactionEditActivity.class, tapGroup(screen, 1)).setup().get();
		ArrayList<View> mapButtons = new ArrayList<View>();
		// The edit screen shows one Show on Map button per address, and index 1 belongs to "next".
		edit.getWindow().getDecorView().findViewsWithText(mapButtons, "Show on Map", View.FIND_VIEWS_WITH_TEXT);
		mapButtons.get(1).performClick();
		assertEquals("46.8139,-71.2080", shadowOf(edit).getNextStartedActivity().getStringExtra("location_on_map"));
	}
}
