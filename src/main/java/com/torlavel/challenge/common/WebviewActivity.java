/*
 * Loads the URL given in the "url" extra into a full-screen WebView with JavaScript enabled, and
 * posts a screen analytics event on every start. The nested client keeps link navigation inside
 * the same WebView.
 */
package com.torlavel.challenge.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;

public class WebviewActivity extends FragmentActivity {
	public static final String TAG = "WebviewActivity";

	String mUrl;

	WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Bundle b = getIntent().getExtras();
		if (b != null
				&& b.containsKey("url")) {
			mUrl = b.getString("url");
		}

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.loadUrl(mUrl);
		mWebView.requestFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Posted in onStart, so the event fires again each time the activity returns to the
		// foreground.
		BusProvider.getInstance().post(new AnalyticsEvent(WebviewActivity.class.getSimpleName(), AnalyticsEvent.Type.SCREEN));
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true marks every URL as handled; URLs not containing "mailto" anywhere are
			// loaded in this same view, and the others load nothing.
			if (!url.contains("mailto")) {
				view.loadUrl(url);
			}
			return true;
		}
	}

}
