/*
 * Launches MainActivity through AppTest and checks what it sets up. It checks that both plugins
 * are registered and that the local page is served by the WebView client. It checks that the
 * WebView is wrapped in a pull-to-refresh layout that takes its slot and turns window insets into
 * padding. It also checks the script run when a page finishes, and how the host list set through
 * PlayHosts decides which links stay in the WebView and which go to another app.
 */
package com.tc2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchRegistersPluginsAndWrapsTheWebView() throws Exception {
        launch();
        assertNotNull(activity.getBridge().getPlugin("PlayHosts"));
        assertNotNull(activity.getBridge().getPlugin("TorList"));
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        // Only the main-frame GET that the WebView would send for the index is needed, so this
        // request is built by hand with no headers.
        WebResourceRequest index = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The client answers requests for the local origin itself, so the served page can be read
        // here without any network.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, index);
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<p>TC2</p>"));
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
        // ColorDrawable.getColor gives the colour as an ARGB int, so the exact value is compared,
        // alpha included.
        assertEquals(0xffff8e07, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // The setting is false, so media can start playing without a tap from the user.
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void pullToRefreshTakesTheWebViewsPlaceAndReloads() throws Exception {
        launch();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) webView.getParent();
        ViewGroup parent = (ViewGroup) swipe.getParent();
        // Index 0 in the WebView's former parent, with CoordinatorLayout parameters, shows that
        // the swipe layout took over the WebView's slot and layout role.
        assertEquals(0, parent.indexOfChild(swipe));
        assertTrue(swipe.getLayoutParams() instanceof CoordinatorLayout.LayoutParams);
        // The WebView fills the swipe layout inside it.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);

        // A finished pull hands the refresh to the layout's listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Pull to refresh is enabled only while the WebView is scrolled to the top: at 300 px down
        // it is off, and back at 0 it is on again.
        webView.scrollTo(0, 300);
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        assertTrue(swipe.isEnabled());

        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 30))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(20, 0, 0, 0))
                .build();
        // The insets are consumed here, so views below get none. Each side takes the larger of the
        // bar and cutout insets: left max(0,20)=20, top 50, right 0, bottom 30.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(swipe, insets).isConsumed());
        assertEquals(20, swipe.getPaddingLeft());
        assertEquals(50, swipe.getPaddingTop());
        assertEquals(0, swipe.getPaddingRight());
        assertEquals(30, swipe.getPaddingBottom());
    }

    @Test
    public void pageFinishedStopsTheSpinnerAndHidesTheInstallButton() {
        launch();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) webView.getParent();
        swipe.setRefreshing(true);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/");
        assertFalse(swipe.isRefreshing());
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The script returns early if its style element already exists, so repeated page-finished
        // calls add the style only once.
        assertTrue(js.contains("if(document.getElementById('bdg-app-hide'))return;"));
        assertTrue(js.contains("s.id='bdg-app-hide';s.textContent='.pwa-btn{display:none !important;}'"));
    }

    @Test
    public void playHostsKeepsListedHttpsHostsInTheWebView() throws Exception {
        launch();
        JSONObject answer = call("PlayHosts", "set",
                new JSONObject().put("hosts", new JSONArray().put(" Example.ORG ").put("").put("media.test")));
        assertTrue(answer.getBoolean("success"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A subdomain of a listed host is also kept, as is any path.
        for (String url : new String[]{"https://example.org/", "https://a.example.org/x", "https://media.test/"}) {
            // false means the WebView loads the URL itself, and no other activity may be started
            // for it.
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        // badexample.org ends with the listed name but is not a subdomain of it, and plain http is
        // not kept even for a listed host.
        for (String url : new String[]{"https://badexample.org/", "http://example.org/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // A URL that is not kept is handed to another app, with the URL as the intent's data.
            assertEquals(url, opened.getDataString());
        }

        // A set with no hosts key empties the list, so the host kept above now leaves the WebView
        // through ACTION_VIEW.
        call("PlayHosts", "set", new JSONObject());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
