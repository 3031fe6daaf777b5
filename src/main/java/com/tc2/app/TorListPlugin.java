/*
 * Exposes the tor client to the page as three calls: fetch runs an HTTPS GET over tor on a
 * background pool and caches a successful JSON body, cached returns that stored body with its save
 * time, and status reports bootstrap progress. Loading the plugin starts tor early, so the first
 * fetch has less to wait for. All three calls share the same process-wide TorClient and one
 * private preferences file.
 */
package com.tc2.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@CapacitorPlugin(name = "TorList")
public class TorListPlugin extends Plugin {

    private static final String PREFS = "tc.torlist";

    /**
     * A cached pool gives every fetch its own thread, so a long wait for tor holds up neither
     * other fetches nor the bridge's call thread.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();

    @Override
    public void load() {
        // Start the tor client off the UI thread; its bootstrap takes a while.
        io.execute(() -> TorClient.get(getContext()).start());
    }

    @PluginMethod
    public void fetch(PluginCall call) {
        String url = call.getString("url", "");
        // The timeout defaults to 120000 ms, and this one budget covers tor bootstrap plus the
        // request.
        int requestedTimeoutMs = call.getInt("timeout", 120000);
        io.execute(() -> {
            try {
                TorClient.Response response = TorClient.get(getContext()).get(url, requestedTimeoutMs);
                // Only a 200 reply whose body parses as a JSON object or array replaces the cache;
                // other replies still go back to the page unchanged.
                boolean valid = response.status == 200 && isJson(response.body);
                if (valid) {
                    prefs().edit()
                        .putString("list", response.body)
                        .putLong("at", System.currentTimeMillis())
                        .apply();
                }
                JSObject ret = new JSObject();
                ret.put("status", response.status);
                ret.put("data", response.body);
                call.resolve(ret);
            } catch (Exception e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                Log.w(TAG, "fetch failed: " + message);
                // Any failure, including a timeout or a failed tor start, rejects the call with
                // the exception message.
                call.reject(message);
            }
        });
    }

    @PluginMethod
    public void cached(PluginCall call) {
        SharedPreferences sp = prefs();
        JSObject ret = new JSObject();
        // Before any successful fetch, data is null and at is 0.
        ret.put("data", sp.getString("list", null));
        ret.put("at", sp.getLong("at", 0L));
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) {
        TorClient tor = TorClient.get(getContext());
        JSObject ret = new JSObject();
        ret.put("progress", tor.progress());
        ret.put("summary", tor.summary());
        // error stays null unless start failed.
        ret.put("error", tor.failure());
        call.resolve(ret);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final String TAG = "TorList";

    private static boolean isJson(String s) {
        try {
            // nextValue reads only the first value, so text after it is not checked; an empty body
            // throws and counts as not JSON.
            Object v = new JSONTokener(s.trim()).nextValue();
            return v instanceof JSONObject || v instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }
}
