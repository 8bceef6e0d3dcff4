/*
 * Shows the web pages in a JavaScript-enabled WebView and exposes a Bridge object to them. Page
 * calls arrive on a WebView thread, and most are moved to the UI thread with runOnUiThread. Push
 * sync passes this activity to PushSupport as its result callback. Screen sharing is a round trip:
 * startScreen stores the audio choice and launches the consent intent, then onActivityResult
 * builds a ScreenCapture from the answer. Every outcome goes back to the page as a JSON object
 * through send, and the capture field is shared between the UI thread and the bridge thread.
 */
package br.com.valritia.msn;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONObject;

/**
 * The app's one screen: the messenger's pages in a WebView, with a bridge through which they
 * register for push and share the screen.
 */
public class MainActivity extends Activity implements PushSupport.Result, ScreenCapture.Sink {
    private static final int NOTIFICATION_REQUEST = 1;
    private static final int SCREEN_REQUEST = 2;
    private WebView web;
    /** The running capture, or null; read on the page's thread too. */
    volatile ScreenCapture capture;
    /**
     * Carries the page's audio choice across the consent round trip: written in startScreen, read
     * in onActivityResult.
     */
    private boolean screenAudio;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Registered before loadUrl, since a WebView only exposes injected objects to pages loaded
        // after the call.
        web.addJavascriptInterface(new Bridge(), "MessengerAndroid");
        setContentView(web);
        // A tapped notification carries the page to open; without one this is the home page.
        web.loadUrl(PushSupport.target(getIntent().getStringExtra("url")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SCREEN_REQUEST)
            return;
        ScreenCapture next = new ScreenCapture(this, this);
        try {
            // The capture is published only after start returns, so acknowledgements from the page
            // never reach one that failed to start.
            JSONObject started = next.start(resultCode, data, screenAudio);
            capture = next;
            send(started.put("event", "screen-started"));
        } catch (Exception e) {
            // Refused consent gives no projection. Stopping ends the capture's thread.
            next.stop();
            // String.valueOf turns a null exception message into text, since Map.of throws on null
            // values.
            send(new JSONObject(Map.of("event", "screen-failed", "message", String.valueOf(e.getMessage()))));
        }
    }

    @Override
    protected void onDestroy() {
        ScreenCapture running = capture;
        if (running != null)
            running.stop();
        super.onDestroy();
    }

    /**
     * Hands a message to the page's window.messengerAndroid function.
     */
    public void send(JSONObject message) {
        // A JSONObject prints as JSON text, which is spliced into the call as a JavaScript object
        // literal argument.
        web.evaluateJavascript("window.messengerAndroid(" + message + ")", null);
    }

    @Override
    public void done(boolean ok, String message) {
        send(new JSONObject(Map.of("event", "push", "ok", ok, "message", message)));
    }

    @Override
    public void ended(ScreenCapture ended) {
        // Clears the field only when the ending capture is the current one, so a late end of an
        // older capture leaves a newer one in place.
        if (capture == ended)
            capture = null;
        send(new JSONObject(Map.of("event", "screen-ended", "session", ended.id)));
    }

    /**
     * The page's calls, made on a WebView thread.
     */
    final class Bridge {
        @JavascriptInterface
        public boolean notificationsAllowed() {
            return PushSupport.allowed(MainActivity.this);
        }

        @JavascriptInterface
        public void syncPush(boolean test) {
            runOnUiThread(() -> {
                // Sync starts right after the permission request, without waiting for the user's
                // answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PushSupport.allowed(MainActivity.this))
                    requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
                PushSupport.sync(MainActivity.this, test, MainActivity.this);
            });
        }

        @JavascriptInterface
        public void startScreen(boolean audio) {
            runOnUiThread(() -> {
                screenAudio = audio;
                MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
                startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_REQUEST);
            });
        }

        @JavascriptInterface
        public void acknowledgeFrame() {
            ScreenCapture running = capture;
            if (running != null)
                running.acknowledge();
        }

        @JavascriptInterface
        public void acknowledgeAudio() {
            ScreenCapture running = capture;
            if (running != null)
                running.acknowledgeAudio();
        }

        @JavascriptInterface
        public void stopScreen() {
            runOnUiThread(() -> {
                ScreenCapture running = capture;
                if (running != null)
                    running.stop();
            });
        }
    }
}
