/*
 * Refreshes the transaction list for the pull-to-refresh screen: the background step pulls
 * transactions from the server into TransactionManager and reads them in display order, and the UI
 * step binds them to the list and resets the refresh indicators.
 */
package com.dorrerex.axon.task;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.adapter.TransactionArrayAdapter;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Transaction;

import java.util.Vector;

public class GetTransactionQueueTask extends AsyncTask<String, Void, Vector<Transaction>> {

	TransListPullRefreshActivity context;

	public GetTransactionQueueTask(TransListPullRefreshActivity context) {
		this.context = context;
	}
	
	@Override
	protected Vector<Transaction> doInBackground(String... params) {
		// The download must finish first so the list read next reflects the server state.
		ServerManager.transactionDownloader.getTransactions(); // update transaction manager
		return TransactionManager.getInstance().getAllTransactionInDisplayOrder();
	}

	@Override
	protected void onPostExecute(Vector<Transaction> result) {
		
		// create and set adapter
		ArrayAdapter<Transaction> adapter = new TransactionArrayAdapter(context, result);
		context.listView.setAdapter(adapter);
		
		// This message handles the conditional display of the 'no active transactions' text
		if (result.size() != 0) {
			context.noTransactionView.setVisibility(View.GONE);
		} else {
			context.noTransactionView.setVisibility(View.VISIBLE);
		}
		
		context.dismissLoadingDialog();
		
		context.updateTimerInTitle();
		context.updateRefreshText();	// set list view timestamp in header

		// Called last, after the header text is updated, so the pull-to-refresh header is removed
		// only once the new data is shown.
		context.listView.onRefreshComplete();	// remove update header
	}
}
