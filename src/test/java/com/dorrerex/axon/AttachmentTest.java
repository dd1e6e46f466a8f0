/*
 * Puts one object in the bucket, sends the driver a transaction whose Files group carries three
 * file fields, and opens the attachment list from the transaction screen's menu. It then checks
 * each row's file-type icon. It checks that tapping the first row downloads the exact bytes into
 * the app's temp folder and starts a view intent. It checks that a row whose object is absent ends
 * in a toast.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dorrerex.axon.activity.AttachmentActivity;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransactionActivity;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.util.GeneralUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A transaction's attachments, downloaded from the bucket and opened. */
@RunWith(AxonTestRunner.class)
public class AttachmentTest {

	@Before
	public void setUp() throws Exception {
		// Empties both queues and the app's static state, so nothing from an earlier test reaches
		// this one.
		resetApp();
	}

	/**
	 * Builds the row from the adapter rather than from the laid-out list, and reports the drawable
	 * resource its icon was created from.
	 */
	private static int icon(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return shadowOf(((ImageView) row.findViewById(R.id.image_attachment)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void attachmentsAreListedDownloadedAndOpened() throws Exception {
		byte[] invoice = "%PDF-1.4 invoice 4471".getBytes(StandardCharsets.UTF_8);
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(invoice.length);
		s3().putObject(BUCKET, "Invoice4471", new ByteArrayInputStream(invoice), metadata);
		// Only Invoice4471 is in the bucket, so the Gone1/txt row is the one whose download fails;
		// the ref field is not an attachment, which leaves three rows.
		send(DRIVER, transaction("A1", "With files", Transaction.REGULAR, group("Files", false, field(1, "ref", "x"),
				field(10, "invoice", "Invoice4471/pdf"), field(10, "dock", "Dock7/JPG"), field(10, "gone", "Gone1/txt"))));
		TransactionActivity screen = openTransaction(signIn().get(), 1).get();

		screen.findViewById(R.id.btn_attachment).performClick();
		chooseFromMenu("Attachments");
		Intent open = shadowOf(screen).getNextStartedActivity();
		final AttachmentActivity attachments = Robolectric.buildActivity(AttachmentActivity.class, open).setup().get();
		final ListView list = attachments.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(R.drawable.type_pdf, icon(list, 0));
		assertEquals(R.drawable.type_jpg, icon(list, 1));
		assertEquals(R.drawable.type_txt, icon(list, 2));

		list.performItemClick(null, 0, 0);
		// The download finishes in the background; waitUntil pumps the main looper until the
		// viewer is started.
		waitUntil(() -> shadowOf(attachments).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(attachments).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertArrayEquals(invoice, Files.readAllBytes(Paths.get(viewer.getData().getPath())));
		// the file is kept in the app's temp folder
		assertEquals(GeneralUtils.getAppTempDirPath(attachments), new File(viewer.getData().getPath()).getParent());

		list.performItemClick(null, 2, 0);
		waitUntil(() -> !attachments.mWaitingDialog.isShowing());
		assertEquals("The resource is not available", ShadowToast.getTextOfLatestToast());
	}
}
