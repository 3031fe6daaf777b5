/*
 * Base for Robolectric tests that start MainActivity and talk to its plugins. Before each test it
 * clears two process-wide statics by reflection, sets the WebView package the shadow reports, and
 * binds the TorService intent to a service instance the test keeps in tor. Tests then call launch,
 * which builds the activity and keeps its WebView. After that, call posts a plugin message to the
 * WebView's androidBridge and polls the main looper until JavaScript naming that callback id is
 * evaluated. call reads webView, so launch must come first.
 */
package com.tc2.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.torproject.jni.TorService;

/** Starts MainActivity with what Android would give it, and speaks to its plugins as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected TorService tor;
    protected MainActivity activity;
    protected WebView webView;
    /**
     * Incremented before each message, so every call in a test gets a new id that its answer can
     * be matched against.
     */
    private int callbackId;

    @Before
    public void host() throws Exception {
        // TorClient and the host list are process-wide; each test starts from a fresh process.
        reset(TorClient.class, "instance", null);
        reset(PlayHostsPlugin.class, "hosts", Collections.emptySet());
        app = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.0";
        // Under Robolectric WebView.getCurrentWebViewPackage returns this package, so code that
        // reads the WebView version gets a value to work with.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent intent = new Intent(app, TorService.class);
        tor = Robolectric.setupService(TorService.class);
        // Any bindService for this intent now gets this service's binder, so the app reaches the
        // same tor object the test holds and inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, TorService.class), tor.onBind(intent));
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void launch() {
        // setup drives the activity through create, start and resume, so the bridge and its
        // WebView exist once this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Sends a plugin call as Capacitor's JS does and returns the answer that comes back. */
    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread, which is where the answer's JavaScript
            // gets evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The quoted id keeps an earlier answer from passing for this one: for id 3 the text
            // must hold "callbackId":"3", which an answer for id 13 does not contain.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer arrives as the argument of a function call, so the text between the
                // first '(' and the last ')' is the JSON object.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            // The pause gives the plugin's background threads time to finish before the looper is
            // idled again, up to the 30 second limit.
            Thread.sleep(10);
        }
        fail("no answer to " + plugin + "." + method);
        // Not reached after fail; the return is there only to satisfy the compiler.
        return null;
    }
}
