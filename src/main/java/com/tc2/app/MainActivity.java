/*
 * Sets up the app's single Capacitor bridge activity: it registers two plugins, colors the window
 * behind the web content, and rebuilds the view tree so the bridge's WebView sits inside a
 * pull-to-refresh container. The container takes the WebView's old slot and pads itself by the
 * system bar and cutout insets. The WebView's scroll position decides whether a pull may start, a
 * refresh reloads the page, and every finished page load stops the spinner and injects a style
 * rule into the page.
 */
package com.tc2.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Opaque ARGB colors: the first fills the decor view behind the web content, and both feed the
     * refresh spinner's color cycle.
     */
    private static final int TC_ORANGE = 0xffff8e07;
    private static final int TC_ORANGE_DARK = 0xffe07a00;

    /**
     * Kept in a field because the scroll listener and the page-finished callback still reach it
     * after onCreate has returned.
     */
    private SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration happens before super.onCreate, which builds the bridge and loads the
        // plugins registered at that point.
        registerPlugin(PlayHostsPlugin.class);
        registerPlugin(TorListPlugin.class);
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.getDecorView().setBackgroundColor(TC_ORANGE);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            // false asks for light status bar icons, which stay readable over the colored decor
            // background.
            insetsController.setAppearanceLightStatusBars(false);
        }

        WebView webView = getBridge().getWebView();
        // Lets the page start audio or video playback without a tap first.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Wrap the WebView in a SwipeRefreshLayout that reloads the page.
        // The swipe layout takes over the WebView's place and layout params,
        // and the WebView fills the whole swipe layout.
        ViewGroup parent = (ViewGroup) webView.getParent();
        // The index is read before removal so that the swipe layout goes back into exactly the
        // same position among its siblings.
        int index = parent.indexOfChild(webView);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // A view can have only one parent, so the WebView must be detached before it is added to
        // the swipe layout.
        parent.removeView(webView);
        swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setLayoutParams(params);
        swipeLayout.setColorSchemeColors(TC_ORANGE, TC_ORANGE_DARK);
        swipeLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        swipeLayout.addView(webView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(swipeLayout, index);

        // Edge-to-edge: keep the WebView out from under the system bars and
        // the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(swipeLayout, (view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED keeps the insets from also reaching the WebView, so the padding
            // is applied only once.
            return WindowInsetsCompat.CONSUMED;
        });

        swipeLayout.setOnRefreshListener(webView::reload);
        // Only start a pull-to-refresh gesture while the page is at the top.
        webView.setOnScrollChangeListener((v, x, y, ox, oy) ->
                swipeLayout.setEnabled(y == 0));
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Calling super keeps the bridge's own page-finished handling in place.
                super.onPageFinished(view, url);
                // Runs after every load, including loads the page starts itself, so the spinner
                // never stays up after a pull.
                swipeLayout.setRefreshing(false);
                // Hide the in-page install button inside the app.
                view.evaluateJavascript(
                        "(function(){"
                        + "if(document.getElementById('bdg-app-hide'))return;"
                        + "var s=document.createElement('style');"
                        + "s.id='bdg-app-hide';"
                        + "s.textContent='.pwa-btn{display:none !important;}';"
                        + "document.head.appendChild(s);"
                        + "})();",
                        null);
            }
        });
    }
}
