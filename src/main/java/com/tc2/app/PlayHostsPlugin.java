/*
 * Holds a host list that the page supplies and uses it to keep matching https navigations in the
 * WebView. set builds a whole new list and publishes it in one write, and shouldOverrideLoad
 * checks each URL the WebView is about to load against whatever list is current.
 */
package com.tc2.app;

import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Host allowlist set by the page: https navigations to these hosts (or their
// subdomains) stay inside the WebView; anything else gets Capacitor's
// default handling.
@CapacitorPlugin(name = "PlayHosts")
public class PlayHostsPlugin extends Plugin {

    // Atomic swap: shouldOverrideLoad runs on the WebView thread and must see
    // either the old set or the full new one, never a partial mutation.
    private static volatile Set<String> hosts = Collections.emptySet();

    @PluginMethod
    public void set(PluginCall call) {
        // A missing hosts key yields an empty array, which clears the list; entries are trimmed
        // and lowercased to match the lowercased host below, blank entries are dropped, and the
        // set collapses duplicates.
        JSArray arr = call.getArray("hosts", new JSArray());
        Set<String> next = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            String h = arr.optString(i, "").trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) next.add(h);
        }
        // The set is filled privately and published only once, which is what makes the swap
        // atomic; the unmodifiable wrapper keeps readers from changing it.
        hosts = Collections.unmodifiableSet(next);
        call.resolve();
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String host = url.getHost();
        // null means no decision, so Capacitor handles the URL; non-https URLs and URLs without a
        // host always take that path.
        if (!"https".equals(url.getScheme()) || host == null) return null;
        host = host.toLowerCase(Locale.ROOT);
        for (String allowed : hosts) {
            // The leading dot keeps suffix matches aligned to labels: with "example.org" allowed,
            // "a.example.org" matches but "badexample.org" does not.
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return false; // inside the allowlist: WebView navigates in place
            }
        }
        return null; // outside the allowlist: default handling
    }
}
