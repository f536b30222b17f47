/*
 * Wraps an Android WebView for Unity and forwards page events to a UnityWebViewListener. Every
 * public action is queued with runOnUiThread, so calls take effect in the order made, on the UI
 * thread, and init's view exists before later queued calls run. Actions made before init or after
 * destroy find no view and do nothing. All instances add their views to one static full-screen
 * FrameLayout. An inner client records the back and forward state and routes URLs to the listener.
 */
package com.galnenia.unity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

public class UnityWebView {
	/**
	 * Set only when init succeeds, and cleared by destroy; every action checks it first.
	 */
	private WebView _webView;
	/**
	 * URL prefix that marks a navigation as a message to the listener rather than a page load;
	 * null disables it.
	 */
	private String _jsScheme;
	/**
	 * Snapshots taken by the client on page start, finish and error, read without going to the UI
	 * thread, so they can lag behind the view.
	 */
	private boolean _canGoBack;
	private boolean _canGoForward;
	private UnityWebViewListener _listener;
	/**
	 * Static, so it is created and added to the activity once and shared by every instance;
	 * destroy removes only the web view, never the layout.
	 */
	private static FrameLayout _layout = null;

	public void init(final UnityWebViewListener listener) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					WebView webView = new WebView(activity);

					// The view starts hidden, and setVisible must be called to show it.
					webView.setVisibility(WebView.GONE);

					webView.setFocusable(true);
					webView.setFocusableInTouchMode(true);

					WebSettings webSettings = webView.getSettings();
					webSettings.setSupportZoom(false);
					webSettings.setJavaScriptEnabled(true);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Removes this bridge object name where the API exists, so pages cannot
						// reach it through JavaScript.
						webView.removeJavascriptInterface("searchBoxJavaBridge_");
					}

					webView.setWebViewClient(new UnityWebViewClient());
					webView.setWebChromeClient(new WebChromeClient());
					webView.setVerticalScrollbarOverlay(true);

					if (_layout == null) {
						ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
						_layout = new FrameLayout(activity);
						activity.addContentView(_layout, contentParams);
						_layout.setFocusable(true);
						_layout.setFocusableInTouchMode(true);
					}
					_layout.addView(webView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY));

					// These are assigned only after the view is attached, so if any step throws,
					// the instance stays uninitialised and later calls are ignored.
					_webView = webView;
					_listener = listener;
				} catch(Exception e) {
				}
			}
		});
	}

	public void destroy() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}

				// The view is detached before it is destroyed, so the shared layout holds no
				// destroyed view.
				_layout.removeView(_webView);

				_webView.stopLoading();
				_webView.setWebChromeClient(null);
				_webView.setWebViewClient(null);
				_webView.destroy();
				_webView = null;
			}
		});
	}

	public void loadData(final String data, final String mime, final String encoding, final String baseUrl) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				_webView.loadDataWithBaseURL(baseUrl, data, mime, encoding, null);
			}
		});
	}

	public void loadHTMLString(final String data, final String baseUrl) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				// A null mime type lets WebView use its default of text/html.
				_webView.loadDataWithBaseURL(baseUrl, data, null, null, null);
			}
		});
	}

	public void loadUrl(final String url) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				_webView.loadUrl(url);
			}
		});
	}

	public void postUrl(final String url, final String data) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				byte[] post;
				try {
					// The body is sent as UTF-8 bytes, falling back to the platform charset only
					// if UTF-8 is reported unsupported.
					post = data.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					post = data.getBytes();
				}
				_webView.postUrl(url, post);
			}
		});
	}

	public void stopLoading() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				_webView.stopLoading();
			}
		});
	}

	public void reload() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				_webView.reload();
			}
		});
	}

	public boolean canGoBack() {
		return _canGoBack;
	}

	public boolean canGoForward() {
		return _canGoForward;
	}

	public void goBack() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				_webView.goBack();
			}
		});
	}

	public void goForward() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				_webView.goForward();
			}
		});
	}

	public void evaluateJS(final String js) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				// Runs the script through a javascript: URL in the current page, so no result
				// value comes back.
				_webView.loadUrl("javascript:" + js);
			}
		});
	}

	public void setVisible(final boolean visible) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}

				if (visible) {
					_webView.setVisibility(WebView.VISIBLE);
					// The layout gets focus before the view so that key input can reach the page
					// once it is shown.
					_layout.requestFocus();
					_webView.requestFocus();
				} else {
					_webView.setVisibility(WebView.GONE);
				}
			}
		});
	}

	public void setMargins(final int left, final int top, final int right, final int bottom) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				// A new params object replaces the old one each time, so margins are absolute
				// values, not added to earlier ones; for example, 0,100,0,0 leaves a 100-pixel gap
				// at the top.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				layoutParams.setMargins(left, top, right, bottom);
				_webView.setLayoutParams(layoutParams);
			}
		});
	}

	public void setScalesPageToFit(final boolean scalesPageToFit) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView == null) {
					return;
				}
				_webView.getSettings().setSupportZoom(scalesPageToFit);
			}
		});
	}

	public void setJavascriptInterfaceScheme(final String scheme) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This runs on the UI thread too, so the client, which also runs there, reads the
				// scheme in call order.
				_jsScheme = scheme;
			}
		});
	}

	private class UnityWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			_canGoBack = view.canGoBack();
			_canGoForward = view.canGoForward();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			_canGoBack = view.canGoBack();
			_canGoForward = view.canGoForward();
			super.onPageFinished(view, url);
			if (_listener != null) {
				_listener.onDidFinishLoading(url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			_canGoBack = view.canGoBack();
			_canGoForward = view.canGoForward();
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (_listener != null) {
				_listener.onDidFailLoading(failingUrl);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A match is always consumed, returning true so the WebView does not load it. For
			// example, with scheme "app:", the URL "app:close" goes to onJSCallback. Otherwise the
			// listener decides, and true blocks the load.
			if (_jsScheme != null && url.startsWith(_jsScheme)) {
				if (_listener != null) {
					_listener.onJSCallback(url);
				}
				return true;
			}
			if (_listener != null) {
				return _listener.onShouldStartLoading(url);
			}
			return false;
		}
	}
}
