/*
 * Shared observable that every ten minutes downloads transactions, uploads submitted ones, sends
 * the location tracking message when needed, then notifies observers. The first observer added
 * schedules the task, removing the last cancels it, and fireImmediately runs one cycle now and
 * restarts the wait.
 */
package com.dorrerex.axon.task;

import android.content.Context;
import android.widget.Toast;

import com.dorrerex.axon.controller.LocationTrackingManager;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.LocationTracking.LocationTrackingMessage;
import com.dorrerex.axon.model.Transaction.Transaction;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class AutoUpdateTimer extends Observable {

	/**
	 * 10 * 60 * 1000 ms is 600000 ms, ten minutes, used both as the first delay and as the period.
	 */
	private static final long START_TIME = 10 * 60 * 1000; 
	private static final long UPDATE_INTERVAL = 10 * 60 * 1000;
	private static AutoUpdateTimer instance;
	private Context c;
	
	private TimerTask task = new UpdateTimerTask();
	private Timer timer = new Timer();
	
	public void setContext(Context c) {
		this.c = c;
	}

	public static AutoUpdateTimer getInstance() {
		if (instance == null) {
			instance = new AutoUpdateTimer();
		}
		return instance;
	}

	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		
		if (this.countObservers() == 0) {
			stop();
		}
	}

	@Override
	public synchronized void addObserver(Observer observer) {
		super.addObserver(observer);
		
		//Recreate timer after it was cancelled
		if(timer == null)
		{
			// A cancelled java.util.Timer cannot schedule anything again, so stop discards it and
			// a new one is built here.
			timer = new Timer();
		}

		if (task == null) {
			// A TimerTask can be scheduled only once, so a fresh one replaces the discarded task.
			task = new UpdateTimerTask();
		}

		// Only the first observer starts the task; scheduling it again would throw.
		if (countObservers() == 1) {
			start();
		}
	}
	
	// This is for when a user-initiated refresh is called, so the timer is not out of sync
	public synchronized void fireImmediately() {
		// clear the current task
		stop();
		
		// we immediately run the task
		new UpdateTimerTask().run();
		
		// restart the timer
		timer = new Timer();
		task = new UpdateTimerTask();
		// After the synchronous run above, which also notifies observers on the calling thread,
		// the new schedule waits a full ten minutes before the next run.
		start();
	}

	private AutoUpdateTimer() {
	}

	private void start()
	{
		try
		{
			// schedule throws if the task was already scheduled or cancelled or the timer was
			// cancelled; such errors are only printed.
			timer.schedule(task, START_TIME, UPDATE_INTERVAL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void stop() {
		try
		{
			// Already null when the timer was stopped before
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			
			// Nulling both fields makes addObserver and fireImmediately build a new Timer and task
			// before the next start.
			timer = null;
			task = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();		
			Toast.makeText(c, "Location tracking encountered an issue. Please contact your dispatch.", Toast.LENGTH_LONG).show();
		}
	}

	class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			ServerManager.getInstance().setContext(c);
			ServerManager.transactionDownloader.getTransactions();

			Vector<Transaction> submittedQueue = TransactionManager.getInstance().getSubmittedTransactions();
			if (!submittedQueue.isEmpty()) {
				ServerManager.transactionUploader.submitTransactions(submittedQueue);
			}
			
			// submit location tracking record
			VelnoLix.log("Update timer ran, submit tracking records");
			LocationTrackingMessage trackingMsg = LocationTrackingManager.getInstance().getTrackingMessage();
			
			// A message is sent if it never went out, or, once sent, only when it reports a
			// significant location change; a null message sends nothing.
			if(trackingMsg != null) {
				if(!trackingMsg.wasSentYet()) {

					VelnoLix.log("Tracking message was NOT sent yet, sending");
					LocationTrackingManager.getInstance().submitTrackingMessage();
				
				} else {
					VelnoLix.log("Tracking message WAS sent, checking if significant location change");
				
					if(trackingMsg.hasSignificantLocationChange()) {
						
						VelnoLix.log("Tracking message has significant location change, sending");
						LocationTrackingManager.getInstance().submitTrackingMessage();
					
					} else {
						VelnoLix.log("No significant location change detected for msg, not sending yet");
					}
				}
			}

			// Runs on the Timer's thread, except when fireImmediately calls run directly.
			setChanged();
			notifyObservers();
		}
	}

}
