package com.dorrerex.axon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.SharedPrefs;
import com.dorrerex.axon.task.LoginTask;
import com.dorrerex.axon.util.GeneralUtils;
import com.dorrerex.axon.util.InternalFileUtils;

import java.util.Iterator;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

/**
 * Sign-in screen. The entered passcode is the login id, and it is stored so later launches sign in
 * without typing.
 */
public class LoginActivity extends Activity {
	EditText login;
	ProgressDialog logging;
	private boolean storedLogin = false;
	private String strLogin;


	//-------------------------------------------------------------------------------------------//
	//	Lifecycle methods
	//-------------------------------------------------------------------------------------------//

	/**
	 * onCreate - Assign layout
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);
		SharedPrefs.init(this);	

		// auto complete login if previously logged in
		String loginId = SharedPrefs.getStringValue(SharedPrefs.AXON_LOGIN_ID, null);
		login = (EditText) findViewById(R.id.userId);

		// A saved id starts the login at once. storedLogin tells LoginTask that this attempt came
		// from the saved value; a later attempt is typed in.
		if (loginId != null) {
			login.setText(loginId);
			storedLogin = true;
			// perform automatic login
			login();
			storedLogin = false;
		}
	}

	/**
	 * Dismiss the logging in dialog when the screen is left.
	 */
	@Override
	protected void onPause() {
		// Dismissing here keeps the progress dialog from staying attached to a screen that is no
		// longer shown.
		dismissDialog();

		super.onPause();
	}


	//-------------------------------------------------------------------------------------------//
	//	Buttons
	//-------------------------------------------------------------------------------------------//

	public void loginClick(View v) {
		login();
	}


	//-------------------------------------------------------------------------------------------//
	//	Public methods
	//-------------------------------------------------------------------------------------------//

	public void setLoggingResult(boolean pass) {
		// Receives the LoginTask outcome. It relies on strLogin, which login() captures before the
		// task starts.
		dismissDialog();

		VelnoLix.log("Logging result: " + pass);
		if(pass) {
			AxonApplication.getInstance().loginId = strLogin;

			// Saving the id here makes the next onCreate sign in automatically.
			SharedPrefs.setStringValue(SharedPrefs.AXON_LOGIN_ID, strLogin);

			// If stray messages exist, resume the queue listener
			if (InternalFileUtils.hasFile(strLogin)) {
				Vector<String> values = (Vector<String>) InternalFileUtils.readFromFile(strLogin);
			
				if (values != null) {
					for (Iterator<String> it = values.iterator(); it.hasNext();) {
						TransactionManager.getInstance().resumeSQSMessage(it.next());
					}
				}
			}

			login.setText(""); // clear password field
			Intent intent = new Intent(this, TransListPullRefreshActivity.class);
			startActivity(intent);
			finish();
		} else {
			// On failure, no network shows a connection message. Otherwise the passcode is
			// reported as invalid.
			if(!GeneralUtils.haveNetworkConnection(AxonApplication.getInstance())) {
				Toast errorMessage = Toast.makeText(this, "No internet connection available. Please try again later.", Toast.LENGTH_SHORT );				
				errorMessage.show();
			} else {
				Toast errorMessage = Toast.makeText(this, "Invalid passcode: Please input the correct passcode.", Toast.LENGTH_SHORT );				
				errorMessage.show();
			}
		}
	}


	//-------------------------------------------------------------------------------------------//
	//	Private methods
	//-------------------------------------------------------------------------------------------//

	/**
	 * Check user id and do a request to the server
	 */
	private void login(){
		// Empty input never starts a task or shows the progress dialog; only the alert appears.
		if(login.getText().length() != 0) {
			LoginTask mLoginTask = new LoginTask(this, storedLogin);
			logging = ProgressDialog.show(this, "Please wait...", "Logging in...");
			strLogin = login.getText().toString();
			mLoginTask.execute(strLogin);

		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setPositiveButton("Okay", null);
			dialog.setTitle("Empty passcode");
			dialog.setMessage("Please enter a passcode.");
			dialog.show();
		}
	}

	/**
	 * Kill the dialog if it is still showing
	 */
	private void dismissDialog() { 
		// Null until the first login attempt, and possibly already dismissed.
		if (logging != null && logging.isShowing()) {
			logging.dismiss();
		}
	}

}
