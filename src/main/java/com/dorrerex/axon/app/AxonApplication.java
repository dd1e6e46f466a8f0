/*
 * Application subclass that, on creation, binds the ServerManager singleton to this context and
 * then publishes itself as a static instance for context lookups elsewhere.
 */
package com.dorrerex.axon.app;

import android.app.Application;
import android.content.Context;

import com.dorrerex.axon.controller.ServerManager;

public class AxonApplication extends Application {
	private static AxonApplication app;
	
	public String loginId;
	
	public static Context getAxonApplicationContext() {
        return getInstance().getApplicationContext();
    }

	public static AxonApplication getInstance() {
		// Null until onCreate has run.
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Instantiate the ServerManager once here
		ServerManager sm = ServerManager.getInstance();
		sm.setContext(this);
		
		app = this;
		
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
