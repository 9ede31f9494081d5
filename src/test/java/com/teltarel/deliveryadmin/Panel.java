package com.teltarel.deliveryadmin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity and talks to its bridge as the web panel does: the JSON message its
 * JavaScript posts to androidBridge, and the window.Capacitor.fromNative(...) scripts that answer.
 */
class Panel {
    private static final String PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Every answer and event the bridge sent, in order.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    private final ShadowWebView webView;
    private final MessageHandler handler;
    private String lastScript;
    private int callbacks;

    Panel(Intent intent) {
        // The host's part: Capacitor checks the installed WebView's version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    Panel() {
        this(new Intent());
    }

    /**
     * Posts a call and returns its callback id without waiting.
     */
    String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    String listen(String pluginId, String event) throws Exception {
        return post(pluginId, "addListener", new JSONObject().put("eventName", event));
    }

    /**
     * Calls a plugin method and waits for its answer: {success, data} or {success:false, error}.
     */
    JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        return await(post(pluginId, method, options));
    }

    JSONObject call(String pluginId, String method) throws Exception {
        return call(pluginId, method, new JSONObject());
    }

    JSONObject await(String callbackId) throws Exception {
        JSONObject answer = until(() -> answers.stream().filter(sent -> callbackId.equals(sent.optString("callbackId"))).findFirst().orElse(null));
        answers.remove(answer);
        return answer;
    }

    /**
     * Drains the main looper until the condition gives a value, failing after 30 s rather than
     * hanging.
     */
    <T> T until(Supplier<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            drain();
            T value = condition.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("The bridge did not answer in time");
    }

    /**
     * Runs the main looper one task at a time, so that no script is missed when several are posted.
     */
    void drain() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script != lastScript && script.startsWith(PREFIX)) {
                answers.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
            }
            lastScript = script;
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }
}
