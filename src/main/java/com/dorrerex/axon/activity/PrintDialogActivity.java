package com.dorrerex.axon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads the printable file of the intent's data into a WebView, then hands it to Android's print
 * framework under the "title" extra.
 */
public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final String title = getIntent().getStringExtra("title");
		WebView webView = new WebView(this);
		setContentView(webView);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
				printManager.print(title, view.createPrintDocumentAdapter(title), null);
			}
		});
		webView.loadUrl(getIntent().getData().toString());
	}
}
