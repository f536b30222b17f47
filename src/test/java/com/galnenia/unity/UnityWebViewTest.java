/*
 * Drives a UnityWebView end to end under Robolectric. After init, it checks that URL, HTML and
 * JavaScript calls reach the plugin's WebView and that visibility and margins change that view. It
 * also checks that the WebView's client passes navigation, finished pages and errors to the
 * listener. The listener records each callback as a string in events, and one list comparison at
 * the end checks both content and order.
 */
package com.galnenia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnenia.celes2.MyUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityWebViewTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void callsReachTheWebViewAndPagesReachTheListener() {
        Robolectric.setupActivity(MyUnityPlayerActivity.class);
        UnityWebView plugin = new UnityWebView();
        plugin.init(new UnityWebViewListener() {
            // Returning true only for URLs containing "blocked" makes the listener's answer
            // visible in what shouldOverrideUrlLoading returns.
            public boolean onShouldStartLoading(String url) { events.add("should " + url); return url.contains("blocked"); }
            public void onDidFinishLoading(String url) { events.add("finished " + url); }
            public void onDidFailLoading(String url) { events.add("failed " + url); }
            public void onJSCallback(String url) { events.add("js " + url); }
        });
        // Runs the tasks queued on the main looper before the private _webView field is read, so
        // anything init posted there has already happened.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = ReflectionHelpers.getField(plugin, "_webView");
        ShadowWebView shadow = shadowOf(webView);

        plugin.loadUrl("https://example.com/");
        assertEquals("https://example.com/", shadow.getLastLoadedUrl());
        plugin.loadHTMLString("<p>hi</p>", "https://base/");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        plugin.evaluateJS("f()");
        // evaluateJS arrives as a load of a javascript: URL, so the shadow records it as the last
        // loaded URL.
        assertEquals("javascript:f()", shadow.getLastLoadedUrl());

        // The view starts hidden; only setVisible(true) shows it.
        assertEquals(View.GONE, webView.getVisibility());
        plugin.setVisible(true);
        plugin.setMargins(1, 2, 3, 4);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The second argument of setMargins becomes topMargin, 2 here.
        assertEquals(2, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin);

        plugin.setJavascriptInterfaceScheme("unity:");
        WebViewClient client = shadow.getWebViewClient();
        // A URL starting with the scheme set above is taken over and reaches the listener as a JS
        // callback, without a call to onShouldStartLoading.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unity:buy"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://blocked/"));
        // Other URLs go through onShouldStartLoading, whose return value becomes the override
        // answer: the blocked URL gives true, the ok URL false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://ok/"));
        client.onPageFinished(webView, "https://ok/");
        // The failing URL given here is the one onDidFailLoading receives.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://gone/");
        assertEquals(Arrays.asList("js unity:buy", "should https://blocked/", "should https://ok/",
                "finished https://ok/", "failed https://gone/"), events);
    }
}
