package com.pelbenia.hookscan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * Test support: starts MainActivity and sends plugin calls the way the page does, as a message to
 * the bridge's "androidBridge" handler; the answer is read back from the script the bridge runs.
 */
final class BridgeTestSupport {
  private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

  private BridgeTestSupport() {}

  static MainActivity startActivity() {
    ScriptLog.clear();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static Reply call(Bridge bridge, String pluginId, String method, JSObject options) {
    MessageHandler handler =
        (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    String callbackId = "test" + CALLBACK_IDS.incrementAndGet();
    JSObject message = new JSObject();
    message.put("type", "message");
    message.put("callbackId", callbackId);
    message.put("pluginId", pluginId);
    message.put("methodName", method);
    message.put("options", options);
    handler.postMessage(message.toString());
    return new Reply(callbackId);
  }

  /** Idles the main looper and waits (10 s at most) for the work of other threads. */
  static void idleUntil(java.util.function.BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new AssertionError(e);
      }
    }
  }

  static final class Reply {
    final String callbackId;
    boolean done;
    boolean resolved;
    JSObject data;
    String message;
    String code;

    Reply(String callbackId) {
      this.callbackId = callbackId;
    }

    Reply await() {
      idleUntil(this::read);
      return this;
    }

    private boolean read() {
      String prefix = "window.Capacitor.fromNative(";
      for (String script : ScriptLog.scripts()) {
        if (!script.startsWith(prefix)) continue;
        try {
          JSObject answer = new JSObject(script.substring(prefix.length(), script.length() - 1));
          if (!callbackId.equals(answer.getString("callbackId"))) continue;
          resolved = answer.getBoolean("success");
          JSObject error = answer.getJSObject("error");
          data = resolved ? answer.getJSObject("data", new JSObject()) : null;
          message = error == null ? null : error.getString("message");
          code = error == null ? null : error.getString("code");
          done = true;
          return true;
        } catch (JSONException e) {
          throw new AssertionError(e);
        }
      }
      return false;
    }
  }
}
