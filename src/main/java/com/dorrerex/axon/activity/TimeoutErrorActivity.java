package com.dorrerex.axon.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.util.GeneralUtils;

/**
 * Shows a connection timeout message; its Okay closes the screen and lets the next timeout show.
 */
public class TimeoutErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GeneralUtils.showErrorAlert(this, this, ServerConstants.TIMEOUT_ERROR_TITLE,
				getIntent().getStringExtra("ERROR_MSG_TAG"));
	}
}
