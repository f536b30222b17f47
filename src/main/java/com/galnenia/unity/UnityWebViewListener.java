/*
 * Callbacks through which UnityWebView reports page events: a veto over each navigation, load
 * finish, load failure, and URLs matching the JavaScript scheme.
 */
package com.galnenia.unity;

public interface UnityWebViewListener {
	public boolean onShouldStartLoading(String url);
	public void onDidFinishLoading(String url);
	public void onDidFailLoading(String url);
	public void onJSCallback(String url);
}
