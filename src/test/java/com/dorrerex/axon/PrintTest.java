/*
 * Exercises the print screen for a transaction under Robolectric. preview sends the driver a
 * transaction with a Template, signs in, opens it, optionally attaches a photo, and starts
 * PrintTransactionActivity from the attachment menu. The main test then checks the WebView
 * preview, the HTML file written to the app's temp directory, and both Send choices, including the
 * S3 upload. It ends with the hand-off to PrintDialogActivity, whose page-finished callback
 * reaches the shadowed PrintManager. The second test shows that an invalid template raises an
 * alert and leaves Print and Send doing nothing.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import com.dorrerex.axon.activity.PrintDialogActivity;
import com.dorrerex.axon.activity.PrintTransactionActivity;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransactionActivity;
import com.dorrerex.axon.activity.TransactionEditActivity;
import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Transaction;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The print preview, sending the printable, and printing it. */
@RunWith(AxonTestRunner.class)
@Config(shadows = PrintTest.DevicePrintService.class)
public class PrintTest {

	/** The device's print service: it takes the job that the app hands to PrintManager. */
	@Implements(PrintManager.class)
	public static class DevicePrintService {
		/**
		 * Name of the last print job handed over. It is static because Robolectric creates the
		 * shadow instance, so the test reads it through the class and clears it before printing.
		 */
		static String job;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			job = printJobName;
			// Returning null is enough, since only the job name is checked.
			return null;
		}
	}

	/**
	 * The Pallet repeatable gives one paragraph per Pallet group, and pod names the photo field,
	 * which has a value only when preview takes a photo.
	 */
	private static final String TEMPLATE = "<html><h1>Load <fieldname=\"shipper\"></h1>"
			+ "<repeatable name=\"Pallet\"><p><fieldname=\"sku\"></p></repeatable><br><div><fieldname=\"pod\"></div></html>";

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	private PrintTransactionActivity preview(String template, boolean withPhoto) throws Exception {
		// Field type 7 holds a photo; it starts empty and is filled by takePhoto when withPhoto is
		// set.
		JSONObject transaction = transaction("P1", "Printable", Transaction.REGULAR,
				group("Load", false, field(1, "shipper", "Acme")),
				group("Pallet", true, field(1, "sku", "S-1")), group("Pallet", true, field(1, "sku", "S-2")),
				group("Proof", false, field(7, "pod", "")));
		transaction.put("Template", template);
		send(DRIVER, transaction);
		TransactionActivity screen = openTransaction(signIn().get(), 1).get();
		if (withPhoto) {
			TransactionEditActivity edit = Robolectric.buildActivity(TransactionEditActivity.class, tapGroup(screen, 3)).setup().get();
			takePhoto(edit, edit.findViewById(R.id.photo_capture));
			shadowOf(edit).getNextStartedActivity(); // the edit screen restarts itself
		}
		screen.findViewById(R.id.btn_attachment).performClick();
		chooseFromMenu("Print Transaction");
		// The print screen is built from the intent the transaction screen started, so it gets
		// whatever extras that screen attached.
		return Robolectric.buildActivity(PrintTransactionActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
	}

	@Test
	public void previewFillsTheTemplateAndTheFileIsSentAndPrinted() throws Exception {
		final PrintTransactionActivity print = preview(TEMPLATE, true);
		String shown = shadowOf((WebView) print.findViewById(R.id.print_webview)).getLastLoadData().data;
		// In the preview the photo is inlined as a base64 JPEG data URI. The file on disk wraps
		// the same body in a full document with head and body tags.
		assertTrue(shown, shown.startsWith("<html><h1>Load Acme</h1><p>S-1</p><p>S-2</p><br><div><img src=\"data:image/jpeg;base64,"));
		java.io.File printable = new java.io.File(com.dorrerex.axon.util.GeneralUtils.getAppTempDirPath(print) + "/axon_printable_transaction.html");
		String file = new String(Files.readAllBytes(printable.toPath()), StandardCharsets.UTF_8);
		assertTrue(file.startsWith("<!DOCTYPE html><html><head>"));
		assertTrue(file.contains("</head><body><h1>Load Acme</h1>"));
		assertTrue(file.endsWith("</div></body></html>"));

		// Email attaches the file
		clickButton(print, "Send");
		assertEquals("Send To?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The positive button is Email. It starts a chooser whose wrapped intent is ACTION_SEND,
		// with the printable file's URI as the stream.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent email = shadowOf(print).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(Uri.fromFile(printable), email.getParcelableExtra(Intent.EXTRA_STREAM));

		// Other uploads it as public-read and shares its link; a second upload replaces the first
		String first = shareLink(print);
		String second = shareLink(print);
		assertTrue(second.startsWith(ServerConstants.S3_ENDPOINT + "/" + BUCKET + "/html_print_template_"));
		// Reading the link with no credentials shows that the object is publicly readable and
		// holds the same text as the local file.
		try (InputStream anonymous = new URL(second).openStream()) {
			assertEquals(file, new String(anonymous.readAllBytes(), StandardCharsets.UTF_8));
		}
		// After the second upload the first link's key is no longer in the bucket, and the
		// transaction stores the new key, so only one uploaded copy remains.
		assertFalse(s3().listObjects(BUCKET).getObjectSummaries().stream()
				.anyMatch(object -> first.endsWith("/" + object.getKey())));
		assertTrue(second.endsWith("/" + TransactionManager.getInstance().getTransactionById("P1").getHtmlFileKey()));

		// Print hands the file to the print framework
		clickButton(print, "Print");
		Intent printIntent = shadowOf(print).getNextStartedActivity();
		assertEquals("text/html", printIntent.getType());
		PrintDialogActivity dialog = Robolectric.buildActivity(PrintDialogActivity.class, printIntent).setup().get();
		WebView loaded = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Uri.fromFile(printable).toString(), shadowOf(loaded).getLastLoadedUrl());
		// The job name is cleared so the assertion can only see a print started by onPageFinished.
		DevicePrintService.job = null;
		shadowOf(loaded).getWebViewClient().onPageFinished(loaded, shadowOf(loaded).getLastLoadedUrl());
		assertEquals("Transaction", DevicePrintService.job);
	}

	private String shareLink(final PrintTransactionActivity print) throws Exception {
		clickButton(print, "Send");
		answerDialog(DialogInterface.BUTTON_NEUTRAL);
		// The share chooser starts only once the upload has finished, so waitUntil polls for it
		// before the intent is read. The neutral button is Other.
		waitUntil(() -> shadowOf(print).peekNextStartedActivity() != null);
		Intent share = shadowOf(print).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void invalidTemplateShowsItsAlert() throws Exception {
		// An h1 closed by h2 fails validation, so no data is ever loaded into the WebView.
		PrintTransactionActivity print = preview("<html><h1>Load</h2></html>", false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid Print Template", shadowOf(alert).getTitle());
		assertNull(shadowOf((WebView) print.findViewById(R.id.print_webview)).getLastLoadData());
		// with no printable there is nothing to print or send
		clickButton(print, "Print");
		clickButton(print, "Send");
		// Neither button starts an activity or opens a new dialog; the latest dialog is still the
		// template alert.
		assertNull(shadowOf(print).getNextStartedActivity());
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}
}
