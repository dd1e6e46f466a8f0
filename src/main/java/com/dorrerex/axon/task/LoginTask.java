/*
 * Runs ServerManager login for the first string argument in the background, passing the
 * stored-login flag, and hands the boolean result to the LoginActivity on the UI thread; execute
 * needs at least one argument.
 */
package com.dorrerex.axon.task;

import android.os.AsyncTask;

import com.dorrerex.axon.activity.LoginActivity;
import com.dorrerex.axon.controller.ServerManager;

public class LoginTask extends AsyncTask <String, Void, Boolean> {
	
	private LoginActivity context;
	private boolean storedLogin;
	
	public LoginTask(LoginActivity context, boolean storedLogin) {
		this.context = context;
		this.storedLogin = storedLogin;
	}

	@Override
	protected Boolean doInBackground(String... userId) {
		return ServerManager.getInstance().login(userId[0], storedLogin);
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
        context.setLoggingResult(result);
    }

}
