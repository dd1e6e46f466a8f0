/*
 * Walks LoginActivity and the transaction list through the sign-in paths under Robolectric. The
 * paths are a listed passcode, an empty one, a refused one, no network, a relaunch that signs in
 * from the stored id, and logout. Each case checks what the app shows after enterPasscode or a
 * click: an alert title, a toast's text or a started activity. resetApp in setUp clears app state
 * before every test.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrerex.axon.activity.LoginActivity;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.SharedPrefs;
import com.dorrerex.axon.model.Transaction.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in, signing in again on the next launch, and logging out. */
@RunWith(AxonTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	@Test
	public void listedPasscodeOpensTheTransactionList() throws Exception {
		LoginActivity login = AxonTestSupport.<LoginActivity>launch().get();
		// enterPasscode returns the intent the login screen started, or null when none started;
		// the failure cases rely on that null.
		Intent next = enterPasscode(login, DRIVER);
		assertEquals(TransListPullRefreshActivity.class.getName(), next.getComponent().getClassName());
		// The login screen finishes itself after starting the list.
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyPasscodeShowsTheAlert() throws Exception {
		LoginActivity login = AxonTestSupport.<LoginActivity>launch().get();
		clickButton(login, "Log in");
		assertEquals("Empty passcode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedPasscodeShowsInvalidPasscode() throws Exception {
		LoginActivity login = AxonTestSupport.<LoginActivity>launch().get();
		// TRUCK0000 is not a listed passcode, so no activity starts and the invalid-passcode toast
		// is the last one shown.
		assertNull(enterPasscode(login, "TRUCK0000"));
		assertEquals("Invalid passcode: Please input the correct passcode.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkTheConnectionToastShows() throws Exception {
		// With no active network even the valid DRIVER passcode starts nothing, and the connection
		// toast is shown instead.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertNull(enterPasscode(AxonTestSupport.<LoginActivity>launch().get(), DRIVER));
		assertEquals("No internet connection available. Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextLaunchSignsInAgainWithTheSavedTransactions() throws Exception {
		send(DRIVER, transaction("S1", "Saved load", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-9"))));
		// The list is taken through pause, stop and destroy, as on a real exit, before the
		// simulated relaunch.
		signIn().pause().stop().destroy();

		// the next launch: a fresh process keeps only the stored id and the files
		TransactionManager.getInstance().clearAll();
		AxonApplication.getInstance().loginId = null;
		LoginActivity login = AxonTestSupport.<LoginActivity>launch().get();
		// The relaunch signs in with no input, so the test waits for the login screen to finish on
		// its own.
		waitUntil(() -> login.isFinishing());
		ActivityController<TransListPullRefreshActivity> list = openList(shadowOf(login).getNextStartedActivity());
		assertEquals(DRIVER, AxonApplication.getInstance().loginId);
		// The saved load appears at position 1 of the two adapter entries, rebuilt from what was
		// stored before the relaunch.
		assertEquals(2, list.get().listView.getAdapter().getCount());
		assertEquals("Saved load", ((Transaction) list.get().listView.getAdapter().getItem(1)).getDisplayId());
	}

	@Test
	public void logoutClearsEverythingAndWaitsForAPasscode() throws Exception {
		send(DRIVER, transaction("S2", "Load", Transaction.REGULAR, group("Load", false, field(1, "bol", "B-10"))));
		ActivityController<TransListPullRefreshActivity> controller = signIn();
		TransListPullRefreshActivity list = controller.get();

		// RoboMenu lets the real onCreateOptionsMenu fill the menu, so the Log out item's title
		// can be checked before it is clicked.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(list);
		assertTrue(list.onCreateOptionsMenu(menu));
		assertEquals("Log out", menu.findItem(R.id.logout).getTitle());
		assertTrue(shadowOf(list).clickMenuItem(R.id.logout));
		assertEquals("Are you certain you want to log out?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answerDialog(DialogInterface.BUTTON_POSITIVE);

		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(list.isFinishing());
		// the finished list is paused and destroyed as Android does
		controller.pause().stop().destroy();
		// Once the list is destroyed, both the in-memory transactions and the stored login id are
		// gone.
		assertTrue(TransactionManager.getInstance().getTransactions().isEmpty());
		assertNull(SharedPrefs.getStringValue(SharedPrefs.AXON_LOGIN_ID, null));

		// A fresh launch now stays on the login screen and starts nothing, because there is no
		// stored id to sign in with.
		LoginActivity login = AxonTestSupport.<LoginActivity>launch().get();
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
