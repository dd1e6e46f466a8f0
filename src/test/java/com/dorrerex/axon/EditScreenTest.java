/*
 * Drives TransactionEditActivity through one group sent on the driver's queue: openGroup signs in,
 * opens the transaction and taps its only group. Every check then reads the group's field objects
 * directly through view(i) and value(i). The first test types into each kind of field and uses the
 * date and time pickers, then checks that pausing writes the values back and saves them to the
 * driver's file. The other two take and clear photos through takePhoto, and draw, clear and accept
 * a signature, then inspect the saved image's pixels.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.SignatureActivity;
import com.dorrerex.axon.activity.TransactionActivity;
import com.dorrerex.axon.activity.TransactionEditActivity;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.util.ImageFileUtils;
import com.dorrerex.axon.util.InternalFileUtils;
import com.dorrerex.axon.view.SignatureView;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Editing a group's fields, its photo and its signature. */
@RunWith(AxonTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenTest {

	/**
	 * Fetched from TransactionManager after sign-in; the edit screen's changes show up in its
	 * fields, so values are read without going through the UI.
	 */
	private Transaction transaction;
	/**
	 * Set by openGroup, which must run before any test step that pauses the screen or reaches its
	 * activity.
	 */
	private ActivityController<TransactionEditActivity> edit;

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	/**
	 * Each call sends transaction E1 with one non-repeatable group named Form; tapGroup(screen, 0)
	 * returns the intent that starts the edit screen for it.
	 */
	private void openGroup(JSONObject... fields) throws Exception {
		send(DRIVER, transaction("E1", "Edit me", Transaction.REGULAR, group("Form", false, fields)));
		TransactionActivity screen = openTransaction(signIn().get(), 1).get();
		transaction = TransactionManager.getInstance().getTransactionById("E1");
		edit = Robolectric.buildActivity(TransactionEditActivity.class, tapGroup(screen, 0)).setup();
	}

	private View view(int index) {
		return transaction.getGroups().get(0).fields.get(index).getView();
	}

	private String value(int index) {
		return transaction.getGroups().get(0).fields.get(index).value;
	}

	@Test
	public void fieldsAreWrittenBackAndSavedOnLeaving() throws Exception {
		JSONObject list = field(6, "trailer", "53ft");
		list.put("List", new JSONArray().put("48ft").put("53ft"));
		openGroup(field(1, "name", "a"), field(2, "notes", "b"), field(4, "weight", "1"), list, field(5, "hazmat", "0"),
				field(3, "date", "20140618"), field(11, "time", "141832"), field(12, "when", "20140617.141832"));
		// The stored date 20140618 shows as 2014-06-18 and the time 141832 as 14:18:32; the
		// spinner starts at index 1 because 53ft is the second List entry.
		assertEquals("2014-06-18", ((Button) view(5)).getText().toString());
		assertEquals("14:18:32", ((Button) view(6)).getText().toString());
		assertEquals(1, ((Spinner) view(3)).getSelectedItemPosition());

		((TextView) view(0)).setText("Bob");
		((TextView) view(1)).setText("two\nlines");
		((TextView) view(2)).setText("12.5");
		((Spinner) view(3)).setSelection(0);
		((CheckBox) view(4)).setChecked(true);

		view(5).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 5 is June and the saved value becomes 20140619.
		date.updateDate(2014, 5, 19);
		answerDialog(DialogInterface.BUTTON_POSITIVE);

		view(6).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Only hours and minutes are chosen, so the check below matches 0905 followed by any two
		// digits for the seconds.
		time.updateTime(9, 5);
		answerDialog(DialogInterface.BUTTON_POSITIVE);

		// a time dismissed without a choice does not keep the next date and time from asking
		view(7).performClick();
		// Accepts the date, which brings up the time picker; that picker is then cancelled.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		view(7).performClick();
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, so this date with 23:45 below gives 20150102.2345 plus two digits of
		// seconds.
		date.updateDate(2015, 0, 2);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(23, 45);
		answerDialog(DialogInterface.BUTTON_POSITIVE);

		// Pausing is what copies the widget values into the fields and writes the driver's file;
		// every value below is checked only after it.
		edit.pause();
		assertEquals("Bob", value(0));
		assertEquals("two\nlines", value(1));
		assertEquals("12.5", value(2));
		assertEquals("48ft", value(3));
		// A checked box is stored as Yes; selecting spinner index 0 stores 48ft.
		assertEquals("Yes", value(4));
		assertEquals("20140619", value(5));
		assertTrue(value(6), value(6).matches("0905\\d\\d"));
		assertTrue(value(7), value(7).matches("20150102\\.2345\\d\\d"));

		// The file holds a Vector of transaction JSON strings; index 0 is E1, and its fields keep
		// the order they were sent in.
		@SuppressWarnings("unchecked")
		Vector<String> saved = (Vector<String>) InternalFileUtils.readFromFile(DRIVER);
		JSONArray savedFields = new JSONObject(saved.get(0)).getJSONArray("Groups").getJSONObject(0).getJSONArray("Fields");
		assertEquals("Bob", savedFields.getJSONObject(0).getString("Value"));
		assertEquals("20140619", savedFields.getJSONObject(5).getString("Value"));
	}

	@Test
	public void photoIsTakenShownAndCleared() throws Exception {
		openGroup(field(7, "front", ""), field(7, "rear", ""));
		takePhoto(edit.get(), view(0).findViewById(R.id.photo_capture));
		String photo = value(0);
		// The field value is only a file name joined to the image folder path; a non-empty file
		// shows the capture landed there, and the field is marked not delivered.
		assertTrue(new File(ImageFileUtils.getPathToImageFile(edit.get()) + photo).length() > 0);
		assertFalse(transaction.getGroups().get(0).fields.get(0).isDelivered());

		// the screen restarts itself to show the photo
		assertTrue(edit.get().isFinishing());
		// The restart intent rebuilds the edit screen; the image checks read through view(0), so
		// the field's view must be the one the new screen built.
		Intent restart = shadowOf(edit.get()).getNextStartedActivity();
		TransactionEditActivity shown = Robolectric.buildActivity(TransactionEditActivity.class, restart).setup().get();
		ImageView image = (ImageView) view(0).findViewById(R.id.image_view);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());

		// a retake that the driver cancels keeps the photo
		view(0).findViewById(R.id.photo_capture).performClick();
		// Takes the camera request and the plain started intent, as takePhoto does, then answers
		// RESULT_CANCELED with no data.
		Intent camera = shadowOf(shown).getNextStartedActivityForResult().intent;
		shadowOf(shown).getNextStartedActivity();
		shadowOf(shown).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(photo, value(0));

		// Clear under the second photo clears that one alone
		takePhoto(shown, view(1).findViewById(R.id.photo_capture));
		restart = shadowOf(shown).getNextStartedActivity();
		shown = Robolectric.buildActivity(TransactionEditActivity.class, restart).setup().get();
		String rear = value(1);
		// Clear on the rear field hides only its image, empties its value and deletes its file;
		// the front image and its Clear button stay visible.
		view(1).findViewById(R.id.photo_clear).performClick();
		assertEquals(View.GONE, view(1).findViewById(R.id.image_view).getVisibility());
		assertEquals(View.VISIBLE, view(0).findViewById(R.id.image_view).getVisibility());
		assertEquals(View.VISIBLE, view(0).findViewById(R.id.photo_clear).getVisibility());
		assertEquals("", value(1));
		assertEquals(photo, value(0));
		assertFalse(new File(ImageFileUtils.getPathToImageFile(shown) + rear).exists());
	}

	/**
	 * One horizontal stroke as three events 10 ms apart: down at fromX, a move at the midpoint and
	 * up at toX, all on row y. With 20 and 200 it covers x 20 to 200, which is 181 columns, more
	 * than the 100 the pixel check needs.
	 */
	private static void stroke(View pad, float fromX, float toX, float y) {
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void signatureIsDrawnClearedAndAccepted() throws Exception {
		// Two signature fields and a photo field; only the receiver's signature should end up with
		// a value.
		openGroup(field(9, "driver_sig", ""), field(9, "receiver_sig", ""), field(7, "front", ""));
		// the driver backs out of his signature, a photo is tapped on a phone with no camera;
		// the receiver's signature goes to the receiver's field
		view(0).findViewById(R.id.btn_signature).performClick();
		Intent cancelled = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
		// Cancelling the driver's signature request leaves value(0) empty, as checked below.
		shadowOf(edit.get()).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		// No camera feature is set in this test, and the photo field's value stays empty.
		view(2).findViewById(R.id.photo_capture).performClick();
		view(1).findViewById(R.id.btn_signature).performClick();
		ShadowActivity.IntentForResult request = shadowOf(edit.get()).getNextStartedActivityForResult();
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request.intent).setup().get();
		SignatureView pad = (SignatureView) signature.findViewById(R.id.signature_view);
		// Runs frames so the pad has a size before strokes are sent to it.
		layout();

		// The stroke on row 40 is cleared before Accept, so only the one on row 80 should be
		// saved.
		stroke(pad, 20, 200, 40);
		clickButton(signature, "Clear");
		stroke(pad, 20, 200, 80);
		clickButton(signature, "Accept");
		assertTrue(signature.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());

		// Feeds the signature screen's result back into the edit screen as the system would; the
		// receiver's field then holds the saved image's file name.
		shadowOf(edit.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
		String saved = value(1);
		assertEquals("", value(0));
		assertEquals("", value(2));
		Bitmap image = BitmapFactory.decodeFile(ImageFileUtils.getPathToImageFile(edit.get()) + saved);
		// the accepted stroke shows, the cleared one does not
		int rowOfStroke = 0, rowOfCleared = 0;
		// Counts dark pixels on rows 80 and 40 using the low byte of each ARGB pixel, its blue
		// channel: black strokes give 0, the white background gives 255, and 100 is the cut-off.
		for (int x = 0; x < image.getWidth(); x++) {
			if ((image.getPixel(x, 80) & 0xff) < 100) rowOfStroke++;
			if ((image.getPixel(x, 40) & 0xff) < 100) rowOfCleared++;
		}
		assertTrue(rowOfStroke > 100);
		assertEquals(0, rowOfCleared);
		// The new signature marks the field as not delivered, and its button now shows an image.
		assertFalse(transaction.getGroups().get(0).fields.get(1).isDelivered());
		assertNotNull(((ImageView) view(1).findViewById(R.id.btn_signature)).getDrawable());
	}
}
