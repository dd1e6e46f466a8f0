/*
 * Shows the logged-in user's transactions in a pull-to-refresh list and keeps that list in step
 * with two singleton timers. A notice from AutoUpdateTimer rebuilds the adapter and the "last
 * updated" text. A notice from AutoRefreshTimer only shows or hides a no-connection notice. The
 * context menu copies a master or deletes a new or open copy; each change goes through
 * TransactionManager, is saved to disk, and then the list is rebuilt. This activity listens to
 * AutoUpdateTimer from onCreate to onDestroy, but to AutoRefreshTimer only between onResume and
 * onPause. Logout wipes the stored transactions and returns to LoginActivity.
 */
package com.dorrerex.axon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorrerex.axon.adapter.TransactionArrayAdapter;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.SharedPrefs;
import com.dorrerex.axon.model.Transaction.CopyTransaction;
import com.dorrerex.axon.model.Transaction.MasterTransaction;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.task.AutoRefreshTimer;
import com.dorrerex.axon.task.AutoUpdateTimer;
import com.dorrerex.axon.task.GetTransactionQueueTask;
import com.dorrerex.axon.util.GeneralUtils;
import com.dorrerex.axon.util.InternalFileUtils;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Main Activity for showing transaction (pull-refresh version).
 */
public class TransListPullRefreshActivity extends Activity implements Observer,
		DialogInterface.OnClickListener {
	public PullToRefreshListView listView;

	public TextView noTransactionView;

	private ProgressDialog loadingDialog;
	private String loginId;

	private TextView noConnectionView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_trans_list);
		context = this;
		

		// Read once here; loadTransactions passes this id to the task, and logout later uses the
		// application's copy to name the file it deletes.
		loginId = AxonApplication.getInstance().loginId;

		// for UI thread requests
		handler = new Handler();

		// The label is filled but then hidden, so the login id is never shown.
		TextView driverId = (TextView) findViewById(R.id.name);
		driverId.setText("Login id: " + loginId);
		driverId.setVisibility(View.GONE);

		// we want to have list refreshed when timer is up (we will receive this
		// notification through update() method)
		AutoUpdateTimer.getInstance().setContext(this);
		// Registered in onCreate and removed only in onDestroy, so list rebuilds are still posted
		// while the activity is paused.
		AutoUpdateTimer.getInstance().addObserver(this);
		// now preload transactions using GetTransactionQueueTask
		
		if(GeneralUtils.haveNetworkConnection(this)){
			// With no network at startup no load runs and no loading dialog is created, and
			// dismissLoadingDialog then does nothing.
			loadTransactions();
		}
				

		listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		noConnectionView = (TextView) findViewById(R.id.noConnection);
		noConnectionView.setVisibility(View.GONE);
		
		
		
		noTransactionView = (TextView) findViewById(R.id.pull_refresh_no_transactions);
		
		registerForContextMenu(listView);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The timer is fired on a new thread, so its observers are notified off the UI
				// thread; that is why update posts its work through the handler.
				new Thread(new Runnable() {
					public void run() {
						ServerManager.getInstance().setContext(context);
						AutoUpdateTimer.getInstance().setContext(context);
						AutoUpdateTimer.getInstance().fireImmediately();
						
						// Back on the UI thread; finish the pull-to-refresh
						listView.post(new Runnable() {
							public void run() {
								// Views must be touched on the UI thread, so the pull spinner is
								// stopped through post.
								listView.onRefreshComplete();
							}
						});
					}
				}).start();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Position 0 is skipped, so only rows from 1 reach the adapter lookup; the context
				// menu has no such guard.
				if (position > 0) {
					Transaction trans = (Transaction) listView.getAdapter()
							.getItem(position);
					String uniqId = trans.getUniqueId();
					// A row without a unique id does nothing on click.
					if (uniqId != null) {
						Intent intent = new Intent(TransListPullRefreshActivity.this,
								TransactionActivity.class);
						intent.putExtra("uniqId", uniqId);
						// A master opens read-only. Copies open editable.
						if (trans.getType() == Transaction.MASTER) {
							// for master, we allow view only
							intent.putExtra("readonly", true);
						}
						startActivity(intent);
					}
				}
			}

		});
		updateRefreshText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AutoRefreshTimer.getInstance().addObserver(this);
		// Rebuilt on every resume, so edits made in TransactionActivity appear when the user comes
		// back.
		updateAdapter();
	}

	@Override
	protected void onPause() {
		// Saving before leaving the foreground keeps in-memory changes if the process is then
		// stopped.
		TransactionManager.getInstance().saveTransactionsToDisk();
		AutoRefreshTimer.getInstance().deleteObserver(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AutoUpdateTimer.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void refreshListClick(View view) {
		AutoUpdateTimer.getInstance().fireImmediately();
	}

	/**
	 * A new adapter is built on every call from the manager's current display order; an empty
	 * vector shows the no-transactions label and hides it otherwise.
	 */
	public void updateAdapter() {
		Vector<Transaction> transactions = TransactionManager.getInstance()
				.getAllTransactionInDisplayOrder();
		
		listView.setAdapter(new TransactionArrayAdapter(this, transactions));
		if(transactions.size() !=0){
			findViewById(R.id.pull_refresh_no_transactions).setVisibility(View.GONE);
		}else{
			findViewById(R.id.pull_refresh_no_transactions).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A master without a unique id, or a copy in any status other than NEW or OPEN, gets a
		// header but no items.
		if (v.getId() == listView.getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Transaction trans = (Transaction) listView.getAdapter().getItem(
					info.position);
			menu.setHeaderTitle(trans.getDisplayId());
			switch (trans.getType()) {
			case Transaction.MASTER:
				// for master transaction, we allow creating a copy
				if (trans.getUniqueId() != null) {
					menu.add("Create copy");
				}
				break;
			case Transaction.COPY:
				// copy transaction can be deleted while it is new or open
				if (trans.getStatus() == Transaction.StatusType.NEW
						|| trans.getStatus() == Transaction.StatusType.OPEN) {
					menu.add("Delete");
				}

			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Items are told apart only by title, so these strings must match the ones added in
		// onCreateContextMenu exactly.
		if (item.getTitle().equals("Delete")) {
			askDeleteConfirmation(info.position);
		} else if (item.getTitle().equals("Create copy")) {
			copyMaster(info.position);
		}

		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// when auto-refreshment occurs for active transaction list
		if (observable instanceof AutoRefreshTimer) {
			updateTimerInTitle();
		} else if (observable instanceof AutoUpdateTimer) {
			// Posting to the handler made in onCreate runs the rebuild on the UI thread, whichever
			// thread the timer notified from.
			handler.post(new Runnable() {
				public void run() {
					updateAdapter();
					updateRefreshText();
				}
			});
		}
	}

	// show or hide the no-connection notice
	public void updateTimerInTitle() {
		handler.post(new Runnable() {
			public void run() {
				if(GeneralUtils.haveNetworkConnection(TransListPullRefreshActivity.this)){
					noConnectionView.setVisibility(View.GONE);
				}else{
					noConnectionView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void updateRefreshText() {
		// The pattern gives a date and time with no leading zeros on month, day or hour, a
		// two-digit year and a 12-hour clock with an AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy h:mm aa");
		ServerManager sm = ServerManager.getInstance();
		sm.setContext(this);
		String text;
		Date date = ServerManager.getInstance().getLastModifiedTime();
		// A null time from ServerManager shows "Not updated yet." instead.
		if(date != null){
			text = "Last updated: " + sdf.format(date);
		}
		else{
			text = "Not updated yet.";
		}
		// Only the release-to-refresh prompt is set; it is the text shown while the list is
		// pulled.
		listView.setTextReleaseToRefresh(text);
	}

	/**
	 * Holds the dialog returned by show so that onClick can tell the delete confirmation apart
	 * from the logout confirmation, which uses this same listener.
	 */
	private DialogInterface deleteDialog;
	/**
	 * The delete dialog's callback carries no row, so the transaction chosen in the context menu is
	 * kept here until onClick; an update may rebuild the list in between.
	 */
	private Transaction deleteTransaction;
	/**
	 * Created in onCreate on the UI thread, so runnables posted here run there.
	 */
	private Handler handler;
	// /////////////////////////////////////////////////////////////////
	// implement OnClickListener for dialog selection
	// /////////////////////////////////////////////////////////////////
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both dialogs give a null listener to Cancel, so onClick is reached only by a positive
		// button; anything that is not the delete dialog is taken as the logout confirmation.
		if (dialog == deleteDialog) {
			TransactionManager.getInstance().removeTransaction(deleteTransaction);
			TransactionManager.getInstance().saveTransactionsToDisk();
			
			// The row is removed and saved first, so the rebuilt adapter no longer shows it.
			updateAdapter();
		} else {
			logout();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transaction_list, menu);
		return true;
	}

	// //////////////////////////////////////////////
	// Only Logout option at this moment
	// ////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logout:
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Are you certain you want to log out?");
			alertBuilder
					.setMessage("By logging out, all your transactions will be deleted.");
			alertBuilder.setPositiveButton("Log out", this);
			alertBuilder.setNegativeButton("Cancel", null);
			alertBuilder.show();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The file to delete is named from the application's loginId, so deleting it must come before
	 * that field is set to null.
	 */
	private void logout() {
		// when logging out, we need to delete the last login id as well as all
		// of the queue
		TransactionManager.getInstance().clearAll();
		// delete all the transactions (including copies ...)
		InternalFileUtils.deleteFile(AxonApplication.getInstance().loginId);
		SharedPrefs.setStringValue(SharedPrefs.AXON_LOGIN_ID, null);
		AxonApplication.getInstance().loginId = null;
		Intent intent = new Intent(this, LoginActivity.class);
		// Together with finish, this pops the transaction screens so that Back does not return to
		// them after logout.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// /////////////////////////////////////////////////////////
	// first-time loading transactions from server
	// we will use an AsyncTask for this
	// /////////////////////////////////////////////////////////
	private void loadTransactions() {
		// The dialog is kept in a field so dismissLoadingDialog can close it from outside once
		// loading ends.
		loadingDialog = ProgressDialog.show(this, "Please Wait ...",
				"Receiving transactions...");
		GetTransactionQueueTask task = new GetTransactionQueueTask(this); 
		task.execute(loginId);
	}

	private void copyMaster(int position) {
		// The position comes from the context menu's adapter info, so it indexes the same adapter
		// that built the menu.
		Transaction trans = (Transaction) listView.getAdapter().getItem(
				position);
		// Only a master is cast to MasterTransaction. Other types are ignored.
		if (trans.getType() == Transaction.MASTER) {
			// first create an all-data copy from this master.
			CopyTransaction copy = TransactionManager.getInstance()
					.generateCopyForMaster((MasterTransaction) trans);
			// then insert to the list and persist to the disk
			TransactionManager.getInstance().insertTransaction(copy);
			// The copy is saved to disk before the rebuild, as in delete, so a copy shown in the
			// list is already persisted.
			TransactionManager.getInstance().saveTransactionsToDisk();
			
			this.updateAdapter();
		}
	}

	private void askDeleteConfirmation(int position) {
		// The row is stored before the dialog opens, because onClick only receives the dialog and
		// not a position.
		deleteTransaction = (Transaction) listView.getAdapter().getItem(position);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Are you certain you want to delete this copy?");
		alertBuilder.setMessage("This operation cannot be undone.");
		alertBuilder.setPositiveButton("Delete copy", this);
		alertBuilder.setNegativeButton("Cancel", null);
		deleteDialog = alertBuilder.show();
	}
	
	/**
	 * Set in onCreate; the refresh thread uses it to hand this activity to ServerManager and
	 * AutoUpdateTimer.
	 */
	private Context context;
}
