package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dorrerex.axon.activity.LoginActivity;
import com.dorrerex.axon.activity.TransListPullRefreshActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AxonTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	@Test
	public void listedPasscodeOpensTheTransactionList() throws Exception {
		LoginActivity login = launch().get();
		Intent next = enterPasscode(login, DRIVER);
		assertEquals(TransListPullRefreshActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyPasscodeShowsTheAlert() throws Exception {
		LoginActivity login = launch().get();
		clickButton(login, "Log in");
		assertEquals("Empty passcode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedPasscodeShowsInvalidPasscode() throws Exception {
		LoginActivity login = launch().get();
		assertNull(enterPasscode(login, "TRUCK0000"));
		assertEquals("Invalid passcode: Please input the correct passcode.", ShadowToast.getTextOfLatestToast());
	}
}
