/*
 * Starts a MainActivity under Robolectric and routes plug-in calls through its bridge. send
 * registers an empty reference under a new callback id, the overridden handler fills it when the
 * call is resolved or rejected, and await runs the main looper until it is filled.
 */
package ru.bratalio.drive;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web layer, which is not in this repository: starts MainActivity and calls the
 * KosheyCommunity plug-in through its bridge as the page does. An answer is the resolved data,
 * or the rejection's message and code.
 */
final class Page {
    /**
     * setup() takes the activity through its start-up lifecycle, so the bridge read on the next
     * line already exists.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Bridge bridge = activity.getBridge();
    /**
     * Entries are never removed, so size plus one gives each call from this Page a new id: "1",
     * then "2".
     */
    private final Map<String, AtomicReference<JSObject>> answers = new ConcurrentHashMap<>();
    /**
     * Answers are stored in the map instead of going to the WebView.
     */
    private final MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
        @Override
        public void sendResponseMessage(PluginCall call, PluginResult resolved, PluginResult rejected) {
            try {
                // A rejection takes precedence over a resolve, and the result's string form is
                // parsed back as JSON.
                answers.get(call.getCallbackId()).set(new JSObject(String.valueOf(rejected != null ? rejected : resolved)));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    };

    /** Sends a call; its answer is set when the plug-in resolves or rejects it. */
    AtomicReference<JSObject> send(String method, JSObject data) {
        String callbackId = String.valueOf(answers.size() + 1);
        AtomicReference<JSObject> answer = new AtomicReference<>();
        // The reference is registered before the call, so a plug-in that answers inside
        // callPluginMethod still finds it.
        answers.put(callbackId, answer);
        bridge.callPluginMethod("KosheyCommunity", method, new PluginCall(handler, "KosheyCommunity", callbackId, method, data));
        return answer;
    }

    /** Waits for an answer, running the main looper meanwhile as Android does. */
    static JSObject await(AtomicReference<JSObject> answer) throws InterruptedException {
        // Each pass runs what is due on the main looper and then sleeps 5 ms, so work the plug-in
        // posts to the main thread still gets done. After 60 s the test fails.
        long deadline = System.currentTimeMillis() + 60_000;
        while (answer.get() == null) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the plug-in did not answer");
            idle();
        }
        return answer.get();
    }

    static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(5);
    }

    JSObject call(String method, JSObject data) throws InterruptedException {
        return await(send(method, data));
    }

    static JSObject action(String action) {
        // A new random operationId lets a later cancel name exactly this request.
        return new JSObject().put("action", action).put("operationId", UUID.randomUUID().toString());
    }

    JSObject request(String action) throws InterruptedException {
        return call("request", action(action));
    }
}
