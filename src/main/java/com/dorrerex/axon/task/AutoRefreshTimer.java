/*
 * Shared observable that notifies every registered observer once per second, starting right away;
 * adding an observer while nothing is scheduled starts the repeating task, and removing the last
 * one cancels it.
 */
package com.dorrerex.axon.task;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class AutoRefreshTimer extends Observable {
	private static final long START_TIME = 0;
	private static final long UPDATE_INTERVAL = 1000L;
	private static AutoRefreshTimer instance;

	private TimerTask task;
	private Timer timer = new Timer();
	private boolean scheduled = false;

	public static AutoRefreshTimer getInstance() {
		if (instance == null) {
			instance = new AutoRefreshTimer();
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
	public void addObserver(Observer observer) {
		super.addObserver(observer);
		if (!scheduled) {
			start();
		}
	}

	private AutoRefreshTimer() {
	}

	private void start() {
		task = new RefreshTimerTask();
		timer.schedule(task, START_TIME, UPDATE_INTERVAL);
		scheduled = true;
	}

	private void stop() {
		// Only the task is cancelled, not the Timer, so the same Timer can accept the fresh task a
		// later start creates; purge drops the cancelled task from its queue.
		task.cancel();
		timer.purge();
		task = null;
		scheduled = false;
	}

	class RefreshTimerTask extends TimerTask {
		@Override
		public void run() {
			setChanged();
			notifyObservers();
		}
	}
}
