/*
 * Runs SoundCloud's connect page in a WebView and finishes with RESULT_OK once the returned
 * authorization code has been exchanged through SoundCloudManager, or with RESULT_CANCELED on
 * error. Pages that open new windows get child WebViews stacked in containerView, and back
 * navigates the topmost view before removing it. MyWebViewClient watches for the engine's
 * SoundCloud callback URL, extracts its "code" query parameter and passes it to getToken.
 */
package com.dorvira.mark2.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.sharing.SoundCloudManager;
import com.dorvira.mark2.R;
import com.dorvira.model.io.Analytics;

import rx.Observer;

public class SoundCloudConnectActivity extends Activity {

	@BindView(R.id.container) ViewGroup containerView;
	@BindView(R.id.webview) WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soundcloud_connect);
		ButterKnife.bind(this);

		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				// A popup becomes a new WebView on top of containerView, reusing this chrome
				// client so it can open further windows; the transport hands it to the WebView
				// that asked for the window.
				WebView childView = new WebView(SoundCloudConnectActivity.this);
				childView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				WebSettings webSettings = childView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				childView.setWebChromeClient(this);
				childView.setWebViewClient(new MyWebViewClient());
				containerView.addView(childView);

				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(childView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				// Removes whichever child is last, treating the closing window as the topmost one.
				int index = containerView.getChildCount() - 1;
				containerView.removeViewAt(index);
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Both settings are needed for window-opening scripts to reach onCreateWindow above.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webView.loadUrl(SoundCloudManager.getSoundCloudConnectUrl());
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		int numWebViews = containerView.getChildCount();
		// The last child is the topmost view; with no popups that is the original webView.
		WebView activeWebView = (WebView) containerView.getChildAt(numWebViews - 1);
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (activeWebView.canGoBack()) {
				activeWebView.goBack();
				return true;
			} else if (numWebViews > 1) {
				containerView.removeView(activeWebView);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			boolean tokenCallback = url.startsWith(DorviRaEngine.engine().getSoundCloudScheme()
					+ "://" + DorviRaEngine.engine().getSoundCloudCallback());
			if (tokenCallback) {
				// For "<scheme>://<callback>?code=abc123" the page is blanked and getToken
				// receives "abc123"; a missing or empty code ends with an error.
				webview.loadUrl("about:blank");
				Uri uri = Uri.parse(url);
				String code = uri.getQueryParameter("code");
				if (code != null && code.length() > 0) {
					getToken(code);
				} else {
					finishWithError("Error retrieving code");
				}
			}
			// Returning true stops the WebView loading the callback URL itself; other URLs load
			// normally.
			return tokenCallback;
		}
	}

	private void getToken(String code) {
		SoundCloudManager.getToken(code).subscribe(new Observer<Boolean>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				finishWithError(e.toString());
			}

			@Override
			public void onNext(Boolean success) {
				// The Boolean is not checked, so any emitted value counts as success.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void finishWithError(String error) {
		Analytics.sendError("SoundCloud connect", error);
		setResult(RESULT_CANCELED);
		finish();
	}
}
