/*
 * Forces a queue download to stall and checks the timeout screen. After sign-in, the SQS client is
 * replaced by one whose proxy is a local socket that accepts connections but never replies.
 * Refresh therefore runs into the client's timeout, and the list must start TimeoutErrorActivity
 * with ServerManager's errorShowing flag set. Okay on that screen must finish it and clear the
 * flag.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.dorrerex.axon.activity.TimeoutErrorActivity;
import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.Server.ServerConstants;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A queue call that passes 60 s opens the timeout screen; Okay closes it. */
@RunWith(AxonTestRunner.class)
public class TimeoutTest {

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	@Test
	public void aStalledDownloadShowsTheTimeoutScreen() throws Exception {
		TransListPullRefreshActivity list = signIn().get();
		// the network stalls: the queue is reached through a peer that never answers
		try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// Assigning the static client replaces the one ServerManager uses. It reuses the
			// existing credentials, so only the network path changes.
			ServerManager.amazonSQSClient = new AmazonSQSClient(ServerManager.credentials,
					new ClientConfiguration().withProxyHost("127.0.0.1").withProxyPort(stalled.getLocalPort()));
			clickButton(list, "Refresh");
		}
		Intent timeout = shadowOf(list).getNextStartedActivity();
		assertEquals(TimeoutErrorActivity.class.getName(), timeout.getComponent().getClassName());
		assertTrue(ServerManager.getInstance().errorShowing);

		TimeoutErrorActivity screen = Robolectric.buildActivity(TimeoutErrorActivity.class, timeout).setup().get();
		assertEquals(ServerConstants.TIMEOUT_ERROR_TITLE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(ServerConstants.TIMEOUT_ERROR_RECEIVE_DESCRIPTION, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Answering the alert with the neutral button finishes the screen and clears errorShowing.
		answerDialog(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
		assertFalse(ServerManager.getInstance().errorShowing);
	}
}
